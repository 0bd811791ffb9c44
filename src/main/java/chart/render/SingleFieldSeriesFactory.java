/*
 * A series type that draws one price field, Close when none is given, as ColumnSeries and reports
 * that same field as high, low and close. Its flags are returned crosswise: isSingleValued returns
 * stacked, isOverlay returns the visible flag and isVisible returns the highlighted flag, so
 * setVisible changes isOverlay and setHighlighted changes isVisible.
 */
package chart.render;

import app.chart.LegendEntry;
import app.chart.PriceField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class SingleFieldSeriesFactory implements SeriesType
{
	private int defaultColor, thickness;
	private PriceField priceField;
	/**
	 * visible starts true and highlighted false, so a new factory reports isOverlay true and
	 * isVisible false.
	 */
	private boolean stacked, visible = true, highlighted;

	public SingleFieldSeriesFactory (boolean stacked, int defaultColor, int thickness, PriceField priceField)
	{
		this.stacked = stacked;
		this.defaultColor = defaultColor;
		this.thickness = thickness;
		this.priceField = priceField != null ? priceField : PriceField.Close;
	}

	@Override
	public ChartSeries createSeries (Date timestamp, SeriesSlot parent, SeriesSlot previous, Integer color)
	{
		// A null color falls back to the default color given to the constructor.
		return new ColumnSeries(this, timestamp, parent, previous, priceField, thickness, color == null ? defaultColor : color);
	}

	@Override
	public PriceField getHighField ()
	{
		return getCloseField();
	}

	@Override
	public boolean isSingleValued ()
	{
		return stacked;
	}
	
	@Override
	public ArrayList getLegendItems (ChartSeries series, int digits)
	{
		ArrayList items = new ArrayList();
		
		// Shows the series value for the field at its end item with the given number of digits;
		// NEGATIVE_INFINITY appears as "-". Unlike HighLowSeriesFactory, series must not be null
		// here.
		LegendEntry elm = LegendEntry.createNumber("legendPrice", series.distanceFromEnd(priceField), digits);
		
		// A color is set only for a non-empty end item. The series must be a ColumnSeries for the
		// cast.
		if (series.getEndItem() != null && !series.getEndItem().empty)
			LegendEntry.setColor(elm, ((ColumnSeries)series).getColor());
		
		items.add(new ArrayList(Arrays.asList(elm)));
		return items;
	}
	
	@Override
	public PriceField getLowField ()
	{
		return getCloseField();
	}

	@Override
	public boolean isOverlay ()
	{
		return visible;
	}

	@Override
	public boolean isVisible ()
	{
		return highlighted;
	}
	
	@Override
	public PriceField getCloseField ()
	{
		return priceField;
	}
	
	public void setVisible (boolean visible)
	{
		this.visible = visible;
	}
	
	public void setHighlighted (boolean highlighted)
	{
		this.highlighted = highlighted;
	}
}
