/*
 * Holds one chart's symbol, timeframe, optional date range, active flag and index, and converts to
 * and from a key of symbol code and period code joined by ##.
 */
package com.ralvevex.ChartProCommon.Service;

import java.io.Serializable;
import java.util.Date;

import com.ralvevex.ChartProCommon.SymbolDataCache;

import app.chart.Timeframe;

public class ChartSetting implements Serializable {
    static private String SEPARATOR = "##";
    public SymbolDetails target;
    public Date startDate, endDate;
    public Timeframe period;
    public boolean active;
    public int index;

    public ChartSetting(SymbolDetails target, Date startDate, Date endDate, Timeframe period, boolean active) {
        this.target = target;
        this.startDate = startDate;
        this.endDate = endDate;
        this.period = period;
        this.active = active;
    }
    /**
     * Accepts only makeKey's form: exactly two parts, e.g. a code and 5 give the cached symbol,
     * Timeframe.fromCode(5), index 0, active, no dates; other part counts return null, and a
     * non-numeric period throws NumberFormatException.
     */
    public static ChartSetting fromString(String setting) {
        String[] s = setting.split(SEPARATOR);
        if (s.length == 2) {
            SymbolDetails target = SymbolDataCache.getInstance().get(s[0]);
            Timeframe period = Timeframe.fromCode(Integer.parseInt(s[1]));
            return new ChartSetting(target, 0, period, true);
        }
        return null;
    }
    static public String makeKey(SymbolDetails symbol, Timeframe period) {
        return symbol.getCode() + SEPARATOR + period.getCode();
    }
    public String getKey() {
        return makeKey(target, period);
    }
    /**
     * Leaves both dates null.
     */
    public ChartSetting(SymbolDetails target, int frames, Timeframe period, boolean active) {
        this.target = target;
        index = frames;
        this.period = period;
        this.active = active;
    }
    /**
     * Uses semicolons, not ##, so fromString cannot read this output; getKey gives the parsable
     * form.
     */
    @Override
    public String toString() {
        return this.target.getCode() + ";" +
                (this.startDate != null ? this.startDate.toString() : "") + ";" +
                (this.endDate != null ? this.endDate.toString() : "") + ";" +
                this.period.toString() + ";" +
                (active ? "1" : "0") + ";" + this.index;
    }
}
