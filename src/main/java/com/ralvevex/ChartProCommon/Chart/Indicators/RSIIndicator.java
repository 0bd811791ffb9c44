/*
 * Computes the relative strength index with three curves per bar: a smoothed average gain, a
 * smoothed average loss, and the index derived from them. Only the index is drawn. At each index
 * curves 0 and 1 must be stored before curve 2, and each average reads its own value from the
 * previous bar, so bars are processed in index order. The value range is fixed at 0 to 100, with
 * static lines at the config's high and low margins.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.OscIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.IndexedValue;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class RSIIndicator extends IndicatorBase {
    public RSIIndicator() {
        setCalculationDirection(false);
        setCurveCount(3);
        setConfig(new OscIndicatorConfig("RSI", "Relative strength index", 14, 70.0d, 30.0d, -12303292, getClass().getName()));
    }
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> mainSeries, List<PriceBar> arrayData, int idx, int curveIndex) {
        double increase = 0.0d;
        OscIndicatorConfig config = (OscIndicatorConfig) getConfig();
        // Curve 0 holds the average gain, curve 1 the average loss, curve 2 the RSI itself
        if (curveIndex == 0) {
            // Warm-up: for idx below N, the positive close-to-close differences from idx down to
            // index idx - N + 2 are summed and divided by N.
            if (idx < config.getN()) {
                int j = idx;
                while (j > (idx - config.getN()) + 1) {
                    if (arrayData.get(j).close > arrayData.get(j - 1).close) {
                        increase += arrayData.get(j).close - arrayData.get(j - 1).close;
                    }
                    j--;
                }
                increase /= config.getN();
            } else {
                // Wilder smoothing adds today's gain to N - 1 times yesterday's average, then
                // divides by N; with N = 14, average 1.0 and gain 2.4 this gives (2.4 + 13) / 14 =
                // 1.1.
                increase = (arrayData.get(idx).close > arrayData.get(idx - 1).close ? arrayData.get(idx).close - arrayData.get(idx - 1).close : 0.0d) + ((config.getN() - 1) * ((PriceBar) mainSeries.get(0).points.get(idx - 1)).close);
                increase /= config.getN();
            }
        } else if (curveIndex == 1) {
            if (idx < config.getN()) {
                int j = idx;
                while (j > (idx - config.getN()) + 1) {
                    if (arrayData.get(j).close < arrayData.get(j - 1).close) {
                        increase += arrayData.get(j - 1).close - arrayData.get(j).close;
                    }
                    j--;
                }
                increase /= config.getN();
            } else {
                // Same smoothing for losses, reading the previous average loss from curve 1.
                increase = (arrayData.get(idx).close < arrayData.get(idx - 1).close ? arrayData.get(idx - 1).close - arrayData.get(idx).close : 0.0d) + ((config.getN() - 1) * ((PriceBar) mainSeries.get(1).points.get(idx - 1)).close);
                increase /= config.getN();
            }
        } else if (curveIndex == 2) {
            // With no average loss the index is 100; otherwise it is 100 - 100 / (gain/loss + 1),
            // so averages 1.1 and 0.55 give 100 - 100 / 3 = 66.67.
            increase = 100.0d;
            if (((PriceBar) mainSeries.get(1).points.get(idx)).close != 0.0d) {
                increase = 100.0d - (100.0d / ((((PriceBar) mainSeries.get(0).points.get(idx)).close / ((PriceBar) mainSeries.get(1).points.get(idx)).close) + 1.0d));
            }
        }
        return new PriceBar(increase, increase, increase, increase, 0.0d, arrayData.get(idx).time);
    }
    @Override
    protected int getFetchLength(int length) {
        // N - 1 extra bars are fetched ahead of the requested length to cover the warm-up window.
        return (((OscIndicatorConfig) getConfig()).getN() + length) - 1;
    }
    @Override
    public double getFixedMaxValue() {
        return 100.0d;
    }
    @Override
    public double getFixedMinValue() {
        return 0.0d;
    }
    @Override
    protected int getForwardDirectionMinValue(int idx) {
        return ((OscIndicatorConfig) getConfig()).getN() - 1;
    }
    @Override
    public ArrayList<IndexedValue> getStaticLines() {
        ArrayList<IndexedValue> retval = new ArrayList<>();
        OscIndicatorConfig config = (OscIndicatorConfig) getConfig();
        retval.add(new IndexedValue(-256, config.getHighMargin()));
        retval.add(new IndexedValue(-256, config.getLowMargin()));
        return retval;
    }
    @Override
    protected void initializeCurveNames() {
        IndicatorConfig config = (OscIndicatorConfig) getConfig();
        if (config == null) {
            return;
        }
        ArrayList<String> curveNames = new ArrayList<>();
        curveNames.add("AUX1");
        curveNames.add("AUX2");
        curveNames.add(config.getRootName());
        setCurveNames(curveNames);
    }
    @Override
    protected boolean isArrayCompleted(int idx, int curveIndex) {
        return idx >= curveIndex;
    }
    @Override
    protected boolean isCurveVisible(int curveIndex) {
        // Only the last curve, the index itself, is drawn; the two averages are kept so the next
        // bar can smooth from them.
        return curveIndex == getCurveCount() - 1;
    }
    @Override
    public void setConfig(IndicatorConfig config) {
        if (config == null || !(config instanceof OscIndicatorConfig) || config.getInstanceClassName().compareTo(getClass().getName()) != 0) {
            return;
        }
        ArrayList<Integer> curveColors = new ArrayList<>();
        // The two hidden averages get color 0; only the index curve takes the config color.
        curveColors.add(0);
        curveColors.add(0);
        curveColors.add(Integer.valueOf(((OscIndicatorConfig) config).getColor()));
        setColors(curveColors);
        ArrayList<Integer> curveFractions = new ArrayList<>();
        for (int i = 0; i < getCurveCount(); i++) {
            curveFractions.add(2);
        }
        super.setConfig(config);
    }
}
