/*
 * Draws a price channel of three curves: a moving average (curve 0) and bands a fixed percent
 * above it (curve 1) and below it (curve 2). Curve 0 is seeded with SMAIndicator.calculateSMA over
 * N bars. After that it is continued with EMAIndicator.calculateEMA, using the smoothing factor
 * that setConfig derives from N. The bands read curve 0 at the same pos, so curve 0 must be
 * computed first for each bar.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;
import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.PCIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

public class PCIndicator extends IndicatorBase
{
    /**
     * This is the EMA smoothing factor 2 / (N + 1), set in setConfig. The default N of 14 gives
     * about 0.133.
     */
    private double _emaP;

    public PCIndicator()
    {
        super();
        setCalculationDirection(false);
        setCurveCount(3);

        // Set default config
        PCIndicatorConfig default_config = new PCIndicatorConfig("PC", "Price channel", 14, 6.0, 6.0, Color.YELLOW, Color.RED, Color.RED, getClass().getName());
        setConfig(default_config);
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> dataList, int pos, int i)
    {
        PCIndicatorConfig config = (PCIndicatorConfig) getConfig();

        double currentVal = 0.0;

        if (i != 0) {
            switch (i) {
                case 1:
                    // Calculate price channel above
                    currentVal = series.get(0).points.get(pos).close * (1 + (config.getUpperPercent() / 100.0));
                    break;
                case 2:
                    // Calculate price channel below
                    currentVal = series.get(0).points.get(pos).close * (1 - (config.getLowerPercent() / 100.0));
                    break;
            }
        } else {
            // Use EMA and SMA to calculate middle initial series
            if (pos > config.getN()) {
                currentVal = EMAIndicator.calculateEMA(pos, dataList, _emaP, series.get(0).points.get(pos-1).close);
            }
            else {
                currentVal = SMAIndicator.calculateSMA(pos, dataList, config.getN());
            }
        }

        return new PriceBar(currentVal, currentVal, currentVal, currentVal, 0.0, dataList.get(pos).time);
    }

    protected double getEmaP() { return(_emaP); }

    @Override
    protected int getFetchLength(int limitedRates) {
        // Asks for N extra bars beyond the requested count so the averaging has history before the
        // range; that is 14 extra bars with the defaults.
        return limitedRates + ((PCIndicatorConfig) getConfig()).getN();
    }

    @Override
    protected int getForwardDirectionMinValue(int barsCalculated) {
        return (((PCIndicatorConfig) getConfig()).getN());
    }

    @Override
    protected void initializeCurveNames()
    {
        ArrayList<String> curveNames = new ArrayList<>();

        curveNames.add("EMA");
        curveNames.add("PC+");
        curveNames.add("PC-");

        setCurveNames(curveNames);
    }

    @Override
    protected boolean isArrayCompleted(int pos, int iLimit) {
        return (pos >= iLimit);
    }

    @Override
    public void setConfig(IndicatorConfig p_newConfig)
    {
        if (p_newConfig != null && p_newConfig instanceof PCIndicatorConfig && p_newConfig.getInstanceClassName().compareTo(this.getClass().getName()) == 0)
        {
            PCIndicatorConfig newConfig = (PCIndicatorConfig) p_newConfig;

            // Set curve colors
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(newConfig.getEmaColor());
            colors.add(newConfig.getUpColor());
            colors.add(newConfig.getDownColor());

            setColors(colors);

            // Customize curve fraction for this indicator
            ArrayList<Integer> curveFractions = new ArrayList<>();

            // Adds one -1 entry per curve, three in total, because the constructor calls
            // setCurveCount(3) before setConfig.
            for (int i = 0; i < getCurveCount(); i++)
            {
                curveFractions.add(-1);
            }

            // Set the curve fraction
            setCurveFractions(curveFractions);

            // Set alpha used by EMA
            _emaP = 2.0 / (newConfig.getN() + 1);

            super.setConfig(p_newConfig);
        }
    }
}
