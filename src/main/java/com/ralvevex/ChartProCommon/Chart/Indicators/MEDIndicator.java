/*
 * Plots the median price of each bar, the midpoint of its high and low, as one curve. Each value
 * depends only on its own bar, so no extra bars are fetched and forward calculation starts at pos
 * 0. A config is taken only if it is a SimpleIndicatorConfig that names this class.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SimpleIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SimpleIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MEDIndicator extends IndicatorBase {
    public MEDIndicator() {
        super();

        setCalculationDirection(false);

        setConfig(new SimpleIndicatorConfigExt("MED", "Median price", -65536,this.getClass().getName()));
    }

    public static double calculateMedianPrice(int pos, List<PriceBar> prices) {
        // Example: high 12 and low 8 give 10.0.
        return (prices.get(pos).high + prices.get(pos).low)/2.0;
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        // A null config, one of another type, or one naming a different class is ignored, and the
        // current config and color stay.
        if (config == null || !(config instanceof SimpleIndicatorConfig)
                || config.getInstanceClassName().compareTo(this.getClass().getName()) != 0)
            return;

        setColor(((SimpleIndicatorConfig)config).getColor());

        super.setConfig(config);
    }

    @Override
    protected int getFetchLength(int targetN) {
        // No lookback, so exactly one bar is fetched per output.
        return targetN;
    }

    @Override
    protected void initializeCurveNames() {
        setCurveNames(new ArrayList<>(Arrays.asList(getConfig().getRootName())));
    }

    @Override
    protected boolean isArrayCompleted(int n, int pos) {
        // True whenever n has reached pos.
        return n >= pos;
    }

    @Override
    protected int getForwardDirectionMinValue(int curveNumber)
    {
        return 0;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> indicatorValues, List<PriceBar> prices, int pos, int curveNumber) {
        double res = calculateMedianPrice(pos, prices);

        return new PriceBar(res,res,res,res,0.0, prices.get(pos).time);
    }
}
