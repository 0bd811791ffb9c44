/*
 * Computes an exponential moving average of closes. It is seeded at index N-1 with the N-bar SMA
 * and then stepped bar by bar from the previous EMA point of the same series. The weight _p =
 * 2/(N+1) is stored in setConfig after the base class has been handed the config. calculateEMA is
 * a stateless step, which FIIndicator also applies to its own series.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class EMAIndicator extends SMAIndicator {
    /**
     * EMA weight 2/(N+1); the default N=10 gives 0.1818.
     */
    private double _p;

    public EMAIndicator() {
        this.setCalculationDirection(false);
        MAIndicatorConfig config = new MAIndicatorConfig("MA", "Moving Average", 10, true, 0, -65536, this.getClass().getName());
        this.setConfig(config);
    }

    /**
     * Blends the current close with the prior EMA. Example: p=0.2, close 110, previous EMA 100
     * gives 22 + 80 = 102.
     */
    public static double calculateEMA(int idx, List<PriceBar> bars, double p, double ptEMA) {
        return (bars.get(idx).close * p) + ((1 - p) * ptEMA);
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> seriesArray, List<PriceBar> barDataArray, int curveIndex, int viewRange) {
        double ema = 0;
        MAIndicatorConfig config = (MAIndicatorConfig) this.getConfig();
        int N = config.getN();

        // The first value is seeded with the SMA
        if (curveIndex == N - 1) {
            // Forward calculation starts at N-1, so this seed is the first point computed.
            double sma = SMAIndicator.calculateSMA(curveIndex, barDataArray, N);
            return new PriceBar(sma, sma, sma, sma, 0, barDataArray.get(curveIndex).time);
        }

        // Every later index reads the point at curveIndex-1, so points must be filled in ascending
        // order.
        PriceBar ptLast = (PriceBar) seriesArray.get(viewRange).points.get(curveIndex - 1);
        ema = calculateEMA(curveIndex, barDataArray, this._p, ptLast.close);
        return new PriceBar(ema, ema, ema, ema, 0, barDataArray.get(curveIndex).time);
    }

    @Override
    protected int getForwardDirectionMinValue(int value) {
        MAIndicatorConfig config = (MAIndicatorConfig) this.getConfig();
        return config.getN() - 1;
    }

    protected double getP() {
        return this._p;
    }

    @Override
    protected boolean isArrayCompleted(int curveIndex, int length) {
        return curveIndex >= length;
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        // The base class receives every config. The check below only decides whether _p is
        // recomputed, so a config made for another class keeps the old weight.
        super.setConfig(config);
        if (
                (config != null) &&
                        (config instanceof MAIndicatorConfig) &&
                        (0 == config.getInstanceClassName().compareTo(getClass().getName()))
        ) {
            this._p = 2 / ((double) (((MAIndicatorConfig) config).getN() + 1));
        }
    }
}
