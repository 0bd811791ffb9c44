/*
 * Computes ease of movement for each bar: the change in the bar's midpoint divided by a box ratio
 * of scaled volume over the bar's range. Each value uses only the current and previous bars, so
 * there is no running state and the fetch length adds just one bar. setConfig turns the configured
 * divisor into an int by multiplying by 100000 before it is used.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.EMVIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EMVIndicator extends IndicatorBase {
    /**
     * Scaled divisor; the default 10.0 becomes 1,000,000.
     */
    private int _volumeDivisor;

    public EMVIndicator() {
        this.setCalculationDirection(false);
        EMVIndicatorConfig config = new EMVIndicatorConfig("EMV", "Ease of movement", 10.0, -65536, this.getClass().getName());
        this.setConfig(config);
    }

    /**
     * Example: the midpoint moves from 100 to 102 (move 2), volume 2,000,000 / 1,000,000 gives 2,
     * and range 4 gives a box ratio of 0.5, so EMV = 2 / 0.5 = 4.
     */
    public static double calculateEMV(int idx, List<PriceBar> bars, int volumedivisor) {
        // Index 0 has no previous bar to take a midpoint from, so it yields 0.
        if (idx == 0) {
            return 0;
        }

        double midMoveCurrent, midMoveLast, boxRatio;
        midMoveCurrent = (bars.get(idx).high + bars.get(idx).low) / 2.0;
        midMoveLast = (bars.get(idx - 1).high + bars.get(idx - 1).low) / 2.0;
        midMoveCurrent = midMoveCurrent - midMoveLast;

        // A bar with no range gives a box ratio of 0 and leaves EMV at 0 instead of dividing by
        // zero. Zero volume ends the same way.
        if (bars.get(idx).high == bars.get(idx).low) {
            boxRatio = 0;
        } else {
            boxRatio = (bars.get(idx).volume / ((double) volumedivisor)) / (bars.get(idx).high - bars.get(idx).low);
        }

        double emv = 0;
        if (boxRatio != 0) {
            emv = midMoveCurrent / boxRatio;
        }

        return emv;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> seriesArray, List<PriceBar> barDataArray, int curveIndex, int viewRange) {
        double emv = calculateEMV(curveIndex, barDataArray, this._volumeDivisor);
        return new PriceBar(emv, emv, emv, emv, 0, barDataArray.get(curveIndex).time);
    }

    @Override
    protected int getFetchLength(int viewRange) {
        return viewRange + 1;
    }

    @Override
    protected int getForwardDirectionMinValue(int value) {
        // Starts at 1 because each value reads the previous bar.
        return 1;
    }

    protected int getVolumeDivisor() {
        return this._volumeDivisor;
    }

    @Override
    protected void initializeCurveNames() {
        this.setCurveNames(new ArrayList<>(Arrays.asList(new String[]{this.getConfig().getRootName()})));
    }

    @Override
    protected boolean isArrayCompleted(int curveIndex, int length) {
        return curveIndex >= length;
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        if (
                (config != null) &&
                        (config instanceof EMVIndicatorConfig) &&
                        (0 == config.getInstanceClassName().compareTo(this.getClass().getName()))
        ) {
            EMVIndicatorConfig emvConfig = (EMVIndicatorConfig) config;
            this.setColor(emvConfig.getColor());
            // The (int) cast truncates any part of divisor*100000 below one.
            this._volumeDivisor = (int) (emvConfig.getVolumeDivisior() * 100000);
            super.setConfig(config);
        }
    }
}
