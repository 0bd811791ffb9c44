/*
 * A series type that creates a TriangleSeries per bar, passing lineColor as its barWidth argument
 * and the given color, or opaque black when none is given. It maps high, low and close to their
 * own price fields and reports itself as multi-valued, not an overlay, and visible.
 */
package chart.render;

import app.chart.LegendEntry;
import app.chart.PriceField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class HighLowSeriesFactory implements SeriesType
{
	private int lineColor;
	
	public HighLowSeriesFactory (int lineColor)
	{
		this.lineColor = lineColor;
	}
	
	@Override
	public ChartSeries createSeries (Date timestamp, SeriesSlot parent, SeriesSlot previous, Integer color)
	{
		return new TriangleSeries(this, timestamp, parent, previous, lineColor, color != null ? color : 0xFF000000);
	}

	@Override
	public PriceField getHighField ()
	{
		return PriceField.High;
	}

	@Override
	public boolean isSingleValued ()
	{
		return false;
	}
	
	@Override
	public ArrayList getLegendItems (ChartSeries series, int digits)
	{
		ArrayList items = new ArrayList();
		LegendEntry elm =
				LegendEntry.createText("legendPrice", series != null && series.getEndItem() != null ? series.getEndItem().tag : null);
		// Returns one inner list with a single entry holding the end item's tag; a null series,
		// end item or tag gives empty text through createText.
		items.add(new ArrayList(Arrays.asList(elm)));
		return items;
	}
	
	@Override
	public PriceField getLowField ()
	{
		return PriceField.Low;
	}

	@Override
	public boolean isOverlay ()
	{
		return false;
	}

	@Override
	public boolean isVisible ()
	{
		return true;
	}

	@Override
	public PriceField getCloseField ()
	{
		return PriceField.Close;
	}
}
