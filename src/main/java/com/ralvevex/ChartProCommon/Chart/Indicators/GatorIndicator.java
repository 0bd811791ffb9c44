/*
 * Extends the alligator calculation with two histogram curves. The inherited overload fills curves
 * 0 to 6 from the configured periods and shifts, and curves 7 and 8 are then derived from curves
 * 4, 5 and 6 at the same bar. Curve 7 holds the absolute gap between curves 4 and 5, and curve 8
 * the negated gap between curves 5 and 6, so one plots above zero and the other below. Only these
 * two curves are visible and named, and each bar is colored by whether its value rose from the
 * previous one.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import app.chart.SeriesType;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.GatorIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

public class GatorIndicator extends AlligatorIndicator {
    public GatorIndicator() {
        super();
        setCurveCount(9);
        setCalculationDirection(false);
        setConfig(new GatorIndicatorConfig("Alligator",
                "Alligator",
                13,
                8,
                8,
                5,
                5,
                3,
                -16711936,
                -65536,
                getClass().getName()));
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> curves, List<PriceBar> prices, int i, int iCurve) {
        GatorIndicatorConfig gatorConfig = (GatorIndicatorConfig) getConfig();
        // Runs for every curve; its result is kept for curves 0 to 6 and replaced below for curves
        // 7 and 8.
        PriceBar pb = calculateIndicatorElement(curves, prices, i, iCurve,
                gatorConfig.getJawPeriod(),
                gatorConfig.getTeethPeriod(),
                gatorConfig.getLipsPeriod(),
                gatorConfig.getJawShift(),
                gatorConfig.getTeethShift(),
                gatorConfig.getLipsShift());
        switch (iCurve) {
            case 7:
                // Reads curves 4 and 5 at bar i, so both must already hold their point for this
                // bar. E.g. closes 1.25 and 1.20 give 0.05.
                if (!curves.get(4).points.get(i).empty && !curves.get(5).points.get(i).empty) {
                    double close = Math.abs(curves.get(4).points.get(i).close - curves.get(5).points.get(i).close);
                    pb = new PriceBar(
                            close,
                            close,
                            close,
                            close,
                            0,
                            prices.get(i).time);
                } else
                    pb = null;
                break;

            case 8:
                if (!curves.get(5).points.get(i).empty && !curves.get(6).points.get(i).empty) {
                    // Negated so it draws below zero: closes 1.20 and 1.27 give -0.07.
                    double close = -Math.abs(curves.get(5).points.get(i).close - curves.get(6).points.get(i).close);
                    pb = new PriceBar(
                            close,
                            close,
                            close,
                            close,
                            0,
                            prices.get(i).time);
                } else
                    pb = null;
                break;
        }
        return pb;
    }

    @Override
    public Integer getColorOverride(int i, List<PriceBar> prices, int curveIndex) {
        GatorIndicatorConfig c = (GatorIndicatorConfig) getConfig();
        Integer color = null;
        // A value above the previous point gets the up color; an equal or lower one gets the down
        // color. Bar 0 or an empty previous point falls back to the up color.
        if (i > 0) {
            if (!prices.get(i - 1).empty)
                if (prices.get(i).close > prices.get(i - 1).close)
                    color = c.getUpColor();
                else
                    color = c.getDownColor();
        }
        if (color == null)
            color = c.getUpColor();
        return color;
    }

    @Override
    protected SeriesType getCurveType(int iCurve) {
        // Curve 0 is a line and curves 1 to 8 are bars, though only 7 and 8 are shown.
        return iCurve > 0 ? SeriesType.Bar : SeriesType.Line;
    }

    @Override
    protected int getMaxPeriod() {
        GatorIndicatorConfig c = (GatorIndicatorConfig) getConfig();
        // Largest of the three periods; the shifts are not included.
        return Math.max(Math.max(c.getJawPeriod(), c.getTeethPeriod()), c.getLipsPeriod());
    }

    @Override
    protected void initializeCurveNames() {
        ArrayList<String> curveNames = new ArrayList<>();
        // Null names for the seven hidden curves keep the list aligned with the nine curve
        // indexes.
        curveNames.add(null);
        curveNames.add(null);
        curveNames.add(null);
        curveNames.add(null);
        curveNames.add(null);
        curveNames.add(null);
        curveNames.add(null);
        curveNames.add("GO-UP");
        curveNames.add("GO-DOWN");
        setCurveNames(curveNames);
    }

    @Override
    protected boolean isCurveVisible(int iCurve) {
        return iCurve > 6;
    }

    @Override
    public void setConfig(IndicatorConfig indicatorConfig) {
        if (indicatorConfig != null &&
                indicatorConfig instanceof GatorIndicatorConfig &&
                indicatorConfig.getInstanceClassName().compareTo(getClass().getName()) == 0) {
            // Colors follow the same index order; both histograms start from the up color, and
            // getColorOverride then picks the color per bar.
            GatorIndicatorConfig c = (GatorIndicatorConfig) indicatorConfig;
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(0);
            colors.add(0);
            colors.add(0);
            colors.add(0);
            colors.add(0);
            colors.add(0);
            colors.add(0);
            colors.add(c.getUpColor());
            colors.add(c.getUpColor());
            setColors(colors);
            // Stored through setBaseConfig rather than through super.setConfig.
            setBaseConfig(indicatorConfig);
        }
    }
}
