/*
 * Draws an open-high-low-close bar onto a tile bitmap: a vertical stroke from low to high, a tick
 * at the open on the left and one at the close on the right. It reuses the BarSeries width,
 * position, line width and stroke color. The static Paint is shared by all instances, so its color
 * and stroke width are set on every call.
 */
package chart.render;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.chart.PriceField;
import util.ColorUtil;

import java.util.Date;

public class OhlcSeries extends BarSeries {
  private static Paint strokePaint2;

  public OhlcSeries(SeriesType source, Date baseDate, SeriesSlot start, SeriesSlot end, int maxWidth, int strokeColor) {
    super(source, baseDate, start, end, maxWidth, 0, 0, strokeColor);
    if (OhlcSeries.strokePaint2 == null) {
      OhlcSeries.strokePaint2 = new Paint();
      OhlcSeries.strokePaint2.setStyle(Paint.Style.STROKE);
    }
  }

  @Override
  public void applyValue(SeriesSlot slot, int currentIndex, float value, boolean fillTile) throws ChartException {
    ChartBitmap e = (ChartBitmap)slot.getCurrent();
    if (this.getStartItem() == null) return;

    Canvas g = new Canvas(e.getBitmap());
    boolean flipped = e.isFlipped();
    int width = this.computeBarWidth(flipped ? e.getWidth() : currentIndex, flipped);
    boolean lastTile = slot.getNext() == null;
    float left = this.computeLeft(width, e, lastTile);
    float prevY = (float)PriceField.priceOf(this.getStartItem(), PriceField.Open);
    float currY = (float)PriceField.priceOf(this.getStartItem(), PriceField.Close);
    // highY holds the low price and h the high-low distance, so the stroke runs from highY - h
    // down to highY.
    float highY = (float)PriceField.priceOf(this.getStartItem(), PriceField.Low);
    float h = Math.abs(highY - (float)PriceField.priceOf(this.getStartItem(), PriceField.High));
    int w2 = this.computeLineWidth(slot, width);

    // On flipped tiles the stroke sits half a line width inside the left edge of the first tile,
    // or inside the right edge of any other tile. On other tiles it sits at the tile-local x
    // position.
    if (h > 0) {
      float d = flipped ?
          (slot.getPrevious() == null ? (float)(left + w2 / 2) : (float)(left + width - w2 / 2)) :
          (e.getXPosition(false) - e.getX());
      Paint currentPaint = OhlcSeries.strokePaint2;
      int strokeColor = this.getStrokeColor();
      if (fillTile)
        strokeColor = ColorUtil.adjust(strokeColor, 50);
      currentPaint.setColor(strokeColor);
      OhlcSeries.strokePaint2.setStrokeWidth(w2);
      g.drawLine(d, highY - h, d, highY, OhlcSeries.strokePaint2);
      // Ticks are drawn only when open and close differ. On flipped tiles the open tick appears
      // only on the last tile and the close tick only on the first. The method returns after the
      // ticks.
      if (Math.abs(currY - prevY) > 0) {
        if (!flipped || slot.getNext() == null)
          g.drawLine(left, prevY, d, prevY, OhlcSeries.strokePaint2);

        if (!flipped || slot.getPrevious() == null)
          g.drawLine(left + width, currY, d, currY, OhlcSeries.strokePaint2);
        return;
      }
    }
    // Reached when high equals low or open equals close: draws a single horizontal line at the
    // open across the bar, in the unadjusted stroke color.
    OhlcSeries.strokePaint2.setColor(this.getStrokeColor());
    OhlcSeries.strokePaint2.setStrokeWidth(w2);
    g.drawLine(left, prevY, left + width, prevY, OhlcSeries.strokePaint2);
  }
}
