/*
 * Plots Fibonacci pivot levels as seven flat curves: a pivot and three support/resistance pairs.
 * When shouldCalculateNew, given the previous and current bar, reports a new period, fresh levels
 * come from the slice returned for the bar before idx. Otherwise each curve copies its own
 * previous value. Curves 1 to 6 read the pivot back from curve 0 for the same bar, so curve 0 must
 * be computed first at each index.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.PivotPoint3LevelConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class PivotFibonacciIndicator extends PivotDemarkIndicator {
    public PivotFibonacciIndicator() {
        setCalculationDirection(false);
        // Seven curves, matching the seven names and seven colors; the count is set before
        // setConfig builds the color list.
        setCurveCount(7);
        setConfig(new PivotPoint3LevelConfig("PPF", "Pivot Point Fibonacci", -3355444, -65536, -16711936, -65536, -16711936, -65536, -16711936, getClass().getName()));
    }
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> mainSeries, List<PriceBar> arrayData, int idx, int curveIndex) {
        PriceBar calculated;
        double value = Double.NaN;
        boolean bCalculate = shouldCalculateNew(idx > 0 ? arrayData.get(idx - 1) : null, arrayData.get(idx));
        if (bCalculate) {
            List<PriceBar> slice = getDataForCalculation(arrayData, idx - 1);
            // High and low extremes are requested at the slice's last index over its full length,
            // so the range spans the whole slice.
            double maxHigh = WilliamsRIndicator.highestHigh(slice.size() - 1, slice, slice.size());
            double minLow = WilliamsRIndicator.lowestLow(slice.size() - 1, slice, slice.size());
            double close = slice.get(slice.size() - 1).close;
            // Curve 0 is the pivot; supports and resistances are offset from it by Fibonacci ratios of the range
            switch (curveIndex) {
                // Example: high 110, low 90, close 100 give P = 100 and range 20, so S1 = 92.36,
                // R1 = 107.64, S2 = 87.64, R2 = 112.36, S3 = 80, R3 = 120.
                case 0:
                    value = (maxHigh + minLow + close) / 3.0d;
                    break;
                case 1:
                    // Series 0 at idx holds the pivot just computed for this bar, so every offset
                    // is measured from the pivot rather than from a price bar.
                    value = ((PriceBar) mainSeries.get(0).points.get(idx)).close - (0.382d * (maxHigh - minLow));
                    break;
                case 2:
                    value = ((PriceBar) mainSeries.get(0).points.get(idx)).close + (0.382d * (maxHigh - minLow));
                    break;
                case 3:
                    value = ((PriceBar) mainSeries.get(0).points.get(idx)).close - (0.618d * (maxHigh - minLow));
                    break;
                case 4:
                    value = ((PriceBar) mainSeries.get(0).points.get(idx)).close + (0.618d * (maxHigh - minLow));
                    break;
                case 5:
                    value = ((PriceBar) mainSeries.get(0).points.get(idx)).close - (maxHigh - minLow);
                    break;
                case 6:
                    value = ((PriceBar) mainSeries.get(0).points.get(idx)).close + (maxHigh - minLow);
                    break;
            }
        } else if (idx > 0) {
            // Between recalculations the level is carried forward from the same curve's previous
            // bar; an empty previous bar or idx 0 leaves value as NaN.
            PriceBar prev = (PriceBar) mainSeries.get(curveIndex).points.get(idx - 1);
            if (!prev.empty) {
                value = prev.close;
            }
        }
        if (!Double.isNaN(value)) {
            calculated = new PriceBar(value, value, value, value, 0.0d, arrayData.get(idx).time);
        } else {
            // Null marks a bar for which neither branch produced a level.
            calculated = null;
        }
        return calculated;
    }
    @Override
    protected void initializeCurveNames() {
        ArrayList<String> curveNames = new ArrayList<>();
        curveNames.add("P");
        curveNames.add("S1");
        curveNames.add("R1");
        curveNames.add("S2");
        curveNames.add("R2");
        curveNames.add("S3");
        curveNames.add("R3");
        setCurveNames(curveNames);
    }
    @Override
    public void setConfig(IndicatorConfig config) {
        super.setConfig(config);
        // Colors are replaced only for a 3-level pivot config built for this exact class; the
        // superclass still receives every config first.
        if (config != null && (config instanceof PivotPoint3LevelConfig) && config.getInstanceClassName().compareTo(getClass().getName()) == 0) {
            PivotPoint3LevelConfig pivotConfig = (PivotPoint3LevelConfig) config;
            ArrayList<Integer> curveColors = new ArrayList<>();
            curveColors.add(Integer.valueOf(pivotConfig.getPivotColor()));
            curveColors.add(Integer.valueOf(pivotConfig.getSupport1Color()));
            curveColors.add(Integer.valueOf(pivotConfig.getResistance1Color()));
            curveColors.add(Integer.valueOf(pivotConfig.getSupport2Color()));
            curveColors.add(Integer.valueOf(pivotConfig.getResistance2Color()));
            curveColors.add(Integer.valueOf(pivotConfig.getSupport3Color()));
            curveColors.add(Integer.valueOf(pivotConfig.getResistance3Color()));
            setColors(curveColors);
        }
    }
}
