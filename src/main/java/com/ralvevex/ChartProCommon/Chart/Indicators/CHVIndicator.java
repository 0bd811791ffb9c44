/*
 * Computes Chaikin volatility: the percentage change, over N bars, of an exponential average of
 * each bar's high-low range. Curve 0 holds the range, curve 1 its average over emaPeriod bars, and
 * curve 2 the visible volatility value. The average starts from a simple average and then
 * continues as an EMA from its own previous value. This is why the fetch length adds emaPeriod+N-1
 * warm-up bars.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.CHVIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

import app.chart.SeriesSpec;

/**
 * Класс технического индикатора Chaikin Volatility
 */
public class CHVIndicator extends IndicatorBase {

    //region Закрытые данные
    private double _emaP;
    //endregion

    //region Конструктор
    public CHVIndicator() {
        super();
        setCalculationDirection(false);
        // Three curves: the range, its average, and the volatility.
        setCurveCount(3);

        // The defaults are a 10-bar average period and a 10-bar change span, with red for the
        // visible curve.
        setConfig(new CHVIndicatorConfig(
                "CHV",
                "Chaikin volatility",
                10,
                10,
                Color.RED,
                getClass().getName()));
    }

    //endregion

    //region Защищённые методы

    protected double getEmaP() {
        return _emaP;
    }

    //endregion

    //region Переопределённые методы

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> enclosingDatasets, List<PriceBar> ddm, int componentPos, int elementPos) {
        // The stored config is cast to the Chaikin volatility config type, which supplies
        // emaPeriod and N for the cases below.
        CHVIndicatorConfig cfg = (CHVIndicatorConfig) getConfig();
        PriceBar ret = null;

        switch (elementPos) {
            // The range is high minus low for each bar, with no warm-up.
            case 0: {
                //High - Low
                double val = ddm.get(componentPos).high - ddm.get(componentPos).low;
                ret = new PriceBar(val, val, val, val, 0D, ddm.get(componentPos).time);
                break;
            }
            case 1: {
                //EMA
                if (componentPos >= cfg.getEmaPeriod()-1) {
                    // The first average, at emaPeriod-1, is a simple average of the ranges. Every
                    // later one applies the EMA step to the previous average in dataset 1, so the
                    // curve depends on that point already being filled.
                    double val = componentPos == cfg.getEmaPeriod()-1 ?
                            SMAIndicator.calculateSMA(
                                    componentPos,
                                    enclosingDatasets.get(0).points,
                                    cfg.getEmaPeriod()) :
                            EMAIndicator.calculateEMA(
                                    componentPos,
                                    enclosingDatasets.get(0).points,
                                    _emaP,
                                    ((PriceBar) enclosingDatasets.get(1).points.get(componentPos-1)).close);
                    ret = new PriceBar(val, val, val, val, 0D, ddm.get(componentPos).time);
                }
                break;
            }
            case 2: {
                //CHV
                if (componentPos >= cfg.getEmaPeriod()+cfg.getN()-1) {
                    // This is the percent change from the average N bars back. Example: 2.2 now
                    // and 2.0 ten bars back gives (0.2)*100/2.0 = 10. The first value appears at
                    // emaPeriod+N-1, the first position where the earlier average exists.
                    double val = (
                            ((PriceBar) enclosingDatasets.get(1).points.get(componentPos)).close -
                                    ((PriceBar) enclosingDatasets.get(1).points.get(componentPos -
                                            cfg.getN())).close) * 100 /
                            ((PriceBar) enclosingDatasets.get(1).points.get(componentPos -
                                    cfg.getN())).close;
                    ret = new PriceBar(val, val, val, val, 0D, ddm.get(componentPos).time);
                }
                break;
            }
        }
        return ret;
    }

    @Override
    protected int getFetchLength(int displaySize) {
        CHVIndicatorConfig cfg = (CHVIndicatorConfig) getConfig();
        // With the defaults 10 and 10 the fetch length is displaySize + 19.
        return displaySize + cfg.getEmaPeriod()+cfg.getN()-1;
    }

    @Override
    protected int getForwardDirectionMinValue(int totalCurves) {
        return 0;
    }

    @Override
    protected void initializeCurveNames() {
        ArrayList<String> cName = new ArrayList<>();
        cName.add("AUX1");
        cName.add("AUX2");
        cName.add(getConfig().getRootName());
        setCurveNames(cName);
    }

    @Override
    protected boolean isArrayCompleted(int index, int size) {
        return index >= size;
    }

    @Override
    protected boolean isCurveVisible(int position) {
        // Only the last curve, the volatility, is drawn.
        return position == getCurveCount()-1;
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        // Configs of another type or for another class are ignored, and super.setConfig is not
        // reached for them.
        if ((config != null) && (config instanceof CHVIndicatorConfig) && (config.getInstanceClassName().compareTo(this.getClass().getName()) == 0)) {
            CHVIndicatorConfig cfg = (CHVIndicatorConfig) config;

            ArrayList<Integer> _colors = new ArrayList<>();
            _colors.add(Color.TRANSPARENT);
            _colors.add(Color.TRANSPARENT);
            _colors.add(cfg.getColor());
            setColors(_colors);

            ArrayList<Integer> _cf = new ArrayList<>();
            for (int i=0; i<getCurveCount(); i++) {
                _cf.add(-1);
            }
            setCurveFractions(_cf);

            // The smoothing factor is 2/(emaPeriod+1), 2/11 for the default of 10. It must be
            // updated here because calculateIndicatorElement reads it for every EMA step.
            _emaP = 2D/(cfg.getEmaPeriod() + 1);

            super.setConfig(config);
        }
    }

    //endregion
}
