/*
 * Holds the app's C2D_MESSAGE permission name as a public string constant.
 */
package com.ixnovio.me.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ixnovio.me.app.permission.C2D_MESSAGE";
    }
}
