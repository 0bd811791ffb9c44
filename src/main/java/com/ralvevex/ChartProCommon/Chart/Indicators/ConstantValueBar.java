/*
 * A price bar whose open, high, low and close all equal one stored value. The constructor hands
 * NaN prices to PriceBar and keeps the value aside. compute() marks the bar computed and copies
 * the value into all four prices. setValue() recopies a new value without changing the computed
 * flag.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.Date;

/// <summary>
/// ConstantValueBar creates a bar that is modeled as a static value over the whole time period
/// </summary>
public class ConstantValueBar extends PriceBar {
    private double value;
    private int period;
    private boolean computed;

    public ConstantValueBar(double value, int period, Date barDate)  {
        super(Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0, barDate, true);
        this.value = value;
        this.period = period;
        computed = false;
    }

    private void applyPrices() {
        open = this.value;
        high = this.value;
        low = this.value;
        close = this.value;
        // A NaN value leaves the bar marked empty; any other value clears the flag.
        empty = Double.isNaN(this.value);
    }

    public void compute()  {
        computed = true;
        applyPrices();
    }

    public double getValue() {
        return this.value;
    }

    public int getPeriod() {
        return this.period;
    }

    public boolean isComputed()  {
        return computed;
    }

    public void setValue(double v)  {
        this.value = v;
        applyPrices();
    }
}
