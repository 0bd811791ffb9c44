/*
 * Computes the Ichimoku lines from high/low midpoints over three periods. Curves 0 and 1 are
 * midpoints over the Tenkan-sen and Kijun-sen periods. Curves 2 and 3 are Span A and Span B, moved
 * forward by the Kijun-sen period minus one bars, and curve 4 is the close moved back by the same
 * amount. Curve 5 is a range built from the two spans. Curves 2 and 5 read points of curves 0 to
 * 3, and every tick triggers a full recalculation.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import app.chart.SeriesType;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IchimokuIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

public class IchimokuIndicator extends IndicatorBase {
    public IchimokuIndicator() {
        setCurveCount(6);
        setConfig(new IchimokuIndicatorConfig("Ichimoku",
                "Ichimoku",
                9,
                26,
                52,
                -16776961,
                -256,
                -16711936,
                -65536,
                -65281,
                getClass().getName()));
    }

    /**
     * Midpoint of the highest high and the lowest low over averagingPeriod bars ending at i. E.g.
     * with period 3 at i = 5, highs 10, 12, 11 and lows 8, 9, 7 give (12 + 7) / 2 = 9.5. Returns 0
     * when the window would start before bar 0.
     */
    public static double calculateHiLoAvg(int i, List<PriceBar> prices, int averagingPeriod) {
        if (i - averagingPeriod + 1 < 0)
            return 0;
        int from = averagingPeriod - 1;
        double high = Double.NEGATIVE_INFINITY;
        double low = Double.POSITIVE_INFINITY;
        for (int k = i; k >= i - from; k--) {
            // A NaN price counts as 0 rather than being skipped.
            double h = !Double.isNaN(prices.get(k).high) ? prices.get(k).high : 0, l = !Double.isNaN(prices.get(k).low) ? prices.get(k).low : 0;
            high = Math.max(h, high);
            low = Math.min(l, low);
        }
        if (high >= Double.POSITIVE_INFINITY || low <= Double.NEGATIVE_INFINITY)
            return 0;
        return (high + low) / 2;
    }

    @Override
    protected boolean canCalculateDataForBarElement(PriceBar bar) {
        // Accepts every bar, so the per-curve checks below decide which points exist.
        return true;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> curves, List<PriceBar> prices, int i, int iCurve) {
        PriceBar pb = null;
        IchimokuIndicatorConfig c = (IchimokuIndicatorConfig) getConfig();
        switch (iCurve) {
            case 0:
                // Needs i >= period, one bar more than calculateHiLoAvg requires; with period 9
                // the first point is bar 9. An empty price bar gets no point.
                if (!prices.get(i).empty && i - c.getTenkanSenPeriod() + 1 > 0) {
                    double hlAvg = calculateHiLoAvg(i, prices, c.getTenkanSenPeriod());
                    pb = new PriceBar(
                            hlAvg,
                            hlAvg,
                            hlAvg,
                            hlAvg,
                            0,
                            prices.get(i).time);
                }
                break;
            case 1:
                if (!prices.get(i).empty && i - c.getKijunSenPeriod() + 1 > 0) {
                    double hlAvg = calculateHiLoAvg(i, prices, c.getKijunSenPeriod());
                    pb = new PriceBar(
                            hlAvg,
                            hlAvg,
                            hlAvg,
                            hlAvg,
                            0,
                            prices.get(i).time);
                }
                break;
            case 2:
                // The value is taken from Kijun-sen minus one bars earlier. With periods 9, 26 and
                // 52 the guard first holds at bar 51, whose source index 26 is the first Kijun-sen
                // point.
                if (i - Math.max(c.getTenkanSenPeriod(), c.getKijunSenPeriod()) - c.getKijunSenPeriod() + 2 > 0) {
                    double v = curves.get(0).points.get(i - c.getKijunSenPeriod() + 1).close;
                    double v1 = curves.get(1).points.get(i - c.getKijunSenPeriod() + 1).close;
                    double close = (v + v1) / 2;
                    pb = new PriceBar(
                            close,
                            close,
                            close,
                            close,
                            0,
                            prices.get(i).time);
                }
                break;
            case 3:
                if (i - c.getSenkouSpanBPeriod() - c.getKijunSenPeriod() + 2 > 0) {
                    // The window ends Kijun-sen minus one bars back. With periods 26 and 52 the
                    // guard first holds at bar 77, whose window covers bars 1 to 52.
                    double hlAvg = calculateHiLoAvg(i - c.getKijunSenPeriod() + 1, prices, c.getSenkouSpanBPeriod());
                    pb = new PriceBar(
                            hlAvg,
                            hlAvg,
                            hlAvg,
                            hlAvg,
                            0,
                            prices.get(i).time);
                }
                break;
            case 4:
                // Takes the close Kijun-sen minus one bars ahead and places it at i, so the last
                // Kijun-sen minus one points stay empty. With period 26, bar 10 shows bar 35's
                // close.
                if (i + c.getKijunSenPeriod() - 1 < prices.size() && !prices.get(i + c.getKijunSenPeriod() - 1).empty) {
                    double close = prices.get(i + c.getKijunSenPeriod() - 1).close;
                    pb = new PriceBar(
                            close,
                            close,
                            close,
                            close,
                            0,
                            prices.get(i).time);
                }
                break;
            case 5:
                // Span A goes into the high field and Span B into the open, low and close fields.
                // With periods 9, 26 and 52 the guard holds from bar 26.
                if (i - Math.min(Math.max(c.getTenkanSenPeriod(), c.getKijunSenPeriod()), c.getSenkouSpanBPeriod()) + 1 > 0) {
                    double close1 = curves.get(2).points.get(i).close;
                    double close2 = curves.get(3).points.get(i).close;
                    pb = new PriceBar(
                            close2,
                            close1,
                            close2,
                            close2,
                            0,
                            prices.get(i).time);
                }
                break;
        }
        return pb;
    }

    @Override
    protected SeriesType getCurveType(int iCurve) {
        // Curves 0 to 4 are lines and curve 5 is the range.
        return iCurve < 5 ? SeriesType.Line : SeriesType.HiLowRange;
    }

    @Override
    protected int getFetchLength(int positionInFullArray) {
        IchimokuIndicatorConfig c = (IchimokuIndicatorConfig) getConfig();
        // Adds the longest period minus one, e.g. position + 51 when the longest period is 52.
        return positionInFullArray + Math.max(c.getTenkanSenPeriod(),
                Math.max(c.getKijunSenPeriod(), c.getSenkouSpanBPeriod())) - 1;
    }

    @Override
    protected int getForwardDirectionMinValue(int positionInFullArray) {
        return 0;
    }

    @Override
    protected void initializeCurveNames() {
        ArrayList<String> curveNames = new ArrayList<>();
        curveNames.add("Tenkan-sen");
        curveNames.add("Kijun-sen");
        curveNames.add("Span A");
        curveNames.add("Span B");
        curveNames.add("Chikou Span");
        curveNames.add(null);
        setCurveNames(curveNames);
    }

    @Override
    protected boolean isArrayCompleted(int positionInFullArray, int count) {
        IchimokuIndicatorConfig c = (IchimokuIndicatorConfig) getConfig();
        // With a longest period of 52, this is true for positions below 51.
        return positionInFullArray - Math.max(c.getTenkanSenPeriod(),
                Math.max(c.getKijunSenPeriod(), c.getSenkouSpanBPeriod())) + 1 < 0;
    }

    @Override
    public void setConfig(IndicatorConfig indicatorConfig) {
        if (indicatorConfig != null &&
                indicatorConfig instanceof IchimokuIndicatorConfig &&
                indicatorConfig.getInstanceClassName().compareTo(getClass().getName()) == 0) {
            IchimokuIndicatorConfig c = (IchimokuIndicatorConfig) indicatorConfig;
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(c.getTenkanSenColor());
            colors.add(c.getKijunSenColor());
            colors.add(c.getSenkouSpanAColor());
            colors.add(c.getSenkouSpanBColor());
            // Index 5 gets 0, since the config supplies no color for the range curve.
            colors.add(c.getChikouSpanColor());
            colors.add(0);
            setColors(colors);
            super.setConfig(indicatorConfig);
        }
    }

    @Override
    public void tickReceived(boolean isNewCandle) {
        // isNewCandle is ignored; every tick rebuilds all curves, which keeps curve 4, whose
        // points read later bars, up to date.
        calculateData(true);
    }
}
