/*
 * Produces directional movement index points by computing DI+ and DI- together and packing both
 * BandPoints into one SpreadPoint. The previous SpreadPoint carries each side's running sums, so
 * each call continues the smoothing done in DIPlusIndicator and DIMinusIndicator. Without a
 * previous point, both sides are summed again over the last N bars. DMSIndicator reuses
 * calculateDX for its hidden helper curve.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DXIndicator extends IndicatorBase {
    public DXIndicator() {
        this.setCalculationDirection(false);
        MAIndicatorConfig config = new MAIndicatorConfigExt("DX", "Directional movement index", 14, -65536, this.getClass().getName());
        this.setConfig(config);
    }

    /**
     * Returns null for idx < N, the same guard as DI+, so both sides first appear at the same
     * index.
     */
    public static SpreadPoint calculateDX(int idx, List<PriceBar> bars, int N, PriceBar point) {
        if (idx - N < 0) {
            return null;
        }

        // A null previous point (as at index 0) or a point of another type leaves pointSpread
        // null, and both sides restart from full windows.
        SpreadPoint pointSpread = (point instanceof SpreadPoint) ? ((SpreadPoint) point) : null;

        BandPoint ptDIPlus, ptDIMinus;
        if (pointSpread == null) {
            ptDIPlus = DIPlusIndicator.calculateDIPlus(idx, bars, N, null);
            ptDIMinus = DIMinusIndicator.calculateDIMinus(idx, bars, N, null);
        }
        else {
            // getFirst carries the DI+ state and getSecond the DI- state, matching the argument
            // order used when the SpreadPoint is built below.
            ptDIPlus = DIPlusIndicator.calculateDIPlus(idx, bars, N, pointSpread.getFirst());
            ptDIMinus = DIMinusIndicator.calculateDIMinus(idx, bars, N, pointSpread.getSecond());
        }

        return new SpreadPoint(ptDIPlus, ptDIMinus);
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> seriesArray, List<PriceBar> barDataArray, int curveIndex, int viewRange) {
        MAIndicatorConfigExt config = (MAIndicatorConfigExt) this.getConfig();
        List<PriceBar> pts = seriesArray.get(viewRange).points;
        // The point before this bar is taken as the previous one, so points must be produced in
        // ascending index order.
        return calculateDX(curveIndex, barDataArray, config.getN(), curveIndex > 0 ? (PriceBar) pts.get(curveIndex - 1) : null);
    }

    @Override
    protected int getFetchLength(int viewRange) {
        MAIndicatorConfig maConfig = (MAIndicatorConfig) this.getConfig();
        // Adds N bars so the first bar in view has a full directional window.
        return viewRange + maConfig.getN();
    }

    @Override
    protected int getForwardDirectionMinValue(int value) {
        MAIndicatorConfig config = (MAIndicatorConfigExt) this.getConfig();
        // N is the first index where calculateDX stops returning null.
        return config.getN();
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
        // Only an MAIndicatorConfigExt made for this class is accepted; anything else leaves the
        // current color and config.
        if (
                (config != null) &&
                        (config instanceof MAIndicatorConfigExt) &&
                        (0 == config.getInstanceClassName().compareTo(getClass().getName()))
        ) {
            MAIndicatorConfigExt maConfig = (MAIndicatorConfigExt) config;
            this.setColor(maConfig.getColor());
            super.setConfig(config);
        }
    }
}
