/*
 * Computes a price oscillator from two moving averages. Curve 0 is the slow average and curve 1
 * the fast one. Each is seeded with SMAIndicator.calculateSMA and continued with
 * EMAIndicator.calculateEMA from its own previous value. Curve 2 is their difference as a percent
 * of the slow average, and it reads both averages at the same pos, so curves 0 and 1 must be
 * computed first for each bar. Only curve 2 is visible, while the two averages are drawn
 * transparent. setConfig rejects a fast period that is not below the slow period and derives both
 * smoothing factors.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;
import android.widget.Toast;
import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.CHOIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.List;

public class POIndicator extends IndicatorBase
{
    /**
     * The smoothing factors are 2 / (period + 1). The default periods 3 and 10 give 0.5 and about
     * 0.182.
     */
    private double _fastEmaP;
    private double _slowEmaP;

    public POIndicator()
    {
        super();
        setCalculationDirection(false);
        setCurveCount(3);

        // Set default config
        CHOIndicatorConfig default_config = new CHOIndicatorConfig("PO", "Price oscillator", 3, 10, Color.RED, getClass().getName());
        setConfig(default_config);
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> dataList, int pos, int i)
    {
        // The result stays null for bars where a curve has no value yet, which is the case for
        // curves 0 and 2 before pos slow - 1.
        PriceBar rate = null;

        CHOIndicatorConfig config = (CHOIndicatorConfig) getConfig();

        if (i == 0)
        {
            // slow average
            // Use EMA and SMA to calculate middle initial series
            if (pos >= config.getSlowEma() - 1) {
                double currentVal;
                if (pos >= config.getSlowEma()) {
                    currentVal = EMAIndicator.calculateEMA(pos, dataList, _slowEmaP, series.get(0).points.get(pos-1).close);
                }
                else {
                    currentVal = SMAIndicator.calculateSMA(pos, dataList, config.getSlowEma());
                }

                // Set value
                rate = new PriceBar(currentVal, currentVal, currentVal, currentVal, 0.0, dataList.get(pos).time);
            }
        }
        else if (i == 1)
        {
            // fast average
            double currentVal;

            // Use EMA and SMA to calculate middle initial series
            if (pos >= config.getFastEma()) {
                currentVal = EMAIndicator.calculateEMA(pos, dataList, _fastEmaP, series.get(1).points.get(pos-1).close);
            }
            else {
                currentVal = SMAIndicator.calculateSMA(pos, dataList, config.getFastEma());
            }

            rate = new PriceBar(currentVal, currentVal, currentVal, currentVal, 0.0, dataList.get(pos).time);
        }
        else if (i == 2)
        {
            // Calculate percentage
            if (pos >= config.getSlowEma() - 1) {
                // Fast minus slow, as a percent of the slow value. Example: fast 105 and slow 100
                // give 5. The guard keeps pos where the slow curve has a value.
                double currentVal = ((series.get(1).points.get(pos).close - series.get(0).points.get(pos).close) * 100.0 / series.get(0).points.get(pos).close);

                rate = new PriceBar(currentVal, currentVal, currentVal, currentVal, 0.0, dataList.get(pos).time);
            }
        }

        return(rate);
    }

    protected double getFastEmaP() { return(_fastEmaP); }

    @Override
    protected int getFetchLength(int limitedRates) {
        // Requests slow - 1 extra bars, 9 with the defaults, so the slow average has history
        // before the requested range.
        return limitedRates + ((CHOIndicatorConfig) getConfig()).getSlowEma() - 1;
    }

    @Override
    protected int getForwardDirectionMinValue(int barsCalculated) {
        return (((CHOIndicatorConfig) getConfig()).getFastEma() - 1);
    }

    protected double getSlowEmaP() { return(_slowEmaP); }

    @Override
    protected void initializeCurveNames()
    {
        ArrayList<String> curveNames = new ArrayList<>();

        curveNames.add("AUX1");
        curveNames.add("AUX2");
        curveNames.add(getConfig().getRootName());

        setCurveNames(curveNames);
    }

    @Override
    protected boolean isArrayCompleted(int pos, int iLimit) {
        return (pos >= iLimit);
    }

    @Override
    protected boolean isCurveVisible(int curveIndex)
    {
        boolean visible = false;

        // Only the last curve, the percent oscillator, is visible.
        if (curveIndex == getCurveCount() - 1) {
            visible = true;
        }

        return(visible);
    }

    @Override
    public void setConfig(IndicatorConfig p_newConfig)
    {
        if (p_newConfig != null && p_newConfig instanceof CHOIndicatorConfig && p_newConfig.getInstanceClassName().compareTo(this.getClass().getName()) == 0)
        {
            CHOIndicatorConfig newConfig = (CHOIndicatorConfig) p_newConfig;

            int iFastEMA = newConfig.getFastEma();
            int iSlowEMA = newConfig.getSlowEma();

            // Some checks
            if (iFastEMA >= iSlowEMA)
            {
                setIsValid(false);

                AppHelper.showToastResource(StringIds.INVALID_EMA_PERIODS, Toast.LENGTH_SHORT);
                return;
            }

            // Set colors
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(Color.TRANSPARENT);
            colors.add(Color.TRANSPARENT);
            colors.add(newConfig.getColor());

            setColors(colors);

            // Customize curve fraction for this indicator
            ArrayList<Integer> curveFractions = new ArrayList<>();

            for (int i = 0; i < getCurveCount(); i++)
            {
                // All three curves get the same fraction, 2.
                curveFractions.add(2);
            }

            // Set the curve fraction
            setCurveFractions(curveFractions);

            // Set alpha used by EMA
            _fastEmaP = 2.0 / (newConfig.getFastEma() + 1);
            _slowEmaP = 2.0 / (newConfig.getSlowEma() + 1);

            super.setConfig(p_newConfig);
        }
    }
}
