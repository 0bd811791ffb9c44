/*
 * Paints a translucent box onto the current tile bitmap, spanning the full tile width from one
 * bar's high down to its low. The constructor derives the fill and outline colors once. applyValue
 * then draws with two Paint objects shared by every instance.
 */
package chart.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ralvevex.ChartProCommon.Service.PriceBar;
import util.ColorUtil;

import java.util.Date;

public class BoxSeries extends ChartSeries {
  /**
   * The static paints are created by the first instance and reused. Each draw sets their color
   * first, because instances with different colors share them.
   */
  private static Paint linePaint;
  private static Paint fillPaint;

  private int lineColor;
  private int fillColor;

  public BoxSeries(SeriesType source, Date baseDate, SeriesSlot start, SeriesSlot end, int color) {
    super(source, baseDate, start, end);
    if (linePaint == null) {
      linePaint = new Paint();
      linePaint.setAntiAlias(true);
      linePaint.setDither(true);
      linePaint.setStyle(Paint.Style.STROKE);
    }
    if (fillPaint == null) {
      fillPaint = new Paint();
      fillPaint.setAntiAlias(true);
      fillPaint.setDither(true);
      fillPaint.setStyle(Paint.Style.FILL);
    }

    this.lineColor = color;
    // The fill is the line color adjusted by -50 through ColorUtil, then given alpha 100 of 255
    // while keeping its red, green and blue.
    this.fillColor = ColorUtil.adjust(this.lineColor, -50);

    int alpha = 100;
    int red = Color.red(this.fillColor);
    int green = Color.green(this.fillColor);
    int blue = Color.blue(this.fillColor);
    this.fillColor = Color.argb(alpha, red, green, blue);
  }

  @Override
  public void applyValue(SeriesSlot slot, int currentIndex, float scale, boolean fillTile) {
    // The box top and bottom come from getStartItem's high and low. The left side is stroked only
    // when getEndItem has a non-NaN open, and the right side only when it has a non-NaN close.
    ChartBitmap tileBitmap = (ChartBitmap)slot.getCurrent();
    PriceBar startItem = this.getEndItem();
    PriceBar endItem = this.getStartItem();

    Canvas g = new Canvas(tileBitmap.getBitmap());
    float width = tileBitmap.getWidth();
    float h = (float)endItem.high;
    float l = (float)endItem.low;

    fillPaint.setColor(this.fillColor);
    g.drawRect(0, h, width, l, fillPaint);

    linePaint.setColor(this.lineColor);
    g.drawLine(0, h, width, h, linePaint);
    g.drawLine(0, l, width, l, linePaint);
    if (!Double.isNaN(startItem.open)) {
      g.drawLine(0, h, 0, l, linePaint);
    }
    if (!Double.isNaN(startItem.close)) {
      g.drawLine(width, h, width, l, linePaint);
    }
  }
}
