/*
 * Models a price bar whose open, high, low and close all equal one value, paired with a PivotPoint
 * that holds a separate value and price.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.Date;

public class PivotBar extends PriceBar {
    /**
     * As a non-static inner class, each PivotPoint needs an enclosing PivotBar instance to be
     * created.
     */
    public class PivotPoint
    {
        private double price;
        private double value;

        public PivotPoint(double value, double price) { this.price = price; this.value = value; }

        public double getPrice() { return price; }
        public double getValue() { return value; }
    }

    private PivotPoint point;

    public PivotBar(double value, PivotPoint pivotPoint, Date time)
    {
        super(value, value, value, value, 0.0, time);

        point = pivotPoint;
    }

    public PivotPoint getPoint() { return point; }
}
