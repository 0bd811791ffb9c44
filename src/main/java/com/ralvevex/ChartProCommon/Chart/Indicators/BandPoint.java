/*
 * Chart point whose base bar is built with ema for all four price values, while getHigh and getLow
 * return separate band edges.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.Date;

public class BandPoint extends PriceBar {

public BandPoint(double high2, double low2, double ema, Date time) {
super(ema, ema, ema, ema, 0, time);
this.high2 = high2;
this.low2 = low2;
}
private double low2;
private double high2;

public double getHigh() {
return high2;
}

public double getLow() {
return low2;
}
}
