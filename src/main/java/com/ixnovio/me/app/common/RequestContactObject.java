/*
 * Serializable holder of search number strings; the list starts empty, not null.
 */
package com.ixnovio.me.app.common;

import java.io.Serializable;
import java.util.ArrayList;

public class RequestContactObject implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<String> searchNumbers = new ArrayList<String>();
}
