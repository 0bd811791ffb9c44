/*
 * Describes a cloud series: createSeries makes a CloudSeries, which reads the up and down colors
 * stored here when filling. It uses the standard high, low and close fields and is visible, but
 * neither an overlay nor single-valued.
 */
package chart.render;

import android.graphics.Color;

import app.chart.PriceField;

import java.util.ArrayList;
import java.util.Date;

public class CloudType implements SeriesType {
  private int upColor;
  private int downColor;

  /**
   * The default colors are green and red at alpha 100 of 255, so the fill stays translucent.
   */
  public CloudType() {
    this(Color.argb(100, 0, 255, 0), Color.argb(100, 255, 0, 0));
  }

  public CloudType(int upColor, int downColor) {
    this.upColor = upColor;
    this.downColor = downColor;
  }

  @Override
  public ChartSeries createSeries(Date date, SeriesSlot start, SeriesSlot end, Integer index) {
    return new CloudSeries(this, date, start, end);
  }

  public int getDownColor() {
    return this.downColor;
  }

  @Override
  public PriceField getHighField() {
    return PriceField.High;
  }

  @Override
  public PriceField getLowField() {
    return PriceField.Low;
  }

  public int getUpColor() {
    return this.upColor;
  }

  @Override
  public boolean isOverlay() {
    return false;
  }

  @Override
  public boolean isSingleValued() {
    return false;
  }

  @Override
  public boolean isVisible() {
    return true;
  }

  @Override
  public PriceField getCloseField() {
    return PriceField.Close;
  }
  
  @Override
  public ArrayList getLegendItems(ChartSeries series, int receiverTag) {
    ArrayList items = new ArrayList();
    return items;
  }
}
