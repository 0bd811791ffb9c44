/*
 * Draws one vertical column per bar onto a tile bitmap. applyValue works out the column's width
 * from the slot span, its left edge inside the tile, and its vertical extent between the given
 * value and the bar's price. It then fills that rectangle with a paint shared by all instances.
 */
package chart.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.chart.PriceField;
import util.ColorUtil;

import java.util.Date;

public class ColumnSeries extends ChartSeries {
  private static Paint fillPaint;

  protected final int minBarWidth = 3;
  protected final int minBarGap = 2;

  private double fillFactor = 0.8;
  private int color;
  private PriceField priceField;
  private int maxWidth;

  public ColumnSeries(SeriesType source, Date baseDate, SeriesSlot start, SeriesSlot end, PriceField priceField, int maxWidth, int color) {
    super(source, baseDate, start, end);
    this.priceField = priceField;
    this.color = color;
    this.maxWidth = maxWidth;
    if (fillPaint == null) {
      fillPaint = new Paint();
      fillPaint.setStyle(Paint.Style.FILL);
    }
  }

  // Steps the width down while its parity matches the given one
  private double adjustToParity(double width, boolean lastUpdated) {
    // With lastUpdated true an odd width drops by one to become even; with false an even width
    // drops to odd, so 12 becomes 11.
    double value = width;
    while (value % 2 == (lastUpdated ? 1 : 0)) {
      value--;
    }
    return value;
  }

  @Override
  public void applyValue(SeriesSlot slot, int currentIndex, float value, boolean fillTile) throws ChartException {
    ChartBitmap e = (ChartBitmap)slot.getCurrent();
    if (this.getStartItem() == null) return;

    Canvas g = new Canvas(e.getBitmap());
    boolean flipped = e.isFlipped();
    // Flipped tiles size the column from the tile width; other tiles size it from currentIndex.
    int width = this.computeBarWidth(flipped ? e.getWidth() : currentIndex, flipped);
    boolean lastTile = slot.getNext() == null;
    float left = this.computeLeft(width, e, lastTile);

    fillPaint.setColor(fillTile ? ColorUtil.adjust(this.color, 50) : this.color);
    // When the field's distanceFromEnd is zero, both edges equal value and the rectangle has no
    // height. Otherwise the column spans from value to the field's distanceFromStart, with p1y as
    // the upper edge and p0y as the lower.
    float currY = 0 == distanceFromEnd(this.priceField) ? value : (float)this.distanceFromStart(this.priceField);
    float p1y = Math.min(value, currY);
    float p0y = Math.abs(currY - value) + p1y;

    g.drawRect(new RectF(left, p1y, left + width, p0y), fillPaint);
  }

  public int getColor() {
    return color;
  }


  /**
   * Rounds fillFactor times the span, then makes the width even for non-flipped tiles and odd for
   * flipped ones. It applies a floor of minBarWidth (3), or minBarGap (2) for flipped tiles, and
   * caps the result at maxWidth when maxWidth is positive. Example: a span of 15 gives
   * round(12)=12, kept as 12 when not flipped and lowered to 11 when flipped.
   */
  protected int computeBarWidth(int currentIndex, boolean flipped) throws ChartException {
    if (this.fillFactor <= 0 || this.fillFactor >= 1) {
      throw new ChartException("Invalid value for fill factor");
    }
    double fillFactor = this.fillFactor;
    double computedWidth = this.adjustToParity(Math.round(fillFactor * currentIndex), !flipped);
    computedWidth = Math.max(computedWidth, flipped ? (double)this.minBarGap : (double)this.minBarWidth);
    int maxWidth = this.maxWidth;
    return (int)(maxWidth > 0 ? Math.min(computedWidth, maxWidth) : computedWidth);
  }

  /**
   * On the last tile a flipped column ends at the x position; on other tiles it starts there.
   * Non-flipped columns are centred on that position. The result is tile-local and never below 0.
   */
  protected float computeLeft(int barWidth, ChartBitmap e, boolean lastTile) {
    return (float)(lastTile ?
        Math.max(e.getXPosition(lastTile) - (e.isFlipped() ? barWidth : Math.floor(barWidth / 2)) - e.getX(), 0.0) :
        Math.max(e.getXPosition(lastTile) - (e.isFlipped() ? 0.0 : Math.floor(barWidth / 2)) - e.getX(), 0.0));
  }


}
