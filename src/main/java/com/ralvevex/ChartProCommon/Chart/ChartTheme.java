/*
 * Builds four fixed chart themes once in a static block, tracks which one is current, and creates
 * chart series coloured from a theme. Each theme has an id from 0 to 3 and owns a separate
 * ChartColors; applyDefaults overwrites the palettes of the two dark ones. setTheme maps an id to
 * a theme and applyTheme stores it, but a theme other than classic is kept only while FeatureGate
 * reports the trial as enabled; otherwise the current theme falls back to classic. createSeries
 * turns a ChartType into a renderer type using the colours of the instance it is called on.
 */
package com.ralvevex.ChartProCommon.Chart;

import android.graphics.Color;

import com.ralvevex.ChartProCommon.Misc.FeatureGate;

import app.chart.PriceField;
import chart.render.CandleStickType;
import chart.render.LineType;
import chart.render.OhlcType;
import chart.render.SeriesType;

public class ChartTheme {
    private ChartColors colors;
    private int upColor;
    private int fillColor;
    private int downColor;
    private int wickColor;
    private int borderColor;
    private int lineColor;
    private int areaColor;
    private int areaFillColor;
    private int ohlcColor;
    private int ohlcTickColor;
    private static ChartTheme currentTheme;
    public static ChartTheme modernTheme;
    public static ChartTheme classicTheme;
    public static ChartTheme darkTheme;
    public static ChartTheme nightTheme;
    private int themeId;
    /**
     * Argument order differs from field order: borderColor comes before wickColor here.
     */
    private ChartTheme(int theme, ChartColors colors, int upColor, int fillColor, int downColor, int borderColor, int wickColor, int lines, int areaCol, int areaFillCol, int ohlc, int ohlcTickCol) {
        this.themeId = theme;
        this.colors = colors;
        this.upColor = upColor;
        this.fillColor = fillColor;
        this.downColor = downColor;
        this.wickColor = wickColor;
        this.borderColor = borderColor;
        this.lineColor = lines;
        this.areaColor = areaCol;
        this.areaFillColor = areaFillCol;
        this.ohlcColor = ohlc;
        this.ohlcTickColor = ohlcTickCol;
    }
    static {
        int greenColor = Color.rgb(0, 204, 0);
        classicTheme = new ChartTheme(0, new ChartColors(), greenColor, 0, Color.RED, 0, Color.rgb(240, 240, 240), Color.rgb(208, 208, 208), Color.argb(200, 128, 255, 0), Color.argb(200, 2, 36, 2), greenColor, Color.RED);

        modernTheme = new ChartTheme(1, new ChartColors(), 0, greenColor, Color.rgb(240, 240, 240), greenColor, greenColor,
                                            greenColor, Color.argb(200, 128, 255,0), Color.argb(200, 2, 36, 2), greenColor, greenColor);

        darkTheme = new ChartTheme(2, new ChartColors(), 0, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.argb(200, 128, 255, 0), Color.argb(200, 2, 36, 2), Color.BLACK, Color.BLACK);
        // Dark and night share this overlay of black background and grid with white text. It
        // changes only their own ChartColors, because each theme was built with a new instance.
        applyDefaults(darkTheme);

        nightTheme = new ChartTheme(3, new ChartColors(), greenColor, 0, Color.RED, 0, Color.BLACK, Color.rgb(208, 208, 208), Color.argb(200, 128, 255, 0), Color.argb(200, 2, 36, 2), greenColor,Color.RED);
        applyDefaults(nightTheme);

        currentTheme = classicTheme;
    }

    private static void applyDefaults(ChartTheme theme) {
        theme.getColors().axisColor = Color.BLACK;
        theme.getColors().textColor = Color.WHITE;
        theme.getColors().markerColor = Color.rgb(64, 64, 64);
        theme.getColors().gridColor = Color.BLACK;
        theme.getColors().crosshairColor = Color.WHITE;

        theme.getColors().upFillColor = Color.argb(200, 96, 96, 96);
        theme.getColors().downFillColor = Color.argb(200, 48, 48, 48);
        theme.getColors().borderColor = Color.BLACK;
        theme.getColors().labelColor = Color.rgb(192, 192, 192);
        theme.getColors().panelColor = Color.WHITE;
        theme.getColors().backgroundColor = Color.BLACK;
    }

    public static ChartTheme getCurrentTheme() {
        return currentTheme;
    }

    /**
     * Ids outside 0 to 3 fall through to default and leave the current theme unchanged.
     */
    public static void setTheme(int theme) {
        switch (theme) {
            default:
                break;

            case 0:
                applyTheme(classicTheme);
                break;

            case 1:
                applyTheme(modernTheme);
                break;

            case 2:
                applyTheme(darkTheme);
                break;

            case 3:
                applyTheme(nightTheme);
                break;

        }
    }

    /**
     * The theme is stored first and then replaced by classic when its id is not 0 and the trial
     * gate is off. For example, setTheme(2) with the gate off leaves classic current.
     */
    public static void applyTheme(ChartTheme theme) {
        currentTheme = theme;
        if (theme.getThemeId() != 0 && !FeatureGate.getInstance().isTrialEnabled())
            currentTheme = classicTheme;
    }

    /**
     * Line gets a plain line. Area reuses lineColor for the stroke and fills with areaColor and
     * areaFillColor over the Close price. Candlestick and OHLC use the candle and bar colours. Any
     * other ChartType returns null.
     */
    public SeriesType createSeries(ChartType type) {
        SeriesType series = null;
        switch (type) {
            default:
                break;

            case Line:
                series = new LineType(1, lineColor, false, false);
                break;

            case Area:
                series = new LineType(1, lineColor, true, areaColor, areaFillColor, false, PriceField.Close);
                break;

            case Candlestick:
                series = new CandleStickType(upColor, fillColor, downColor, borderColor, wickColor, 0);
                break;

            case OHLC:
                series = new OhlcType(ohlcColor, ohlcTickColor, 0);
                break;
        }
        return series;
    }

    public int getWickColor() {
        return wickColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getDownColor() {
        return downColor;
    }

    public int getUpColor() {
        return upColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public ChartColors getColors() {
        return colors;
    }

    public int getThemeId() {
        return themeId;
    }
}
