/*
 * Computes Chaikin money flow as a single curve. Each bar's money-flow volume over the last N bars
 * is summed and divided by the total volume in that window. The static helper does the whole
 * calculation from raw price bars, and the element calculation just wraps its result in a bar. A
 * zero line is drawn as a reference.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.chart.IndexedValue;
import app.chart.SeriesSpec;

/**
 * Класс технического индикатора Chaikin Money Flow
 */
public class CMFIndicator extends IndicatorBase {

    //region Конструктор
    public CMFIndicator() {
        super();
        // The default period is 21 bars, drawn in red.
        setConfig(new MAIndicatorConfigExt(
                "CMF",
                "Chaikin money flow",
                21,
                Color.RED,
                getClass().getName()));
    }

    //endregion

    //region Статические методы
    public static double calculateCMF(int cursor, List<PriceBar> values, int length) {
        // A window that would reach before the first bar returns 0 instead of a value.
        if (cursor - length + 1 < 0) {
            return 0;
        }

        double ret;
        double VolRes = 0D;
        double VolSum = 0D;

        // The loop walks backward from cursor through cursor-length+1, which covers exactly length
        // bars.
        for (int index = cursor; index > cursor - length; index--) {
            // Each bar adds ((close-low)-(high-close))/(high-low) times its volume. Example: high
            // 10, low 8, close 9.5, volume 100 gives (1.5-0.5)/2*100 = 50.
            VolRes += ((values.get(index).close - values.get(index).low) - (values.get(index).high - values.get(index).close)) * values.get(index).volume/(values.get(index).high - values.get(index).low);
            VolSum += values.get(index).volume;
        }

        // The sum is divided by total volume. In the one-bar example that is 50/100 = 0.5, and the
        // result lies between -1 and 1 when every bar's close falls within its range.
        ret = VolRes/VolSum;

        return ret;
    }

    //endregion

    //region Переопределённые методы

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> enclosingDatasets, List<PriceBar> ddm, int componentPos, int elementPos) {

        // This is cast to the base moving-average config type, which is enough for getN.
        MAIndicatorConfig cfg = (MAIndicatorConfig) getConfig();

        // Positions before N-1 are not calculated; isArrayCompleted stops there and they stay empty.
        double val = calculateCMF(componentPos, ddm, cfg.getN());

        return new PriceBar(val, val, val, val, 0D, ddm.get(componentPos).time);
    }

    @Override
    protected int getFetchLength(int displaySize) {
        // The N-1 extra bars cover the first full window. With N = 21 the fetch length is
        // displaySize + 20.
        return displaySize + ((MAIndicatorConfigExt) getConfig()).getN()-1;
    }

    @Override
    protected int getForwardDirectionMinValue(int totalCurves) {
        return 0;
    }

    @Override
    public ArrayList<IndexedValue> getStaticLines() {
        // Only one static line, at 0, where positive and negative money flow meet.
        return new ArrayList<>(Arrays.asList(new IndexedValue[]{new IndexedValue(Color.YELLOW, 0D)}));
    }

    @Override
    protected void initializeCurveNames() {
        setCurveNames(new ArrayList<>(Arrays.asList(new String[]{getConfig().getRootName()})));
    }

    @Override
    protected boolean isArrayCompleted(int size, int index) {
        // The result depends only on the first argument: it is true while that value is below N-1.
        return size < ((MAIndicatorConfigExt) getConfig()).getN()-1 || index < ((MAIndicatorConfigExt) getConfig()).getN()-1 && false;
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        // A config of another type or for another class changes nothing.
        if ((config != null) && (config instanceof MAIndicatorConfigExt) && (config.getInstanceClassName().compareTo(this.getClass().getName()) == 0)) {
            setColor(((MAIndicatorConfigExt)config).getColor());
            // There is one fraction entry, 4, matching the single curve.
            setCurveFractions(new ArrayList<>(Arrays.asList(new Integer[]{4})));
            super.setConfig(config);
        }
    }

    //endregion
}
