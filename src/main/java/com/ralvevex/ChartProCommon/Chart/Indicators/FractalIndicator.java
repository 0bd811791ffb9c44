/*
 * Marks five-bar fractal patterns on a single arrow series. For each bar index i, the bar two
 * positions earlier is tested as the extreme of the window i-4..i. A hit is written straight into
 * that earlier point of curve 0 instead of being returned, using the source bar's prices and an
 * "Up" or "Down" tag. getColorOverride later reads that tag to pick the up or down color. A config
 * is accepted only when it is a FractalIndicatorConfig naming this class.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import app.chart.SeriesType;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.FractalIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FractalIndicator extends IndicatorBase {
    /**
     * Window of 5 bars; (5 - 1) / 2 = 2 is the offset from the window's last bar back to its
     * middle.
     */
    private static final int FRACTAL_PATTERN_COUNT = 5;
    private static final String UP_FRACTAL = "Up";
    private static final String DOWN_FRACTAL = "Down";

    public FractalIndicator() {
        setCurveCount(1);
        setCalculationDirection(false);
        setConfig(new FractalIndicatorConfig("Fractal", "Fractal", -16711936, -65536, getClass().getName()));
    }

    /**
     * True when the middle bar's low is strictly below the lows of the two bars on each side; ties
     * fail. With i = 6, bar 4's low is compared with bars 2, 3, 5 and 6. Indexes below 4 return
     * false because the window would start before bar 0.
     */
    public static boolean hasDownFractal(List<PriceBar> prices, int i) {
        if (i < 4)
            return false;
        double middleTip = prices.get(i - (FRACTAL_PATTERN_COUNT - 1) / 2).low;
        return prices.get(i - FRACTAL_PATTERN_COUNT + 1).low > middleTip &&
                prices.get(i - FRACTAL_PATTERN_COUNT + 2).low > middleTip &&
                prices.get(i - 1).low > middleTip &&
                prices.get(i).low > middleTip;
    }

    /**
     * Mirror of hasDownFractal on highs: the middle bar's high must be strictly above the other
     * four highs.
     */
    public static boolean hasUpFractal(List<PriceBar> prices, int i) {
        if (i < 4)
            return false;
        double middleTip = prices.get(i - (FRACTAL_PATTERN_COUNT - 1) / 2).high;
        return prices.get(i - FRACTAL_PATTERN_COUNT + 1).high < middleTip &&
                prices.get(i - FRACTAL_PATTERN_COUNT + 2).high < middleTip &&
                prices.get(i - 1).high < middleTip &&
                prices.get(i).high < middleTip;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> curves, List<PriceBar> prices, int i, int iCurve) {
        int fractalType;
        // Up is tested first, so a middle bar that is both the highest high and the lowest low is
        // tagged Up only.
        if (hasUpFractal(prices, i)) {
            fractalType = 1;
        } else if (hasDownFractal(prices, i)) {
            fractalType = -1;
        } else {
            fractalType = 0;
        }
        if (fractalType != 0) {
            PriceBar pb1 = prices.get(i - (FRACTAL_PATTERN_COUNT - 1) / 2);
            // Mutates the existing curve point two bars back, so curve 0 must already hold a point
            // at that index; the null return leaves point i itself untouched.
            PriceBar pb2 = curves.get(0).points.get(i - (FRACTAL_PATTERN_COUNT - 1) / 2);
            pb2.tag = fractalType > 0 ? UP_FRACTAL : DOWN_FRACTAL;
            pb2.empty = false;
            pb2.open = pb1.open;
            pb2.high = pb1.high;
            pb2.low = pb1.low;
            pb2.close = pb1.close;
            pb2.volume = pb1.volume;
        }
        return null;
    }

    @Override
    public Integer getColorOverride(int i, List<PriceBar> prices, int curveIndex) {
        FractalIndicatorConfig c = (FractalIndicatorConfig) getConfig();
        // An untagged point yields null, meaning no override; any tag other than "Up" gets the
        // down color.
        return prices.get(i).tag != null ? (prices.get(i).tag.compareTo(UP_FRACTAL) == 0 ? c.getUpColor() : c.getDownColor()) : null;
    }

    @Override
    protected SeriesType getCurveType(int iCurve) {
        return SeriesType.Arrow;
    }

    @Override
    protected int getFetchLength(int positionInFullArray) {
        // Widens the requested range by four bars, e.g. position 10 becomes 14.
        return positionInFullArray + FRACTAL_PATTERN_COUNT - 1;
    }

    @Override
    protected int getForwardDirectionMinValue(int positionInFullArray) {
        return 0;
    }

    @Override
    public int getMinBarsToInvalidateForUpdate() {
        return FRACTAL_PATTERN_COUNT - 2;
    }

    @Override
    protected void initializeCurveNames() {
        // The cast lets a null config through, which the following check catches.
        IndicatorConfig c = (FractalIndicatorConfig) getConfig();
        if (c == null)
            return;
        setCurveNames(new ArrayList<String>(Arrays.asList(c.getRootName())));
    }

    @Override
    protected boolean isArrayCompleted(int positionInFullArray, int count) {
        return positionInFullArray >= count;
    }

    @Override
    public void setConfig(IndicatorConfig indicatorConfig) {
        // Any other config is ignored silently, leaving the previous one in place.
        if (indicatorConfig != null &&
                indicatorConfig instanceof FractalIndicatorConfig &&
                indicatorConfig.getInstanceClassName().compareTo(getClass().getName()) == 0)
            super.setConfig(indicatorConfig);
    }
}
