/*
 * Represents one price bar (open, high, low, close and volume at a time) and converts it to and
 * from JSON with capitalised keys. An empty bar marks a time slot without data: its prices are NaN
 * and its volume is 0. JSON cannot hold NaN or infinity, so toObject writes them as JSON null and
 * readDouble reads null back as NaN. Non-finite prices therefore return as NaN. Bars sort by time
 * through compareTo.
 */
package com.ralvevex.ChartProCommon.Service;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceBar implements Serializable, Comparable {
    public double open;
    public double high;
    public double low;
    public double close;
    public double volume;
    public Date time;
    /**
     * Set by no constructor and not written to JSON; only clone carries it over.
     */
    public Date referenceTime;
    public boolean empty;
    public String tag;
    public PriceBar(double open, double high, double low, double close, double volume, Date time, boolean empty, String tag) {
        this.open = open;
        this.high = high;
        this.low = low;
        this.close = close;
        this.volume = volume;
        this.time = time;
        this.empty = empty;
        this.tag = tag;
    }

    public PriceBar(double open, double high, double low, double close, double volume, Date time, boolean empty) {
        this(open, high, low, close, volume, time, empty, null);
    }

    public PriceBar(double open, double high, double low, double close, double volume, Date time) {
        this(open, high, low, close, volume, time, false);
    }

    public static PriceBar emptyBar(Date time){
        return new PriceBar(Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0, time, true);
    }

    /**
     * "IsEmpty" and "Time" (epoch milliseconds) are required. A nonzero IsEmpty skips the price
     * keys entirely and returns emptyBar, and "Tag" is optional.
     */
    public static PriceBar fromObject(JSONObject object) throws JSONException {
        boolean isEmpty = object.getInt("IsEmpty") != 0;
        Date time = new Date(object.getLong("Time"));

        if (!isEmpty) {
            double open = readDouble(object, "Open");
            double high = readDouble(object, "High");
            double low = readDouble(object, "Low");
            double close = readDouble(object, "Close");
            double volume = readDouble(object, "Volume");
            String tag = null;
            if (object.has("Tag")) {
                tag = object.getString("Tag");
            }
            return new PriceBar(open, high, low, close, volume, time, false, tag);
        } else {
            return emptyBar(time);
        }
    }

    private static double readDouble(JSONObject object, String key) throws JSONException {
        // isNull is true for both a missing key and a JSON null, so either yields NaN instead of
        // throwing.
        return !object.isNull(key) ? object.getDouble(key) : Double.NaN;
    }

    private static Object toJsonNumber(double number) {
        // Example: NaN or Infinity become JSONObject.NULL, which org.json accepts where it rejects
        // non-finite doubles; 1.5 stays 1.5.
        return !Double.isNaN(number) && !Double.isInfinite(number) ? number : JSONObject.NULL;
    }

    public int compareTime(PriceBar that) {
        return this.time.compareTo(that.time);
    }

    /**
     * A shallow copy: time and referenceTime are the same Date objects as the original's, so
     * mutating one Date changes both bars.
     */
    @Override
    public Object clone() {
        PriceBar copy = new PriceBar(open, high, low, close, volume, time, empty, tag);
        copy.referenceTime = referenceTime;
        return copy;
    }

    @Override
    public int compareTo(Object that) {
        // A non-PriceBar argument throws ClassCastException; bars with equal times compare as 0.
        return this.compareTime((PriceBar) that);
    }

    public JSONObject toObject() throws JSONException {
        JSONObject res = new JSONObject();
        res.put("Open", toJsonNumber(open));
        res.put("High", toJsonNumber(high));
        res.put("Low", toJsonNumber(low));
        res.put("Close", toJsonNumber(close));
        res.put("Volume", toJsonNumber(volume));
        res.put("Time", time.getTime());
        res.put("IsEmpty", empty ? 1 : 0);
        // org.json drops a key put with a null value, so an untagged bar has no "Tag" key and
        // fromObject reads it back as null.
        res.put("Tag", tag);
        return res;
    }
}
