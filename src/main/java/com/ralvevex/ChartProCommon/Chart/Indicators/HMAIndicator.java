/*
 * Builds a Hull moving average from three chained curves using the LWMAIndicator helper. Curve 0
 * is twice the weighted average over half the period, and curve 1 subtracts the full-period
 * weighted average from it. Curve 2 then smooths curve 1 with a weighted average over the square
 * root of the period, and only curve 2 is shown. halfPeriod and sqrtPeriod are re-derived whenever
 * a config is accepted, and a nonzero offset shifts the finished curves and forces a full
 * recalculation on each tick.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

public class HMAIndicator extends IndicatorBase {
    /**
     * N / 2 by integer division, e.g. 7 for both N = 14 and N = 15.
     */
    private int halfPeriod;
    /**
     * Truncated square root of N, e.g. 3 for N = 14 (3.74).
     */
    private int sqrtPeriod;

    public HMAIndicator() {
        setCurveCount(3);
        setConfig(new MAIndicatorConfig("HMA",
                "Hull moving average",
                14,
                true,
                0,
                -65536,
                getClass().getName()));
    }

    @Override
    protected boolean calculateIndicatorDataCurveByCurve(List<PriceBar> prices) {
        // The offset shift runs only after a successful pass, so it moves complete curves.
        boolean success = super.calculateIndicatorDataCurveByCurve(prices);
        if (success)
            IndicatorShifter.shiftByOffset(this, (MAIndicatorConfig) getConfig());
        return success;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> curves, List<PriceBar> prices, int i, int iCurve) {
        PriceBar pb = null;
        MAIndicatorConfig c = (MAIndicatorConfig) getConfig();

        switch (iCurve) {
            case 0:
                // Written for every bar with no warm-up guard; what the helper returns for too few
                // bars decides these early values.
                double close = 2 * LWMAIndicator.calculateLWMA(i, prices, halfPeriod);
                pb = new PriceBar(
                        close,
                        close,
                        close,
                        close,
                        0,
                        prices.get(i).time);
                break;
            case 1:
                // The first full-period window ends at bar N - 1, which is 13 for N = 14.
                if (i >= c.getN() - 1) {
                    close = LWMAIndicator.calculateLWMA(i, prices, c.getN());
                    // Depends on curve 0 already holding point i.
                    close = curves.get(0).points.get(i).close - close;
                    pb = new PriceBar(
                            close,
                            close,
                            close,
                            close,
                            0,
                            prices.get(i).time);
                }
                break;
            case 2:
                // Curve 1 starts at N - 1, so sqrtPeriod points of it exist from N - 1 +
                // sqrtPeriod - 1; for N = 14 that is bar 15.
                if (i >= c.getN() - 1 + sqrtPeriod - 1) {
                    close = LWMAIndicator.calculateLWMA(i, curves.get(1).points, sqrtPeriod);
                    pb = new PriceBar(
                            close,
                            close,
                            close,
                            close,
                            0,
                            prices.get(i).time);
                }
                break;
        }
        return pb;
    }

    @Override
    protected int getFetchLength(int positionInFullArray) {
        // Adds the combined warm-up of both stages: for N = 14, position + 15.
        return positionInFullArray + ((MAIndicatorConfig) getConfig()).getN() + sqrtPeriod - 2;
    }

    @Override
    protected int getForwardDirectionMinValue(int positionInFullArray) {
        return 0;
    }

    @Override
    protected void initializeCurveNames() {
        ArrayList<String> curveNames = new ArrayList<>();
        curveNames.add("AUX");
        curveNames.add("AUX");
        curveNames.add(getConfig().getRootName());
        setCurveNames(curveNames);
    }

    @Override
    protected boolean isArrayCompleted(int positionInFullArray, int count) {
        // For N = 14 this is position - 9 < 0, true below position 9.
        return positionInFullArray - ((MAIndicatorConfig) getConfig()).getN() + 1 + sqrtPeriod + 1 < 0;
    }

    @Override
    protected boolean isCurveVisible(int iCurve) {
        return iCurve > 1;
    }

    @Override
    public void setConfig(IndicatorConfig indicatorConfig) {
        if (indicatorConfig != null &&
                indicatorConfig instanceof MAIndicatorConfig &&
                indicatorConfig.getInstanceClassName().compareTo(getClass().getName()) == 0) {
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(0);
            colors.add(0);
            MAIndicatorConfig c = (MAIndicatorConfig) indicatorConfig;
            colors.add(c.getColor());
            setColors(colors);
            ArrayList<Integer> curveFractions = new ArrayList<Integer>();
            // One -1 entry per curve; this relies on setCurveCount having run first, as it does in
            // the constructor.
            for(int iCurve=0;iCurve<getCurveCount();iCurve++)
                curveFractions.add(-1);
            setCurveFractions(curveFractions);
            // Derived before super.setConfig, so the new periods are in place by the time the
            // config is stored.
            halfPeriod = c.getN() / 2;
            sqrtPeriod = (int) Math.sqrt(c.getN());
            super.setConfig(indicatorConfig);
        }
    }

    @Override
    public void tickReceived(boolean isNewCandle) {
        // With an offset, the shifted curves are rebuilt in full instead of taking the incremental
        // tick path.
        if(((MAIndicatorConfig) getConfig()).getOffset() != 0)
            calculateData(true);
        else
            super.tickReceived(isNewCandle);
    }
}
