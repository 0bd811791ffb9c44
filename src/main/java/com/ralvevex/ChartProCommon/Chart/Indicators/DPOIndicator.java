/*
 * Computes a detrended price oscillator using two curves. Curve 0 is hidden and holds the N-bar
 * SMA of closes. Curve 1 subtracts from each close the SMA value from N/2+1 bars earlier. Curve 1
 * reads curve 0's points directly, so the SMA must already exist at the shifted index. Curve 1
 * stays null until index N*3/2, and getFetchLength mirrors that warm-up. setConfig gives the
 * hidden curve color 0 and gives both curves fraction 4.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class DPOIndicator extends IndicatorBase {
    public DPOIndicator() {
        this.setCalculationDirection(false);
        this.setCurveCount(2);
        MAIndicatorConfig config = new MAIndicatorConfigExt("DPO", "Detrended price oscillator", 21, -65536, this.getClass().getName());
        this.setConfig(config);
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> seriesArray, List<PriceBar> barDataArray, int curveIndex, int viewRange) {
        double dpo = 0;
        MAIndicatorConfig config = (MAIndicatorConfigExt) this.getConfig();
        switch (viewRange) {
            case 0: {
                dpo = SMAIndicator.calculateSMA(curveIndex, barDataArray, config.getN());
                // Stored as a flat bar so that curve 1 can read the SMA back through close.
                return new PriceBar(dpo, dpo, dpo, dpo, 0, barDataArray.get(curveIndex).time);
            }
            case 1: {
                // Integer arithmetic: with N=21 the guard is 63/2 = 31, and the shift is 21/2+1 =
                // 11, so the first value at index 31 reads the SMA at index 20.
                if (curveIndex < config.getN() * 3 / 2) {
                    return null;
                }
                // Close minus the SMA shifted back by N/2 + 1 bars
                dpo = barDataArray.get(curveIndex).close - ((PriceBar) seriesArray.get(0).points.get(curveIndex - config.getN() / 2 - 1)).close;
                // The result is wrapped as a flat bar with volume 0, like the SMA curve.
                return new PriceBar(dpo, dpo, dpo, dpo, 0, barDataArray.get(curveIndex).time);
            }
        }
        return null;
    }

    @Override
    protected int getFetchLength(int viewRange) {
        MAIndicatorConfig config = (MAIndicatorConfigExt) this.getConfig();
        // Matches the N*3/2 guard, so the first bar in view already has a value.
        return viewRange + config.getN() * 3 / 2;
    }

    @Override
    protected int getForwardDirectionMinValue(int value) {
        MAIndicatorConfig config = (MAIndicatorConfigExt) this.getConfig();
        // Forward calculation starts at N-1, the first index with N closes ending at it.
        return config.getN() - 1;
    }

    @Override
    protected void initializeCurveNames() {
        ArrayList<String> names = new ArrayList();
        names.add("AUX1");
        names.add(this.getConfig().getRootName());
        this.setCurveNames(names);
    }

    @Override
    protected boolean isArrayCompleted(int curveIndex, int length) {
        return curveIndex >= length;
    }

    @Override
    protected boolean isCurveVisible(int curveIndex) {
        // Only the last curve, the oscillator itself, is drawn.
        return curveIndex == this.getCurveCount() - 1;
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        if (
                (config != null) &&
                        (config instanceof MAIndicatorConfigExt) &&
                        (0 == config.getInstanceClassName().compareTo(getClass().getName()))
        ) {
            int i;
            MAIndicatorConfigExt maConfig = (MAIndicatorConfigExt) config;
            ArrayList<Integer> colors = new ArrayList();
            colors.add(0);
            colors.add(maConfig.getColor());
            // Color 0 fills the hidden SMA curve's slot so the configured color lands on curve 1.
            setColors(colors);
            ArrayList<Integer> curveFractions = new ArrayList();
            for (i = 0; i < this.getCurveCount(); i++) {
                curveFractions.add(4);
            }
            setCurveFractions(curveFractions);
            super.setConfig(config);
        }
    }
}
