/*
 * Chart point valued at the absolute gap between two band closes as a percent of their sum, timed
 * by the first; closes 110 and 90 give 20 * 100 / 200 = 10, and both source points stay readable.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Service.PriceBar;

public class SpreadPoint extends PriceBar {

public SpreadPoint(BandPoint stochKMA, BandPoint stochPointAtTime) {
this((Math.abs(stochKMA.close - stochPointAtTime.close) * 100 / (stochKMA.close + stochPointAtTime.close)),
    stochKMA,
    stochPointAtTime);
}
private SpreadPoint(double slope, BandPoint fastValue, BandPoint slowValue) {
super(slope, slope, slope, slope, 0, fastValue.time);
this.first = fastValue;
this.second = slowValue;
}
private BandPoint first;

private BandPoint second;

public BandPoint getSecond() {
return second;
}

public BandPoint getFirst() {
return first;
}
}
