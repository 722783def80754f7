/*
 * Serializable request carrying an app version and contact entries; both start null until a caller
 * sets them.
 */
package com.ixnovio.me.app.common;

import java.io.Serializable;
import java.util.ArrayList;

public class RequestObject implements Serializable {
    private static final long serialVersionUID = 1L;
    public String appVersion = null;

    public ArrayList<RequestContactObject> contacts = null;
}
