/*
 * Replaces the base difference with the percent change from previous to current: previous 100 and
 * current 110 give 10, and a zero previous gives NaN.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import java.util.Date;

public class PercentChangePoint extends DifferencePoint {

public PercentChangePoint(DifferencePoint value) {
this(value.getCurrent(), value.getPrevious(), value.time);
}

public PercentChangePoint(double current, double previous, Date time) {
super(current, previous, time);
double perCent;
if (previous != 0) {
    perCent = 100 * (current - previous) / previous;
} else {
    perCent = Double.NaN;
}
this.open = perCent;
this.high = perCent;
this.low = perCent;
this.close = perCent;
}
}
