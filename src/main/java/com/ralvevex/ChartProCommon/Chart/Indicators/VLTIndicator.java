/*
 * Extends SMDIndicator to output volatility as a ratio of two curves. Curves 0 and 1 come
 * unchanged from the parent's calculation, and curve 2 divides curve 1 by curve 0 at the same bar.
 * The two helper curves are coloured transparent and the ratio takes the config colour, with N
 * defaulting to 14.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class VLTIndicator extends SMDIndicator {

    public VLTIndicator()
    {
        super();
        // The three curves are set before setConfig is called, because setConfig sizes its
        // fractions list from getCurveCount.
        setCurveCount(3);

        MAIndicatorConfigExt config = new MAIndicatorConfigExt("VLT", "Volatility", 14, Color.RED, this.getClass().getName());
        this.setConfig(config);
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> curves, List<PriceBar> prices, int priceIndex, int curveIndex) {
        // The parent is called for every curve index, including 2, but its result is kept only for
        // curves 0 and 1.
        PriceBar price = super.calculateIndicatorElement(curves, prices, priceIndex, curveIndex);
        if (curveIndex < 2)
        {
            return price;
        }
        // Curve 2 starts at index 2N − 2, which is 26 for N 14; earlier bars get no point.
        if (priceIndex < ((MAIndicatorConfigExt)getConfig()).getN() * 2 - 2)
        {
            return null;
        }
        // Example: 1.5 on curve 1 and 3.0 on curve 0 give 0.5.
        double vlt = curves.get(1).points.get(priceIndex).close / curves.get(0).points.get(priceIndex).close;
        return new PriceBar(vlt, vlt, vlt, vlt, 0.0, prices.get(priceIndex).time);
    }

    @Override
    protected void initializeCurveNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        names.add("AUX1");
        names.add("AUX2");
        names.add(getConfig().getRootName());
        this.setCurveNames(names);
    }

    @Override
    public void setConfig(IndicatorConfig cfg)
    {
        // The parent's setConfig runs first with the same config, and this class's three colours
        // and fractions are set after it.
        super.setConfig(cfg);
        if (cfg != null && cfg instanceof MAIndicatorConfigExt &&
                cfg.getInstanceClassName().compareTo(this.getClass().getName()) == 0) {
            ArrayList<Integer> colors = new ArrayList<Integer>();
            colors.add(Color.TRANSPARENT);
            colors.add(Color.TRANSPARENT);
            colors.add(((MAIndicatorConfigExt) cfg).getColor());
            this.setColors(colors);

            ArrayList<Integer> curveFractions = new ArrayList<Integer>();
            for (int i = 0; i < getCurveCount(); i++)
            {
                curveFractions.add(4);
            }

            this.setCurveFractions(curveFractions);
        }
    }
}
