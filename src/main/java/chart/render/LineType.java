/*
 * Holds line settings and builds a LineSeries over one price field. That same field is returned as
 * the close, high and low field, which matches isSingleValued returning true. The line is visible
 * and drawn as an overlay. Width, height, colors and smoothing are stored and exposed only through
 * getters.
 */
package chart.render;

import android.graphics.Color;

import app.chart.LegendEntry;
import app.chart.PriceField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class LineType implements SeriesType {
    private int width;
    private int height;
    private int color;
    private int secondaryColor;
    private boolean smooth;
    private PriceField priceField;
    private boolean showMarkers;

    public LineType(int width, int height, boolean smooth, boolean showMarkers) {
        // Defaults to two colors at alpha 200 of 255 and to the Close field.
        this(width, height, smooth, Color.argb(200, 128, 255, 0), Color.argb(200, 2, 36, 2), showMarkers, PriceField.Close);
    }

    public LineType(int width, int height, boolean smooth, int color, int color2, boolean showMarkers, PriceField priceField) {
        this.width = width;
        this.color = color;
        this.secondaryColor = color2;
        this.smooth = smooth;
        this.height = height;
        this.priceField = priceField;
        this.showMarkers = showMarkers;
    }

    @Override
    public ChartSeries createSeries(Date date, SeriesSlot start, SeriesSlot end, Integer index) {
        return new LineSeries(this, date, start, end, this.priceField, this.showMarkers);
    }

    public int getColor() {
        return this.color;
    }

    @Override
    public PriceField getCloseField() {
        return this.priceField;
    }

    @Override
    public PriceField getHighField() {
        // High and low both resolve to the single price field, so range lookups see one value per
        // bar.
        return this.getCloseField();
    }

    @Override
    public PriceField getLowField() {
        return this.getCloseField();
    }

    public int getHeight() {
        return this.height;
    }

    public int getSecondaryColor() {
        return this.secondaryColor;
    }

    public int getWidth() {
        return this.width;
    }

    @Override
    public boolean isSingleValued() {
        return true;
    }

    public boolean isSmooth() {
        return this.smooth;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean isOverlay() {
        return true;
    }

    @Override
    public ArrayList getLegendItems(ChartSeries series, int receiverTag) {
        ArrayList items = new ArrayList();
        LegendEntry entry = LegendEntry.createNumber("legendPrice", series.distanceFromEnd(this.priceField), receiverTag);
        items.add(new ArrayList(Arrays.asList(new LegendEntry[]{entry})));
        return items;
    }
}
