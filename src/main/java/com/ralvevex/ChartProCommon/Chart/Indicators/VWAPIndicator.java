/*
 * Computes the volume-weighted average of typical price from the start of the current calendar day
 * up to each bar. The static helper walks backwards from the bar until the day or year changes.
 * Each point therefore costs one pass over that day's earlier bars and needs no stored state. A
 * single curve is drawn in the config's colour.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SimpleIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class VWAPIndicator extends IndicatorBase {

    public VWAPIndicator()
    {
        super();
        setCalculationDirection(false);
        SimpleIndicatorConfig config = new SimpleIndicatorConfig("VWAP", "Volume Weighted Average Price", Color.RED, this.getClass().getName());
        this.setConfig(config);
    }

    public static double calculateVWAP(List<PriceBar> prices, int i) {

        // Calendar.getInstance uses the default time zone, so session boundaries follow the local
        // day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(prices.get(i).time);
        int today = cal.get(Calendar.DAY_OF_YEAR),
                year = cal.get(Calendar.YEAR);

        double vwapNumerator = 0.0, vwapDenominator = 0.0;

        while (i >= 0) {
            PriceBar price = prices.get(i);

            cal.setTime(price.time);
            // Checking both day of year and year keeps the same day number in different years
            // apart.
            if (cal.get(Calendar.DAY_OF_YEAR) != today ||
                    cal.get(Calendar.YEAR) != year) {
                break;  /*start a new trade session */
            }

            vwapDenominator += price.volume;
            // Example: one bar with typical price 10 and volume 100 and another with 11 and 300
            // give (1000 + 3300) / 400 = 10.75.
            vwapNumerator += TypIndicator.calculateTyp(i, prices) * price.volume;
            i--;
        }

        // A day whose total volume is zero gives 0.
        return (vwapDenominator > 0) ? (vwapNumerator / vwapDenominator) : 0;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> curves, List<PriceBar> prices, int priceIndex, int curveIndex) {
        double vwap = calculateVWAP(prices, priceIndex);
        return new PriceBar(vwap, vwap, vwap, vwap, 0.0, prices.get(priceIndex).time);
    }

    /**
     * No extra history is fetched, so the backward walk stops at index 0 when the day began before
     * the first fetched bar.
     */
    @Override
    protected int getFetchLength(int defValue) {
        return defValue;
    }

    @Override
    protected void initializeCurveNames()
    {
        ArrayList<String> names = new ArrayList<String>(Arrays.asList(getConfig().getRootName()));
        this.setCurveNames(names);
    }

    @Override
    public void setConfig(IndicatorConfig cfg)
    {
        if (cfg != null && cfg instanceof SimpleIndicatorConfig &&
                cfg.getInstanceClassName().compareTo(this.getClass().getName()) == 0) {
            this.setColor(((SimpleIndicatorConfig) cfg).getColor());
            super.setConfig(cfg);
        }
    }

    @Override
    protected int getForwardDirectionMinValue(int defValue)
    {
        return 0;
    }

    @Override
    protected boolean isArrayCompleted(int i, int totalLength)
    {
        return i >= totalLength;
    }
}
