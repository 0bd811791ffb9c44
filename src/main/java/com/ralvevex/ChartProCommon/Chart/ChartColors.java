/*
 * Plain holder of the colours, grid switch and stroke width a chart theme draws with. The
 * constructor fills in a light grey palette, and each ChartTheme is built with its own instance,
 * so ChartTheme can overwrite fields for its dark palettes without changing the others.
 */
package com.ralvevex.ChartProCommon.Chart;

import android.graphics.Color;

public class ChartColors {
    public int textColor;
    public int axisColor;
    public int labelColor;
    public int backgroundColor;
    public int panelColor;
    public int borderColor;
    public int tickColor;
    public int gridColor;
    public int crosshairColor;
    public int markerColor;
    public int upFillColor;
    public int downFillColor;
    public int volumeColor;
    public boolean showGrid;
    public float strokeWidth;

    /**
     * Defaults are black text on light grey panels, translucent grey up and down fills at alpha
     * 150, the grid shown and a stroke width of 0.9.
     */
    public ChartColors() {
        textColor = Color.BLACK;
        axisColor = Color.rgb(208, 208, 208);
        labelColor = Color.rgb(64, 64, 64);
        backgroundColor = Color.rgb(240, 240, 240);
        panelColor = Color.rgb(240, 240, 240);
        borderColor = Color.DKGRAY;
        tickColor = Color.rgb(96, 96, 96);
        gridColor = Color.LTGRAY;
        crosshairColor = Color.LTGRAY;
        markerColor = Color.rgb(96, 96, 96);
        upFillColor = Color.argb(150, 96, 96, 96);
        downFillColor = Color.argb(150, 48, 48, 48);
        volumeColor = Color.LTGRAY;
        showGrid = true;
        strokeWidth = 0.9f;
    }

}
