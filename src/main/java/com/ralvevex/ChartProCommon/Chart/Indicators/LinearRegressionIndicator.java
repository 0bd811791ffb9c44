/*
 * Fits a least-squares line through the last n closes and plots the line's value at the newest
 * bar, as a single curve. A config is taken only if it is an MAIndicatorConfig that names this
 * class. Its period N sets both the fit window and the number of extra bars fetched before the
 * first output.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LinearRegressionIndicator extends IndicatorBase {

    public LinearRegressionIndicator() {
        super();
        setConfig(new MAIndicatorConfig("LRI","Linear Regression",14,false, 0, -65536,this.getClass().getName()));
    }

    /**
     * x runs from 1 at the oldest bar to n at the newest, so a + b*n is the fitted value at pos.
     * Returns 0.0 when the window would start before index 0. sumX uses integer division, which is
     * exact because (n+1)*n is always even. Example with n=3 and closes 1, 2, 4: sumX=6, sumX2=14,
     * sumY=7, sumXY=17, so b=(51-42)/(42-36)=1.5, a=7/3-3≈-0.667, and the result is ≈3.83.
     */
    public static double calculateLRI(int pos, List<PriceBar> prices, int n) {
        if (pos - n + 1 < 0)
            return 0.0;
        double b = 0;
        double a = 0;
        double sumX = (n + 1) * n / 2;
        double sumX2 = 0.0;
        for (int k = 1; k <= n; k++) {
            sumX2 += Math.pow(k,2);
        }
        double sumY = 0.0;
        double sumXY = 0.0;
        for (int k = pos; k >= pos - (n - 1); k--) {
            sumY += prices.get(k).close;
            // n - (pos-k) maps bar pos to x=n and bar pos-n+1 to x=1.
            sumXY += prices.get(k).close*(n - (pos-k));
        }
        b = (n*sumXY - sumX*sumY) / (n*sumX2 - Math.pow(sumX,2));
        a = sumY/n - b*sumX/n;
        return a + b*n;
    }

    @Override
    protected int getFetchLength(int targetN) {
        // The N-1 extra bars give the first of the targetN outputs a full fit window.
        return targetN + ((MAIndicatorConfig) getConfig()).getN() - 1;
    }

    @Override
    protected void initializeCurveNames() {
        setCurveNames(new ArrayList<>(Arrays.asList(getConfig().getRootName())));
    }

    @Override
    protected boolean isArrayCompleted(int n, int pos) {
        // True only when n is less than N-1.
        return n - ((MAIndicatorConfig) getConfig()).getN() + 1 < 0;
    }

    @Override
    protected int getForwardDirectionMinValue(int curveNumber) {
        return 0;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> indicatorValues, List<PriceBar> prices, int pos, int curveNumber) {
        double res = calculateLRI(pos, prices, ((MAIndicatorConfig) getConfig()).getN());

        return new PriceBar(res,res,res,res,0.0,prices.get(pos).time);
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        // A null config, one of another type, or one naming a different class is ignored, and the
        // current config and color stay as they are.
        if (config == null || !(config instanceof MAIndicatorConfig)
                || config.getInstanceClassName().compareTo(this.getClass().getName()) != 0)
            return;

        setColor(((MAIndicatorConfig) config).getColor());

        super.setConfig(config);
    }
}
