/*
 * Computes price volume trend as one curve. Each point adds the bar's volume, weighted by the
 * close's relative change, to the previous point. calculatePVT reads the curve's own value at pos
 * - 1, so that value must already exist. setConfig applies only a SimpleIndicatorConfigExt made
 * for this class and sets the color and a single curve fraction.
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

public class PVTIndicator extends IndicatorBase
{
    public PVTIndicator()
    {
        super();
        setCalculationDirection(false);

        SimpleIndicatorConfigExt default_config = new SimpleIndicatorConfigExt("PVT", "Price volume trend", Color.RED, getClass().getName());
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
     * pos 0 seeds the trend with that bar's volume. Example: previous trend 1000, volume 500 and a
     * close moving from 50 to 51 give 1000 + 500 * 1 / 50 = 1010. A fall to 49 instead gives 990.
     */
    public static double calculatePVT(int pos, List<PriceBar> dataList, List<PriceBar> pvtList)
    {
        double currentVolume;

        if (pos > 0) {
            double prevPrice = dataList.get(pos - 1).close;
            double currentVolume1 = dataList.get(pos).volume;
            double priceDiff = dataList.get(pos).close - prevPrice;

            currentVolume = pvtList.get(pos - 1).close + currentVolume1 * priceDiff / prevPrice;
        } else {
            currentVolume = dataList.get(pos).volume;
        }

        return currentVolume;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> dataList, int pos, int i)
    {
        // Curve 0's points are the trend history that calculatePVT reads at pos - 1.
        double currentVal = calculatePVT(pos, dataList, series.get(0).points);

        return new PriceBar(currentVal, currentVal, currentVal, currentVal, 0.0, dataList.get(pos).time);
    }

    @Override
    public void setConfig(IndicatorConfig p_newConfig)
    {
        // Other configs, including null, leave the indicator unchanged.
        if (p_newConfig != null && p_newConfig instanceof SimpleIndicatorConfigExt && p_newConfig.getInstanceClassName().compareTo(this.getClass().getName()) == 0)
        {
            SimpleIndicatorConfigExt newConfig = (SimpleIndicatorConfigExt) p_newConfig;

            setColor(newConfig.getColor());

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
