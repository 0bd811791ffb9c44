/*
 * Chart point whose base bar is built with tickDiff minus tickDiffABS for all four price values,
 * while both inputs stay readable through getCurrent and getPrevious.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.Date;

public class DifferencePoint extends PriceBar {

public DifferencePoint(double tickDiff, double tickDiffABS, Date time) {
super(
    tickDiff - tickDiffABS,
    tickDiff - tickDiffABS,
    tickDiff - tickDiffABS,
    tickDiff - tickDiffABS,
    0,
    time);
this.current = tickDiff;
this.previous = tickDiffABS;
}
private double current;
private double previous;

public double getCurrent() {
return current;
}

public double getPrevious() {
return previous;
}
}
