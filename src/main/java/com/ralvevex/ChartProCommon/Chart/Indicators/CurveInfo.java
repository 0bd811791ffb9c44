/*
 * Mutable per-curve name, color and decimal fraction that IndicatorBase keeps.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

class CurveInfo {
    public String name;
    public int color;
    public int fraction;
}
