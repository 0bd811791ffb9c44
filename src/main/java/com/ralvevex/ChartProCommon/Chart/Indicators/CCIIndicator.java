/*
 * Computes the Commodity Channel Index through five chained curves. Curve 0 holds the typical
 * price, curve 1 its N-bar average, curve 2 the absolute gap between them, and curve 3 the mean
 * deviation of the last N typical prices from the current average. Curve 4 is the CCI, and each
 * curve reads the ones before it at the same or earlier positions. The fetch length covers the
 * 2N-2 warm-up bars needed before the first CCI value. Only the CCI curve is visible, drawn with
 * upper and lower margin lines.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.CCIIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.OscIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

import app.chart.IndexedValue;
import app.chart.SeriesSpec;

/**
 * Класс технического индикатора CCI
 */
public class CCIIndicator extends IndicatorBase {

    //region Конструктор
    public CCIIndicator() {
        super();
        // Called before the config is set.
        setCalculationDirection(false);
        // The curve count must be set before setConfig, because setConfig sizes its colour and
        // fraction lists from getCurveCount().
        setCurveCount(5);
        // Defaults are a 14-bar period, margins of +100 and -100, and red for the CCI curve.
        setConfig(new CCIIndicatorConfig(
                "CCI",
                "Commodity channel index",
                14,
                100D,
                -100D,
                Color.RED,
                getClass().getName()));
    }

    //endregion

    //region Переопределённые методы

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> enclosingDatasets, List<PriceBar> ddm, int componentPos, int elementPos) {
        OscIndicatorConfig cfg = (CCIIndicatorConfig) getConfig();
        PriceBar ret = null;
        double val;

        // Each case returns null until enough bars exist, which leaves that position empty.
        switch (elementPos) {
            // Typical price is (high+low+close)/3. Example: high 12, low 9, close 12 gives 11.
            case 0: {
                //TP
                val = (ddm.get(componentPos).high + ddm.get(componentPos).low + ddm.get(componentPos).close)/3D;
                ret = new PriceBar(val, val, val, val, 0D, ddm.get(componentPos).time);
                break;
            }
            case 1: {
                //SMA of TP
                if (componentPos >= cfg.getN()-1) {
                    // This averages curve 0 (typical price) over N bars ending at componentPos, so
                    // the first N-1 positions have no average.
                    val = SMAIndicator.calculateSMA(componentPos, enclosingDatasets.get(0).points, cfg.getN());
                    ret = new PriceBar(val, val, val, val, 0D, ddm.get(componentPos).time);
                }
                break;
            }
            case 2: {
                //Deviation of TP from its SMA
                if (componentPos >= cfg.getN()-1) {
                    // This is the absolute distance between the average (dataset 1) and the
                    // typical price (dataset 0) at the same bar.
                    val = Math.abs(((PriceBar) enclosingDatasets.get(1).points.get(componentPos)).close - ((PriceBar) enclosingDatasets.get(0).points.get(componentPos)).close);
                    ret = new PriceBar(val, val, val, val, 0D, ddm.get(componentPos).time);
                }
                break;
            }
            // Mean deviation compares every typical price in the window with the current average,
            // not with the average at each bar.
            case 3: {
                //Mean deviation of the last N TP from the current SMA
                if (componentPos >= cfg.getN()*2-2) {
                    val = 0D;
                    // The window runs from componentPos-N+1 to componentPos. Example with N = 3:
                    // typical prices 10, 11, 12 and average 11 give deviations 1, 0, 1, so the
                    // mean is 2/3.
                    for (int j = componentPos - cfg.getN() + 1; j <= componentPos; j++)
                        val += Math.abs(enclosingDatasets.get(0).points.get(j).close - enclosingDatasets.get(1).points.get(componentPos).close);
                    val /= cfg.getN();
                    ret = new PriceBar(val, val, val, val, 0D, ddm.get(componentPos).time);
                }
                break;
            }
            case 4: {
                //CCI
                if (componentPos >= cfg.getN()*2-2) {
                    // CCI = (TP - SMA) / (0.015 * mean deviation). Example: TP 110, SMA 100, mean
                    // deviation 5 gives 10/0.075 ≈ 133.3. A zero mean deviation gives 0.
                    double md = ((PriceBar) enclosingDatasets.get(3).points.get(componentPos)).close;
                    val = md != 0D ? (((PriceBar) enclosingDatasets.get(0).points.get(componentPos)).close - ((PriceBar) enclosingDatasets.get(1).points.get(componentPos)).close)/(md*0.015D) : 0D;
                    ret = new PriceBar(val, val, val, val, 0D, ddm.get(componentPos).time);
                }
                break;
            }
        }
        return ret;
    }

    @Override
    protected int getFetchLength(int displaySize) {
        // Fetching 2N-2 extra bars makes the first displayed bar the first one that has a CCI
        // value. With N = 14 the count is displaySize + 26.
        return displaySize + ((CCIIndicatorConfig) getConfig()).getN()*2-2;
    }

    @Override
    protected int getForwardDirectionMinValue(int totalCurves) {
        return 0;
    }

    @Override
    public ArrayList<IndexedValue> getStaticLines() {
        ArrayList<IndexedValue> ret = new ArrayList<>();

        OscIndicatorConfig ocfg = (CCIIndicatorConfig) getConfig();

        // The margin lines come from the config, +100 and -100 by default.
        ret.add(new IndexedValue(Color.YELLOW, ocfg.getHighMargin()));
        ret.add(new IndexedValue(Color.YELLOW, ocfg.getLowMargin()));

        return ret;
    }

    @Override
    protected void initializeCurveNames() {
        ArrayList<String> cName = new ArrayList<>();
        cName.add("AUX1");
        cName.add("AUX2");
        cName.add("AUX3");
        cName.add("AUX4");
        cName.add(getConfig().getRootName());
        setCurveNames(cName);
    }

    @Override
    protected boolean isArrayCompleted(int index, int size) {
        return index >= size;
    }

    /**
     * Only the last curve, the CCI, is visible. The four helper curves are not drawn.
     */
    @Override
    protected boolean isCurveVisible(int position) {
        return position == getCurveCount()-1;
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        // Any config that is null, of another type, or built for another class is ignored, and in
        // that case super.setConfig is not called either.
        if ((config != null) && (config instanceof CCIIndicatorConfig) && (config.getInstanceClassName().compareTo(this.getClass().getName()) == 0)) {

            ArrayList<Integer> _colors = new ArrayList<>();
            // Every curve except the last is transparent. The last one takes the config colour.
            for (int i=0; i<getCurveCount()-1; i++) {
                _colors.add(Color.TRANSPARENT);
            }
            _colors.add(((CCIIndicatorConfig)config).getColor());
            setColors(_colors);

            ArrayList<Integer> _cf = new ArrayList<>();
            // The fraction list gets -1 for every curve, one entry each.
            for (int i=0; i<getCurveCount(); i++) {
                _cf.add(-1);
            }
            setCurveFractions(_cf);

            // The base config is set only after the colour and fraction lists have been built.
            super.setConfig(config);
        }
    }

    //endregion
}
