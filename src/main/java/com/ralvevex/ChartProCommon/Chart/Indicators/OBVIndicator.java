/*
 * Computes on-balance volume as one curve. Each point adds the bar's volume to the previous point
 * when the close rises, subtracts it when the close falls, and keeps the previous point on an
 * unchanged close. calculateOBV reads the curve's own value at pos - 1, so that value must already
 * exist. setConfig only applies a SimpleIndicatorConfigExt made for this class.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;
import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SimpleIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OBVIndicator extends IndicatorBase {
    public OBVIndicator()
    {
        super();
        setCalculationDirection(false);

        SimpleIndicatorConfigExt default_config = new SimpleIndicatorConfigExt("OBV", "On balance volume", Color.RED, getClass().getName());
        // Apply changes
        setConfig(default_config);
    }

    @Override
    protected boolean isArrayCompleted(int pos, int iLimit)
    {
        return (pos >= iLimit);
    }

    @Override
    protected int getFetchLength(int limitedRates) {
        return limitedRates;
    }

    @Override
    protected int getForwardDirectionMinValue(int barsCalculated)
    {
        return(0);
    }

    /**
     * pos 0 seeds the running total with that bar's volume. Example: previous total 1000 and
     * volume 200 give 1200 when the close goes up, 800 when it goes down, and 1000 when it is
     * equal.
     */
    public static double calculateOBV(int pos, List<PriceBar> dataList, List<PriceBar> bufferList)
    {
        double currentObv;

        if (pos == 0)
        {
            currentObv = dataList.get(pos).volume;
        }
        else if (dataList.get(pos).close > dataList.get(pos - 1).close)
        {
            currentObv = bufferList.get(pos - 1).close + dataList.get(pos).volume;
        }
        else if (dataList.get(pos).close < dataList.get(pos - 1).close)
        {
            currentObv = bufferList.get(pos - 1).close - dataList.get(pos).volume;
        }
        else
        {
            currentObv = bufferList.get(pos - 1).close;
        }

        return currentObv;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> dataList, int pos, int i)
    {
        // series.get(i) is the only curve here, since just one curve name is set, and its points
        // hold the running total.
        double currentVal = calculateOBV(pos, dataList, series.get(i).points);

        return new PriceBar(currentVal, currentVal, currentVal, currentVal, 0.0, dataList.get(pos).time);
    }

    @Override
    public void setConfig(IndicatorConfig p_newConfig)
    {
        // Null, other config types and configs for another class name are ignored without any
        // change.
        if (p_newConfig != null && p_newConfig instanceof SimpleIndicatorConfigExt && p_newConfig.getInstanceClassName().compareTo(this.getClass().getName()) == 0)
        {
            SimpleIndicatorConfigExt newConfig = (SimpleIndicatorConfigExt) p_newConfig;

            setColor(newConfig.getColor());

            // There is one fraction entry for the single curve.
            setCurveFractions(new ArrayList<>(Arrays.asList(0)));

            super.setConfig(p_newConfig);
        }
    }

    @Override
    protected void initializeCurveNames()
    {
        setCurveNames(new ArrayList<>(Arrays.asList(getConfig().getRootName())));
    }
}
