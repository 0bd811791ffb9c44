/*
 * Computes the typical price, the mean of high, low and close, for each bar and outputs it as one
 * flat curve. The static helper is also used by VWAPIndicator. The constructor installs a
 * SimpleIndicatorConfig through setConfig, which copies its colour before passing it to the base
 * class.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SimpleIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TypIndicator extends IndicatorBase {

    public TypIndicator()
    {
        super();
        setCalculationDirection(false);
        SimpleIndicatorConfig config = new SimpleIndicatorConfig("TYP", "Typical price", Color.RED, this.getClass().getName());
        this.setConfig(config);
    }

    /**
     * Reads only bar i, so an index outside prices throws from List.get. Example: high 12, low 9
     * and close 10.5 give 31.5 / 3 = 10.5.
     */
    public static double calculateTyp(int i, List<PriceBar> prices) {
        PriceBar bar = prices.get(i);
        double typ = (bar.high + bar.low + bar.close) / 3.0;
        return typ;
    }

    /**
     * Every bar gets a point, with open, high, low and close all set to the typical price and
     * volume zero, so there is no warm-up period.
     */
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> curves, List<PriceBar> prices, int priceIndex, int curveIndex) {
        double typ = calculateTyp(priceIndex, prices);
        return new PriceBar(typ, typ, typ, typ, 0.0, prices.get(priceIndex).time);
    }

    /**
     * No extra history is fetched because each value uses only its own bar.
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

    /**
     * Accepts only a SimpleIndicatorConfig whose instance class name exactly matches this class.
     * Any other config, null included, is silently ignored and the previous one stays in place.
     */
    @Override
    public void setConfig(IndicatorConfig cfg)
    {
        if (cfg != null && cfg instanceof SimpleIndicatorConfig &&
                cfg.getInstanceClassName().compareTo(this.getClass().getName()) == 0) {
            this.setColor(((SimpleIndicatorConfig) cfg).getColor());
            super.setConfig(cfg);
        }
    }

    /**
     * Returns 0 whatever defValue is, since even the first bar has everything its value needs.
     */
    @Override
    protected int getForwardDirectionMinValue(int defValue)
    {
        return 0;
    }

    @Override
    protected boolean isArrayCompleted(int i, int totalLength) {
        return i >= totalLength;
    }
}
