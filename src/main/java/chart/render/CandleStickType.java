/*
 * Holds candlestick settings and builds one BarSeries per bar, choosing colors and sizes by the
 * bar's direction. It reports the standard high, low and close fields and is drawn as an overlay.
 * Its legend has two rows: open and close, then high and low.
 */
package chart.render;

import app.chart.LegendEntry;
import app.chart.PriceField;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Date;

public class CandleStickType implements SeriesType {
  private int upColor;
  private int downColor;
  private int barWidth;
  private int lineWidth;
  private int upSize;
  private int downSize;

  public CandleStickType(int upColor, int upSize, int downColor, int downSize, int barWidth, int lineWidth) {
    this.upColor = upColor;
    this.upSize = upSize;
    this.downColor = downColor;
    this.downSize = downSize;
    this.barWidth = barWidth;
    this.lineWidth = lineWidth;
  }

  @Override
  public ChartSeries createSeries(Date date, SeriesSlot start, SeriesSlot end, Integer index) {
    boolean upBar = end != null && ((PriceBar)end.getCurrent()).close >= ((PriceBar)end.getCurrent()).open;
    return new BarSeries(this, date, start, end, this.lineWidth, upBar ? this.upColor : this.downColor, upBar ? this.upSize : this.downSize, this.barWidth);
  }

  public int getBarWidth() {
    return this.barWidth;
  }

  @Override
  public PriceField getCloseField() {
    return PriceField.Close;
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

  public int getLineWidth() {
    return this.lineWidth;
  }

  public int getUpColor() {
    return this.upColor;
  }

  @Override
  public boolean isOverlay() {
    return true;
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
  public ArrayList getLegendItems(ChartSeries series, int receiverTag) {
    ArrayList items = new ArrayList();

    ArrayList<LegendEntry> s1 = new ArrayList<LegendEntry>();
    s1.add(LegendEntry.createNumber("legendOpenPrice", series.distanceFromEnd(PriceField.Open), receiverTag));
    s1.add(LegendEntry.createNumber("legendClosePrice", series.distanceFromEnd(PriceField.Close), receiverTag));
    items.add(s1);

    ArrayList<LegendEntry> s2 = new ArrayList<LegendEntry>();
    s2.add(LegendEntry.createNumber("legendHighPrice", series.distanceFromEnd(PriceField.High), receiverTag));
    s2.add(LegendEntry.createNumber("legendLowPrice", series.distanceFromEnd(PriceField.Low), receiverTag));
    items.add(s2);

    return items;
  }
}
