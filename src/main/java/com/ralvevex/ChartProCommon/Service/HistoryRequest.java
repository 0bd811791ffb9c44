/*
 * Serializable value for a history query: symbol, interval string and from/to dates, set as public
 * mutable fields.
 */
package com.ralvevex.ChartProCommon.Service;

import java.io.Serializable;
import java.util.Date;

public class HistoryRequest implements Serializable {
    public String symbol;
    public String interval;
    public Date from;
    public Date to;

    public HistoryRequest(String symbol, String interval, Date from, Date to) {
        this.symbol = symbol;
        this.interval = interval;
        this.from = from;
        this.to = to;
    }

}
