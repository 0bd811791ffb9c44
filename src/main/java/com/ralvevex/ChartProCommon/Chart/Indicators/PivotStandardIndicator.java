/*
 * Plots standard pivot levels as five flat curves: a pivot, two supports and two resistances.
 * Curves 1 and 2 are delegated to the PivotDemarkIndicator calculation. This class computes the
 * pivot and the second pair itself, recalculating when shouldCalculateNew reports a new period and
 * otherwise copying each curve's previous value. The second-level curves read this bar's pivot
 * from curve 0, so curve 0 must be computed first at each index.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.PivotPoint2LevelConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class PivotStandardIndicator extends PivotDemarkIndicator {
    public PivotStandardIndicator() {
        setCalculationDirection(false);
        // Five curves, matching the names in initializeCurveNames and the colors set in setConfig.
        setCurveCount(5);
        setConfig(new PivotPoint2LevelConfig("PPS", "Pivot Point Standard", -3355444, -65536, -16711936, -65536, -16711936, getClass().getName()));
    }
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> mainSeries, List<PriceBar> arrayData, int idx, int curveIndex) {
        PriceBar calculated;
        // The first support and resistance levels are computed by the superclass
        if (curveIndex == 1 || curveIndex == 2) {
            return super.calculateIndicatorElement(mainSeries, arrayData, idx, curveIndex);
        }
        double value = Double.NaN;
        boolean bCalculate = shouldCalculateNew(idx > 0 ? arrayData.get(idx - 1) : null, arrayData.get(idx));
        if (bCalculate) {
            List<PriceBar> slice = getDataForCalculation(arrayData, idx - 1);
            double maxHigh = WilliamsRIndicator.highestHigh(slice.size() - 1, slice, slice.size());
            double minLow = WilliamsRIndicator.lowestLow(slice.size() - 1, slice, slice.size());
            double close = slice.get(slice.size() - 1).close;
            if (curveIndex == 0) {
                // Classic pivot from the slice's range and its last close: high 110, low 90 and
                // close 100 give P = 100.
                value = (maxHigh + minLow + close) / 3.0d;
            } else if (curveIndex == 3) {
                // S2 and R2 sit one full range below and above the pivot; with P = 100 and range
                // 20 they are 80 and 120.
                value = ((PriceBar) mainSeries.get(0).points.get(idx)).close - (maxHigh - minLow);
            } else if (curveIndex == 4) {
                value = ((PriceBar) mainSeries.get(0).points.get(idx)).close + (maxHigh - minLow);
            }
        } else if (idx > 0) {
            // Outside a new period the same curve's previous value is repeated; idx 0 or an empty
            // previous bar yields null below.
            PriceBar prev = (PriceBar) mainSeries.get(curveIndex).points.get(idx - 1);
            if (!prev.empty) {
                value = prev.close;
            }
        }
        if (!Double.isNaN(value)) {
            calculated = new PriceBar(value, value, value, value, 0.0d, arrayData.get(idx).time);
        } else {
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
        setCurveNames(curveNames);
    }
    @Override
    public void setConfig(IndicatorConfig config) {
        super.setConfig(config);
        // Colors are replaced only for a 2-level pivot config created for this exact class, after
        // the superclass has taken the config.
        if (config != null && (config instanceof PivotPoint2LevelConfig) && config.getInstanceClassName().compareTo(getClass().getName()) == 0) {
            PivotPoint2LevelConfig pivotConfig = (PivotPoint2LevelConfig) config;
            ArrayList<Integer> curveColors = new ArrayList<>();
            curveColors.add(Integer.valueOf(pivotConfig.getPivotColor()));
            curveColors.add(Integer.valueOf(pivotConfig.getSupport1Color()));
            curveColors.add(Integer.valueOf(pivotConfig.getResistance1Color()));
            curveColors.add(Integer.valueOf(pivotConfig.getSupport2Color()));
            curveColors.add(Integer.valueOf(pivotConfig.getResistance2Color()));
            setColors(curveColors);
        }
    }
}
