/*
 * Holds an API key, an enabled flag and an optional token, built directly or from an Object array
 * row.
 */
package com.ralvevex.ChartProCommon.Service;

import java.io.Serializable;

public class ApiCredentials implements Serializable {
    private String key;
    private boolean enabled;
    private String token;

    public ApiCredentials(String key, boolean enabled, String token) {
        this.key = key;
        this.enabled = enabled;
        this.token = token;
    }

    public ApiCredentials(Object[] data) {
        this.key = data[0].toString();
        // Any nonzero number, such as "1" or "-1", means enabled; non-numeric text throws
        // NumberFormatException. The token is read only when a third entry exists, otherwise it
        // stays null.
        this.enabled = Integer.parseInt(data[1].toString()) != 0;
        if (data.length > 2) {
            this.token = data[2].toString();
        }
    }

    public String getToken() {
        return token;
    }

    public String getKey() {
        return key;
    }
}
