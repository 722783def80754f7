/*
 * Plain holder for one notification's type, source contact id, title, description and data string.
 */
package com.ixnovio.me.app.common;

public class FMNotification {
    public int NotificationType;
    public String SourceContactID;
    public String NotificationTitle;
    public String NotificationDescription;
    public String NotificationData;

    /**
     * Unset markers: -1 for the type, "-1" for the contact id, and empty text fields rather than
     * null.
     */
    FMNotification() {
        NotificationType = -1;
        SourceContactID = "-1";
        NotificationTitle = "";
        NotificationDescription = "";
        NotificationData = "";
    }
}
