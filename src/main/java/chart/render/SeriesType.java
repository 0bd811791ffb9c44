/*
 * Contract that each series kind implements: a factory for its ChartSeries, the price fields that
 * give its high, low and close, its display flags, and its legend rows as lists of LegendEntry.
 */
package chart.render;

import app.chart.PriceField;

import java.util.ArrayList;
import java.util.Date;

public interface SeriesType {
  ChartSeries createSeries(Date baseDate, SeriesSlot source, SeriesSlot current, Integer index);
  PriceField getHighField();
  PriceField getLowField();
  boolean isOverlay();
  boolean isSingleValued();
  boolean isVisible();
  PriceField getCloseField();
  
  ArrayList getLegendItems(ChartSeries series, int receiverTag);
}
