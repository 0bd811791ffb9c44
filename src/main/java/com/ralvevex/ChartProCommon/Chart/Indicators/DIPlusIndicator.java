/*
 * Computes the positive directional indicator (DI+) for one bar as a running, Wilder-style sum.
 * calculateDIPlus either adds up N bars of +DM and true range from scratch, or takes the previous
 * BandPoint, decays both sums by (1 - 1/N) and adds the current bar. The +DM sum is read back
 * through getHigh and the TR sum through getLow. calculateIndicatorElement passes in the point
 * already computed at the previous index of the same series, so points must be produced in
 * ascending index order.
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

public class DIPlusIndicator extends IndicatorBase {
    public DIPlusIndicator() {
        this.setCalculationDirection(false);
        MAIndicatorConfig config = new MAIndicatorConfigExt("DI+", "Positive directional indicator", 14, -65536, this.getClass().getName());
        this.setConfig(config);
    }

    /**
     * Returns null until idx >= N, because +DM at bar i reads bar i-1. For example, with N=14,
     * idx=13 gives null, while idx=14 sums bars 1..14, which read bars 0..13.
     */
    public static BandPoint calculateDIPlus(int idx, List<PriceBar> bars, int N, PriceBar pt) {
        if (idx - N < 0) {
            return null;
        }
        BandPoint ptBand = null;
        // A null or non-BandPoint previous point has no usable sums, so ptBand stays null and the
        // full window is summed below.
        if (pt instanceof BandPoint) {
            ptBand = (BandPoint) pt;
        }

        double atr, dmp;

        // An empty previous point also reseeds from the full window instead of continuing a sum it
        // does not have.
        if ((ptBand == null) || ptBand.empty) {
            // Initial sums over the last N bars
            atr = 0; dmp = 0;
            for (int i = idx - N + 1; i <= idx; i++) {
                dmp += calculateDmPlus(bars, i);
                atr += TRIndicator.calculateTR(i, bars);
            }
        } else {
            // Smoothed continuation from the previous point
            double tr = TRIndicator.calculateTR(idx, bars);
            double dmt = calculateDmPlus(bars, idx);
            // The sums are never divided by N, and DI+ is their ratio, so the scale cancels.
            // Example: N=14, previous TR sum 28, current TR 1.5 gives 28*(13/14)+1.5 = 27.5.
            atr = ptBand.getLow() *  (1 - 1.0/N) + tr;
            dmp = ptBand.getHigh() * (1 - 1.0/N) + dmt;
        }

        double diPlus = 0;

        // A window with zero true range leaves DI+ at 0 rather than dividing by zero.
        if (atr > 0) {
            diPlus = 100.0 * dmp / atr;
        }

        // Both raw sums are stored in the point so the next call can continue from them.
        return new BandPoint(dmp, atr, diPlus, bars.get(idx).time);
    }

    /**
     * +DM counts only when the rise in high beats the fall in low, and a tie gives 0. Example:
     * high 10→12 (up 2) and low 8→7 (down 1) gives 2; if the low falls to 5 instead (down 3), it
     * gives 0. Needs idx >= 1.
     */
    private static double calculateDmPlus(List<PriceBar> bars, int idx) {
        double upMove = Math.max(bars.get(idx).high - bars.get(idx - 1).high, 0);
        double downMove = Math.max(bars.get(idx - 1).low - bars.get(idx).low, 0);

        if (upMove > downMove) {
            return upMove;
        } else {
            return 0;
        }
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> seriesArray, List<PriceBar> barDataArray, int curveIndex, int viewRange) {
        MAIndicatorConfig config = (MAIndicatorConfigExt) this.getConfig();
        List<PriceBar> pts = seriesArray.get(viewRange).points;
        // At index 0 there is no previous point, so null forces a fresh sum.
        return calculateDIPlus(curveIndex, barDataArray, config.getN(), curveIndex > 0 ? (PriceBar) pts.get(curveIndex - 1) : null);
    }

    @Override
    protected int getFetchLength(int viewRange) {
        MAIndicatorConfig maConfig = (MAIndicatorConfigExt) this.getConfig();
        // Adds N bars of history so that the first bar in view has a complete window.
        return viewRange + maConfig.getN();
    }

    @Override
    protected int getForwardDirectionMinValue(int value) {
        MAIndicatorConfig config = (MAIndicatorConfigExt) this.getConfig();
        // N is the first index where calculateDIPlus stops returning null.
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
        // Configs of the wrong type, or made for another indicator class, are ignored and the
        // current settings stay in place.
        if (
                (config != null) &&
                        (config instanceof MAIndicatorConfigExt) &&
                        (0 == config.getInstanceClassName().compareTo(getClass().getName()))
        ) {
            MAIndicatorConfigExt maConfig = (MAIndicatorConfigExt) config;
            setColor(maConfig.getColor());
            super.setConfig(config);
        }
    }
}
