/*
 * Builds a single-curve positive volume index. calculatePVI moves the index with the close only on
 * bars whose volume rose and otherwise carries it forward. The curve's own previous point serves
 * as history, so the point at pos - 1 must exist before pos is computed. setConfig only applies a
 * VolumeIndexIndicatorConfig made for this class and takes the color from it.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;
import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.VolumeIndexIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PVIIndicator extends IndicatorBase
{
    public PVIIndicator()
    {
        super();
        setCalculationDirection(false);

        // The default start value of 100 is what calculatePVI returns at pos 0.
        VolumeIndexIndicatorConfig default_config = new VolumeIndexIndicatorConfig("PVI", "Positive volume index", 100, Color.RED, getClass().getName());
        // Apply changes
        setConfig(default_config);
    }

    /**
     * pos 0 returns startValue. Later bars scale the previous index by the close's relative change
     * when volume rose. Example: previous index 100 and a close moving from 40 to 38 on higher
     * volume give 100 * (1 - 2 / 40) = 95. Equal or lower volume keeps 100.
     */
    public static double calculatePVI(int pos, List<PriceBar> dataList, List<PriceBar> pviList, int startValue) {
        double currentPVI;

        if (pos > 0) {
            // Current volume greater than previous volume
            if (dataList.get(pos).volume > dataList.get(pos - 1).volume) {

                // Set items as per formula
                currentPVI = pviList.get(pos - 1).close * (1 + (dataList.get(pos).close - dataList.get(pos - 1).close) / dataList.get(pos - 1).close);
            } else {

                // Otherwise carry the previous value forward
                currentPVI = pviList.get(pos - 1).close;
            }
        } else {
            // First bar uses the configured start value
            currentPVI = startValue;
        }

        return currentPVI;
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

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> dataList, int pos, int i)
    {
        // The curve's own points provide the previous index that calculatePVI reads at pos - 1.
        double currentPVI = calculatePVI(pos, dataList, series.get(0).points, ((VolumeIndexIndicatorConfig) getConfig()).getStartValue());

        return new PriceBar(currentPVI, currentPVI, currentPVI, currentPVI, 0.0, dataList.get(pos).time);
    }

    @Override
    public void setConfig(IndicatorConfig p_newConfig)
    {
        // Null, a config of another type, or a config for another class name is ignored, so color
        // and config stay as they were.
        if (p_newConfig != null && p_newConfig instanceof VolumeIndexIndicatorConfig && p_newConfig.getInstanceClassName().compareTo(this.getClass().getName()) == 0)
        {
            VolumeIndexIndicatorConfig newConfig = (VolumeIndexIndicatorConfig) p_newConfig;

            setColor(newConfig.getColor());

            super.setConfig(p_newConfig);
        }
    }

    @Override
    protected void initializeCurveNames()
    {
        setCurveNames(new ArrayList<>(Arrays.asList(getConfig().getRootName())));
    }
}
