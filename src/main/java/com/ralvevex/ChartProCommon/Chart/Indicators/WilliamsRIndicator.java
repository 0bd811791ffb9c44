/*
 * Computes Williams %R over a trailing window of r bars and stores each result as a flat PriceBar
 * at the source bar's time. calculateWilliamsR combines highestHigh and lowestLow over the window
 * that ends at a position. getFetchLength and getForwardDirectionMinValue both reserve r - 1
 * earlier bars, so that a full window exists. setConfig accepts only a WilliamsRIndicatorConfig
 * created for this class.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.WilliamsRIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.IndexedValue;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WilliamsRIndicator extends IndicatorBase {

    public WilliamsRIndicator()
    {
        setCalculationDirection(false);
        // -65536 is opaque red (0xFFFF0000)
        setConfig(new WilliamsRIndicatorConfig("%R", "Williams %R", 12, -65536, -20.0, -80.0, getClass().getName()));
    }

    /**
     * Returns 0 when fewer than r bars end at position, or when the window's high equals its low.
     * Otherwise a close at the highest high gives 0 and a close at the lowest low gives -100. With
     * high 110, low 90 and close 95, the result is 100 * (95 - 110) / 20 = -75.
     */
    public static double calculateWilliamsR(int position, List<PriceBar> bars, int r)
    {
        if (position - r + 1 < 0)
            return 0;

        double range = highestHigh(position, bars, r) - lowestLow(position, bars, r);
        if (range == 0)
            return 0;

        return 100 * (bars.get(position).close - highestHigh(position, bars, r)) / range;
    }

    /**
     * Walks back from position over r bars in total, position included. With r of 1 or less the
     * loop does not run, and only the current bar's high is used. Callers must keep position - r +
     * 1 non-negative.
     */
    public static double highestHigh(int position, List<PriceBar> bars, int r)
    {
        double high = bars.get(position).high;

        for (int i = position - 1; i > position - r; i--)
            high = Math.max(high, bars.get(i).high);

        return high;
    }

    /**
     * Mirrors highestHigh over the same r-bar window but takes the minimum low.
     */
    public static double lowestLow(int position, List<PriceBar> bars, int r)
    {
        double low = bars.get(position).low;

        for (int i = position - 1; i > position - r; i--)
            low = Math.min(low, bars.get(i).low);

        return low;
    }

    @Override
    public ArrayList<IndexedValue> getStaticLines()
    {
        ArrayList<IndexedValue> result = new ArrayList<IndexedValue>();

        WilliamsRIndicatorConfig cfg = (WilliamsRIndicatorConfig)getConfig();
        // -256 is opaque yellow (0xFFFFFF00)
        result.add(new IndexedValue(-256, cfg.getHighMargin()));
        result.add(new IndexedValue(-256, cfg.getLowMargin()));

        return result;
    }

    @Override
    protected void initializeCurveNames()
    {
        setCurveNames(new ArrayList<String>(Arrays.asList(getConfig().getRootName())));
    }

    @Override
    protected boolean isArrayCompleted(int index, int length)
    {
        return index >= length;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> bars, int index, int period)
    {
        double value = calculateWilliamsR(index, bars, ((WilliamsRIndicatorConfig)getConfig()).getR());

        // All four prices carry the %R value and the fifth argument is zero, so the bar is flat.
        return new PriceBar(value, value, value, value, 0, bars.get(index).time);
    }

    @Override
    protected int getFetchLength(int rawLength)
    {
        // Extends the request by r - 1 bars so the first requested position has a full window.
        // With r of 12, a request for 100 values fetches 111 bars.
        return rawLength + ((WilliamsRIndicatorConfig)getConfig()).getR() - 1;
    }

    @Override
    protected int getForwardDirectionMinValue(int precedingElements)
    {
        // Index r - 1 is the first position where calculateWilliamsR has a full window instead of
        // returning 0.
        return ((WilliamsRIndicatorConfig)getConfig()).getR() - 1;
    }

    @Override
    public void setConfig(IndicatorConfig value)
    {
        // Rejects null, other config types, and configs created for a different class, and leaves
        // the current config and color unchanged.
        if (value == null || !(value instanceof WilliamsRIndicatorConfig) ||
                value.getInstanceClassName().compareTo(getClass().getName()) != 0)
            return;

        setColor(((WilliamsRIndicatorConfig)value).getColor());
        super.setConfig(value);
    }

    @Override
    public double getFixedMinValue()
    {
        // Together with getFixedMaxValue, this fixes the scale to the -100 to 0 range that
        // calculateWilliamsR produces.
        return -100;
    }

    @Override
    public double getFixedMaxValue()
    {
        return 0;
    }
}
