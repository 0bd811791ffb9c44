/*
 * Draws one horizontal line at a configured value instead of a computed series. It reports no
 * data, returns no points and no curve names, and exposes the line through getStaticLines using
 * the config's color and value. A config is accepted only when it is an IndicatorValueConfig
 * naming this class.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.IndexedValue;
import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorValueConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HorizLineIndicator extends IndicatorBase {
    public HorizLineIndicator() {
        super();
        setConfig(new IndicatorValueConfig(
                "HL",
                "Horizontal Line",
                100,
                -65536,
                getClass().getName()));
    }


    @Override
    public boolean canHaveData() {
        // Reports that there is no per-bar data; calculateIndicatorElement returns null for every
        // bar.
        return false;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> curves, List<PriceBar> prices, int i, int curveIndex) {
        return null;
    }

    @Override
    protected int getFetchLength(int positionInFullArray) {
        return positionInFullArray;
    }

    @Override
    protected int getForwardDirectionMinValue(int positionInFullArray) {
        return 0;
    }

    @Override
    public ArrayList<IndexedValue> getStaticLines() {
        IndicatorValueConfig c = (IndicatorValueConfig) getConfig();
        // A one-element list is rebuilt on each call, so a config change shows on the next read.
        return new ArrayList<IndexedValue>(Arrays.asList(new IndexedValue(c.getColor(), c.getValue())));
    }

    @Override
    protected void initializeCurveNames() {
        setCurveNames(new ArrayList<String>());
    }

    @Override
    protected boolean isArrayCompleted(int positionInFullArray, int count) {
        // Treated as complete only at position 0.
        return positionInFullArray == 0;
    }

    @Override
    public void setConfig(IndicatorConfig indicatorConfig) {
        if (indicatorConfig != null &&
                indicatorConfig instanceof IndicatorValueConfig &&
                indicatorConfig.getInstanceClassName().compareTo(getClass().getName()) == 0) {
            IndicatorValueConfig c = (IndicatorValueConfig) indicatorConfig;
            // The color is set before the config is stored, so the line's color follows the
            // config.
            setColor(c.getColor());
            super.setConfig(indicatorConfig);
        }
    }
}
