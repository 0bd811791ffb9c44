/*
 * Checked exception carrying a numeric code and a details table; getMessage returns the message
 * stored here instead of one passed to the superclass.
 */
package com.ralvevex.ChartProCommon.Service;

import java.util.Hashtable;

public class ServiceException extends Exception {
    private int code;
    private String message;
    private Hashtable details;

    public ServiceException(int code, String message, Hashtable details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
