/*
 * Mutable pair of public string fields with no equality override.
 */
package com.ralvevex.ChartProCommon.Service;

public class KeyValue {
    public String key;
    public String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
