/*
 * A series with null start and end slots whose applyValue draws nothing.
 */
package chart.render;

import java.util.Date;

public class EmptySeries extends ChartSeries {

  public EmptySeries(SeriesType config, Date baseDate) {
    super(config, baseDate, null, null);
  }

  @Override
  public void applyValue(SeriesSlot slot, int currentIndex, float date, boolean fillTile) {
  }
}
