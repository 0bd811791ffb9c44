/*
 * Chart point whose base bar is built with k for all four price values, with high, low and close
 * kept apart and returned by getHigh, getLow and getClose.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.Date;

public class TriplePoint extends PriceBar {

public TriplePoint(double high, double low, double close, double k, Date timeStamp) {
super(k, k, k, k, 0, timeStamp);
this.high3 = high;
this.low3 = low;
this.close2 = close;
}
private double close2;
private double low3;
private double high3;

public double getClose() {
return close2;
}

public double getLow() {
return low3;
}

public double getHigh() {
return high3;
}
}
