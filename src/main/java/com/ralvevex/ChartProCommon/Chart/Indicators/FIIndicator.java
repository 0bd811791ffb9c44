/*
 * Computes the force index using two curves. Curve 0 is hidden and holds the raw force, the close
 * change times volume, for each bar. Curve 1 smooths it with an N-period EMA seeded by an SMA of
 * curve 0. Curve 1 reads curve 0's points and its own previous point, so curve 0 must be filled at
 * an index before curve 1 uses it, and curve 1 must advance in ascending order. The weight _emaP =
 * 2/(N+1) is set in setConfig.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class FIIndicator extends IndicatorBase {
    /**
     * EMA weight for the smoothed curve; the default N=13 gives 0.1429.
     */
    private double _emaP;

    public FIIndicator() {
        this.setCalculationDirection(false);
        this.setCurveCount(2);
        MAIndicatorConfig config = new MAIndicatorConfigExt("FI", "Force index", 13, -65536, this.getClass().getName());
        this.setConfig(config);
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> seriesArray, List<PriceBar> barDataArray, int curveIndex, int viewRange) {
        double data = 0;
        MAIndicatorConfig config = (MAIndicatorConfigExt) this.getConfig();
        switch (viewRange) {
            // Example: close 50→51 on volume 1000 gives a force of 1000. Index 0 has no previous
            // close, which is why forward calculation starts at 1.
            case 0: {
                // Raw force: price change times volume
                data = (barDataArray.get(curveIndex).close - barDataArray.get(curveIndex - 1).close) * barDataArray.get(curveIndex).volume;
                return new PriceBar(data, data, data, data, 0, barDataArray.get(curveIndex).time);
            }
            case 1: {
                // Raw force begins at index 1, so the smoothed curve is seeded at index N, one bar
                // later than a plain EMA.
                if (curveIndex < config.getN()) {
                    return null;
                }
                if (curveIndex == config.getN()) {
                    data = SMAIndicator.calculateSMA(curveIndex, seriesArray.get(0).points, config.getN());
                } else {
                    // The EMA step reads close from curve-0 points, which hold the raw force in
                    // all four prices.
                    data = EMAIndicator.calculateEMA(curveIndex, seriesArray.get(0).points, this._emaP, ((PriceBar) seriesArray.get(viewRange).points.get(curveIndex - 1)).close);
                }
                return new PriceBar(data, data, data, data, 0, barDataArray.get(curveIndex).time);
            }
        }
        return null;
    }

    protected double getEmaP() {
        return this._emaP;
    }

    @Override
    protected int getFetchLength(int viewRange) {
        MAIndicatorConfigExt config = (MAIndicatorConfigExt) this.getConfig();
        // Adds N bars so the smoothed curve is already seeded at the first bar in view.
        return viewRange + config.getN();
    }

    @Override
    protected int getForwardDirectionMinValue(int value) {
        return 1;
    }

    @Override
    protected void initializeCurveNames() {
        ArrayList<String> names = new ArrayList();
        names.add("AUX1");
        names.add(getConfig().getRootName());
        this.setCurveNames(names);
    }

    @Override
    protected boolean isArrayCompleted(int curveIndex, int length) {
        return curveIndex >= length;
    }

    @Override
    protected boolean isCurveVisible(int curveIndex) {
        return curveIndex == getCurveCount() - 1;
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        if (
                (config != null) &&
                        (config instanceof MAIndicatorConfigExt) &&
                        (0 == config.getInstanceClassName().compareTo(getClass().getName()))
        ) {
            int i;
            MAIndicatorConfig config2 = (MAIndicatorConfigExt) config;
            ArrayList<Integer> colors = new ArrayList();
            // Color 0 fills the hidden raw-force slot so the configured color lands on the
            // smoothed curve.
            colors.add(0);
            colors.add(config2.getColor());
            setColors(colors);
            ArrayList<Integer> curveFractions = new ArrayList();
            for (i = 0; i < this.getCurveCount(); i++) {
                curveFractions.add(0);
            }
            setCurveFractions(curveFractions);
            // The cast to double keeps the division from being integer division.
            this._emaP = 2 / (double) (config2.getN() + 1);
            super.setConfig(config);
        }
    }
}
