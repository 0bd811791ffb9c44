/*
 * Reuses the candlestick settings for OHLC bars: createSeries makes an OhlcSeries with the line
 * width as its maximum width and a stroke color chosen by direction.
 */
package chart.render;

import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.Date;

public class OhlcType extends CandleStickType {
  public boolean colorByTrend = true;

  public OhlcType(int upColor, int downColor, int lineWidth) {
    super(upColor, upColor, downColor, downColor, 0, lineWidth);
  }

  @Override
  public ChartSeries createSeries(Date date, SeriesSlot start, SeriesSlot end, Integer index) {
    return new OhlcSeries(this,
        date,
        start,
        end,
        this.getLineWidth(),
        this.colorByTrend ? (end != null && ((PriceBar)end.getCurrent()).close >= ((PriceBar)end.getCurrent()).open ? this.getUpColor() : this.getDownColor()) : this.getUpColor());
  }
}
