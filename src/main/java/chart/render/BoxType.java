/*
 * Describes a box series: createSeries makes a BoxSeries in the stored color, and the high, low
 * and close fields are the plain price fields. The series is visible but neither an overlay nor
 * single-valued.
 */
package chart.render;

import app.chart.LegendEntry;
import app.chart.PriceField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class BoxType implements SeriesType {
  private int color;

  public BoxType(int color) {
    this.color = color;
  }

  @Override
  public ChartSeries createSeries(Date date, SeriesSlot start, SeriesSlot end, Integer index) {
    return new BoxSeries(this, date, start, end, color);
  }

  @Override
  public PriceField getHighField() {
    return PriceField.High;
  }

  @Override
  public PriceField getLowField() {
    return PriceField.Low;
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
    LegendEntry entry = LegendEntry.createText("legendPrice", series == null || series.getEndItem() == null? null: series.getEndItem().tag);
    items.add(new ArrayList(Arrays.asList(entry)));
    return items;
  }
}
