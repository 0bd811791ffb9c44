/*
 * Computes Bollinger %B: where the close sits between the lower and upper Bollinger bands. The
 * parent class produces the moving average and the two bands as hidden curves 0–2, and this class
 * adds curve 3 from those values. Curve 3 is the only visible curve and has its own colour and a
 * reference line at 1.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.BBIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.BBPercIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.chart.IndexedValue;
import app.chart.SeriesSpec;

/**
 * Класс технического индикатора %B Боллинджера
 */
public class BollingerBandsPercIndicator extends BollingerBandsIndicator {

    //region Конструктор
    public BollingerBandsPercIndicator() {
        super();
        // Four curves are set before setConfig, so the four-entry colour and fraction lists built
        // there match the curve count.
        setCurveCount(4);
        // The defaults are a 20-bar period and a 2.0 width factor. The config's instance class
        // name is this class, so the setConfig override below accepts it.
        setConfig(new BBPercIndicatorConfig(
                "%B",
                "Bollinger bands %B",
                20,
                2D,
                Color.LTGRAY,
                getClass().getName()));
    }

    //endregion

    //region Переопределённые методы

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> enclosingDatasets, List<PriceBar> ddm, int componentPos, int elementPos) {
        // The stored config is cast to the %B config type. The value is only used through the
        // Bollinger config's getN.
        BBIndicatorConfig cfg = (BBPercIndicatorConfig) getConfig();
        PriceBar ret = null;

        // Elements 0–2 and any unknown element go to the parent unchanged. Only element 3 is
        // computed here, and it stays null when it can't be produced.
        switch (elementPos) {
            case 0: {
                //Простое скользящее среднее
                ret = super.calculateIndicatorElement(enclosingDatasets, ddm, componentPos, elementPos);
                break;
            }
            case 1: {
                //Верхняя граница Боллинджера
                ret = super.calculateIndicatorElement(enclosingDatasets, ddm, componentPos, elementPos);
                break;
            }
            case 2: {
                //Нижняя граница Боллинджера
                ret = super.calculateIndicatorElement(enclosingDatasets, ddm, componentPos, elementPos);
                break;
            }
            // %B is computed only from position 2N-2 onward. With N = 20 that is position 38.
            case 3: {
                //%B Боллинджера
                if (componentPos - cfg.getN()*2 + 2 >= 0) {
                    // This reads the upper (dataset 1) and lower (dataset 2) band values at the
                    // same position, so those curves must already be filled for this bar.
                    double bbh = ((PriceBar) enclosingDatasets.get(1).points.get(componentPos)).close;
                    double bbl = ((PriceBar) enclosingDatasets.get(2).points.get(componentPos)).close;
                    double difbb = bbh - bbl;
                    double val = Double.NaN;
                    // If the bands coincide the width is zero, val stays NaN and no bar is
                    // returned. Example: close 105, lower 100, upper 110 gives (105-100)/10 = 0.5.
                    if (Math.abs(difbb) > 0) {
                        val = (ddm.get(componentPos).close - bbl) / difbb;
                    }
                    // Closes outside the bands give values below 0 or above 1, and these are kept
                    // as they are.
                    if (!Double.isNaN(val)) {
                        ret = new PriceBar(val, val, val, val, 0D, ddm.get(componentPos).time);
                    }
                }
                break;
            }
            default: {
                ret = super.calculateIndicatorElement(enclosingDatasets, ddm, componentPos, elementPos);
                break;
            }
        }
        return ret;
    }

    /**
     * Only the line at 1, the upper-band level on the %B scale, is drawn. Returning a fresh list
     * lets the caller change it freely.
     */
    @Override
    public ArrayList<IndexedValue> getStaticLines() {
        return new ArrayList<>(Arrays.asList(new IndexedValue[]{new IndexedValue(Color.BLUE, 1D)}));
    }

    @Override
    protected void initializeCurveNames() {
        ArrayList<String> cName = new ArrayList<>();
        cName.add("SMA");
        cName.add("BBH");
        cName.add("BBL");
        cName.add("%B");
        setCurveNames(cName);
    }

    /**
     * Positions 0–2 (average and bands) are hidden, so only the %B curve at position 3 is drawn.
     */
    @Override
    protected boolean isCurveVisible(int position) {
        return position > 2;
    }

    /**
     * super.setConfig runs first, so the colours and fractions set below are the last ones this
     * method applies.
     */
    @Override
    public void setConfig(IndicatorConfig config) {
        super.setConfig(config);
        // The lists are rebuilt only for a %B config whose instance class name matches this class.
        // Any other config still reaches super.setConfig.
        if ((config != null) && (config instanceof BBPercIndicatorConfig) && (config.getInstanceClassName().compareTo(this.getClass().getName()) == 0)) {
            BBIndicatorConfig cfg = (BBPercIndicatorConfig) config;

            // The three helper curves are transparent, and %B takes the config's middle colour.
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(Color.TRANSPARENT);
            colors.add(Color.TRANSPARENT);
            colors.add(Color.TRANSPARENT);
            colors.add(cfg.getMidColor());
            setColors(colors);

            // Fractions are 0 for the helpers and 2 for %B, one per curve in curve order.
            setCurveFractions(new ArrayList<>(Arrays.asList(new Integer[] {0, 0, 0, 2})));
        }
    }

    //endregion
}
