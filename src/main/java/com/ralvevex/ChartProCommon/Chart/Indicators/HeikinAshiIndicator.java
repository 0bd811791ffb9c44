/*
 * Converts each price bar into a Heikin-Ashi candle on one candlestick curve. Every candle after
 * the first takes its open from the previous candle stored in curve 0, so point i depends on point
 * i-1 already holding its candle. A change to one bar therefore affects every later candle.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import app.chart.SeriesType;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.NoParameterIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HeikinAshiIndicator extends IndicatorBase {
    public HeikinAshiIndicator() {
        setConfig(new NoParameterIndicatorConfig("HA",
                "Heikin-Ashi",
                getClass().getName()));
        setCalculationDirection(false);
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> curves, List<PriceBar> prices, int i, int curveIndex) {
        double haOpen = prices.get(i).open;
        double haHigh = prices.get(i).high;
        double haLow = prices.get(i).low;
        // The close is the mean of the bar's four prices, e.g. (12 + 14 + 11 + 13) / 4 = 12.5.
        double haClose = (prices.get(i).open + prices.get(i).high + prices.get(i).low + prices.get(i).close) / 4D;
        PriceBar pb;
        // Bar 0 has no previous candle, so it keeps the raw open, high and low.
        if (i > 0) {
            double prevOpen = curves.get(0).points.get(i - 1).open;
            double prevClose = curves.get(0).points.get(i - 1).close;
            // E.g. a previous candle with open 10 and close 12 gives 11.
            haOpen = (prevOpen + prevClose) / 2;
            // High and low are widened to cover the new open and close; with raw high 14 and low
            // 11, the example above keeps 14 and 11.
            haHigh = Math.max(prices.get(i).high, Math.max(haOpen, haClose));
            haLow = Math.min(prices.get(i).low, Math.min(haOpen, haClose));
            pb = new PriceBar(
                    haOpen,
                    haHigh,
                    haLow,
                    haClose,
                    0,
                    prices.get(i).time);
        } else
            pb = new PriceBar(
                    haOpen,
                    haHigh,
                    haLow,
                    haClose,
                    0,
                    prices.get(i).time);
        return pb;
    }

    @Override
    protected SeriesType getCurveType(int iCurve) {
        return SeriesType.Candlestick;
    }

    @Override
    protected int getFetchLength(int positionInFullArray) {
        // Returns the position unchanged; only the previous candle is read.
        return positionInFullArray;
    }

    @Override
    protected int getForwardDirectionMinValue(int positionInFullArray) {
        return 0;
    }

    @Override
    protected void initializeCurveNames() {
        setCurveNames(new ArrayList<String>(Arrays.asList(getConfig().getRootName())));
    }

    @Override
    protected boolean isArrayCompleted(int positionInFullArray, int count) {
        return positionInFullArray >= count;
    }
}
