/*
 * Reuses the MACD curves and only turns curve 0's value into a percent-change point. Curves 1 and
 * 2, named SIG and HGR, pass through exactly as the base class returns them.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

public class PPOIndicator extends MACDIndicator
{
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> dataList, int pos, int i) {
        PriceBar value = super.calculateIndicatorElement(series, dataList, pos, i);

        // The cast requires the base class to return a DifferencePoint for curve 0. A null value
        // skips the conversion and is returned as null.
        if (i == 0 && value != null) {
            // Calculate PPO
            value = new PercentChangePoint(((DifferencePoint) value));
        }

        return (value);
    }

    @Override
    protected void initializeCurveNames()
    {
        ArrayList<String> curveNames = new ArrayList<>();

        curveNames.add("PPO");
        curveNames.add("SIG");
        curveNames.add("HGR");

        setCurveNames(curveNames);
    }
}
