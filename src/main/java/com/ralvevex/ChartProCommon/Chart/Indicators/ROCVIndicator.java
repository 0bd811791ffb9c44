/*
 * Plots the percentage change of volume against the volume N bars earlier as a single curve, with
 * a static line at zero. N from the config also sizes the extra history fetched and the leading
 * indices that isArrayCompleted flags.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.IndexedValue;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ROCVIndicator extends IndicatorBase {
    public ROCVIndicator() {
        setConfig(new MAIndicatorConfigExt("ROCV", "Volume rate of change", 12, -65536, getClass().getName()));
    }
    public static double calculateROCV(int idx, List<PriceBar> dataArray, int n) {
        // Example: n = 12, volume 1500 at idx and 1000 at idx - 12 give (1500 - 1000) * 100 / 1000
        // = 50; fewer than n earlier bars give 0.
        int nBound = idx - n;
        if (nBound < 0) {
            return 0.0d;
        }
        return ((dataArray.get(idx).volume - dataArray.get(nBound).volume) * 100.0d) / dataArray.get(nBound).volume;
    }
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> mainSeries, List<PriceBar> arrayData, int idx, int curveIndex) {
        double val = calculateROCV(idx, arrayData, ((MAIndicatorConfigExt) getConfig()).getN());
        return new PriceBar(val, val, val, val, 0.0d, arrayData.get(idx).time);
    }
    @Override
    protected int getFetchLength(int length) {
        // N extra bars are fetched so the first shown bar has a volume N bars back.
        return ((MAIndicatorConfigExt) getConfig()).getN() + length;
    }
    @Override
    protected int getForwardDirectionMinValue(int idx) {
        return 0;
    }
    @Override
    public ArrayList<IndexedValue> getStaticLines() {
        return new ArrayList<>(Arrays.asList(new IndexedValue(-256, 0.0d)));
    }
    @Override
    protected void initializeCurveNames() {
        setCurveNames(new ArrayList<>(Arrays.asList(getConfig().getRootName())));
    }
    @Override
    protected boolean isArrayCompleted(int idx, int curveIndex) {
        // True for the first N indices, the ones where calculateROCV returns 0.
        return idx - ((MAIndicatorConfig) getConfig()).getN() < 0;
    }
    @Override
    public void setConfig(IndicatorConfig config) {
        // Any config not of this type or not built for this class is dropped without changing the
        // color, the fractions or the stored config.
        if (config == null || !(config instanceof MAIndicatorConfigExt) || config.getInstanceClassName().compareTo(getClass().getName()) != 0) {
            return;
        }
        setColor(((MAIndicatorConfigExt) config).getColor());
        setCurveFractions(new ArrayList<>(Arrays.asList(2)));
        super.setConfig(config);
    }
}
