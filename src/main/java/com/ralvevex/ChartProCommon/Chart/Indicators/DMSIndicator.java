/*
 * Draws the directional movement system as four curves in one series array: 0 is DI+, 1 is DI-, 2
 * is a hidden helper named AUX, and 3 is ADX. calculateIndicatorElement switches on viewRange,
 * which here is the curve slot. Curves 0–2 call the static calculators of the DI+, DI- and DX
 * indicators, using this curve's previous point as running state. ADX is built from curve 2's
 * points, so curve 2 must already hold an index before curve 3 reads it. setConfig sets one color
 * per curve, with 0 for the hidden helper.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.DMSIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class DMSIndicator extends IndicatorBase {
    /**
     * Smoothing factor 2/(N+1), set in setConfig and read through getEmaP. N=14 gives 0.1333.
     */
    private double _emaP;

    public DMSIndicator() {
        // Four curves, matching the four names, colors and fractions set elsewhere in this class.
        this.setCurveCount(4);
        this.setCalculationDirection(false);
        DMSIndicatorConfig config = new DMSIndicatorConfig("DMS", "Directional movement system", 14, -65536, -16711936, -16776961, this.getClass().getName());
        this.setConfig(config);
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> seriesArray, List<PriceBar> barDataArray, int curveIndex, int viewRange) {
        DMSIndicatorConfig config = (DMSIndicatorConfig) this.getConfig();
        List<PriceBar> pts = seriesArray.get(viewRange).points;
        PriceBar ptDX, ptDMProvider;
        ptDX = ptDMProvider = null;
        // viewRange selects which of the four curves is being filled at curveIndex.
        switch (viewRange) {
            case 0: {
                ptDMProvider = DIPlusIndicator.calculateDIPlus(curveIndex, barDataArray, config.getN(), pts.size() >= curveIndex ? pts.get(curveIndex - 1) : null);
                return ptDMProvider;
            }
            case 1: {
                ptDMProvider = DIMinusIndicator.calculateDIMinus(curveIndex, barDataArray, config.getN(), pts.size() >= curveIndex ? pts.get(curveIndex - 1) : null);
                return ptDMProvider;
            }
            case 2: {
                ptDX = DXIndicator.calculateDX(curveIndex, barDataArray, config.getN(), pts.size() >= curveIndex ? pts.get(curveIndex - 1) : null);
                return ptDX;
            }
            case 3:
                // With N=14 the first ADX value is at index 27. This is the same 2N-1 offset that
                // getFetchLength adds.
                if (curveIndex < config.getN() * 2 - 1) {
                    return null;
                }
                // ADX is built from the DX curve before it
                double ptDXAvg = ADXIndicator.calculateADX(curveIndex, seriesArray.get(viewRange - 1).points, config.getN(), pts.size() >= curveIndex ? pts.get(curveIndex - 1) : null);
                // The ADX comes back as a bare double, so it is wrapped in a flat bar with all
                // four prices equal and volume 0, like the other curves.
                ptDX = new PriceBar(ptDXAvg, ptDXAvg, ptDXAvg, ptDXAvg, 0, barDataArray.get(curveIndex).time);
                return ptDX;
        }
        return null;
    }

    protected double getEmaP() {
        return _emaP;
    }

    @Override
    protected int getFetchLength(int viewRange) {
        DMSIndicatorConfig config = (DMSIndicatorConfig) this.getConfig();
        // The extra 2N-1 bars let the ADX curve be complete at the first bar in view.
        return viewRange + config.getN() * 2 - 1;
    }

    @Override
    protected int getForwardDirectionMinValue(int value) {
        DMSIndicatorConfig config = (DMSIndicatorConfig) this.getConfig();
        return config.getN();
    }

    @Override
    protected void initializeCurveNames() {
        ArrayList<String> names = new ArrayList();
        names.add("DI+");
        names.add("DI-");
        names.add("AUX");
        names.add("ADX");
        this.setCurveNames(names);
    }

    @Override
    protected boolean isArrayCompleted(int curveIndex, int length) {
        return curveIndex >= length;
    }

    @Override
    protected boolean isCurveVisible(int curveIndex) {
        // Curve 2 only holds intermediate DX state for ADX and is not drawn.
        return curveIndex != 2;
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        if (
                (config != null) &&
                        (config instanceof DMSIndicatorConfig) &&
                        (0 == config.getInstanceClassName().compareTo(getClass().getName()))
        ) {
            int i;
            DMSIndicatorConfig DMSConfig = (DMSIndicatorConfig) config;
            ArrayList<Integer> colors = new ArrayList();
            colors.add(DMSConfig.getDIPlusColor());
            colors.add(DMSConfig.getDIMinusColor());
            // Color 0 keeps the helper curve's slot so that list positions stay aligned with curve
            // indices.
            colors.add(0);
            colors.add(DMSConfig.getADXColor());
            setColors(colors);
            ArrayList<Integer> curveFractions = new ArrayList();
            // One fraction entry is built per curve from getCurveCount, so the list follows
            // setCurveCount(4).
            for (i = 0; i < this.getCurveCount(); i++) {
                curveFractions.add(-1);
            }
            setCurveFractions(curveFractions);
            // The cast to double avoids integer division; 2/(14+1) in int arithmetic would be 0.
            _emaP = 2.0 / ((double) (DMSConfig.getN() + 1));
            super.setConfig(config);
        }
    }
}
