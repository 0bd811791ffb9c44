/*
 * Holds a string and its creation time, and reports it expired only after more than 300 whole
 * seconds, e.g. not yet at 300.9.
 */
package app.market;

import java.util.Date;

public class CachedValue {
    private String value;
    private int expiry = 5 * 60; // in seconds
    private Date lastUpdateTime;

    public CachedValue(String value) {
        this.value = value;
        this.lastUpdateTime = new Date();
    }
    public String getValue() { return value; }
    public boolean isExpired() {
        return (new Date().getTime() - lastUpdateTime.getTime()) / 1000 > expiry;
    }
}
