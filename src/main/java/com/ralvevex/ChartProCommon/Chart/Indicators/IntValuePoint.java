/*
 * Chart point whose base bar is built with close for all four price values, keeping high, low and
 * an integer count for getHigh, getLow and getCount.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.Date;

class IntValuePoint extends PriceBar {

public IntValuePoint(double close, double high, double low, int arrowInt, Date timeStamp) {
super(close, close, close, close, 0, timeStamp);
this.high4 = high;
this.low4 = low;
this.count = arrowInt;
}
private double low4;
private double high4;
private int count;

public double getLow() {
return low4;
}

public int getCount() {
return count;
}

public double getHigh() {
return high4;
}
}
