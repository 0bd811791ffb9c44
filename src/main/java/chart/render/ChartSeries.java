/*
 * Abstract series tied to a date and two SeriesSlot ends. It exposes the current PriceBar at each
 * end and a chosen price field of it, and subclasses supply applyValue to feed values into a slot.
 */
package chart.render;

import java.util.Date;

import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.PriceField;

public abstract class ChartSeries {

	private SeriesType source;
	protected final int maxCount = 50;

	private SeriesSlot start;
	private SeriesSlot end;
	private Date date;

	public ChartSeries(SeriesType source, Date date, SeriesSlot start, SeriesSlot end) {
		this.source = source;
		this.date = date;
		this.start = start;
		this.end = end;
	}

	/**
	 * Null when the start slot is null; otherwise the slot's current item cast to PriceBar.
	 */
	public PriceBar getStartItem() {
		return start == null ? null : (PriceBar) start.getCurrent();
	}

	public SeriesSlot getStart() { return start; }

	/**
	 * Returns the start bar's price for the field through PriceField.priceOf, not a difference
	 * between prices.
	 */
	public double distanceFromStart(PriceField field) {
		return PriceField.priceOf(getStartItem(), field);
	}

	public SeriesType getSource() {
		return  source;
	}

	public PriceBar getEndItem() {
		 return end == null ? null : (PriceBar) end.getCurrent();
	}

	public double distanceFromEnd(PriceField field) {
		return PriceField.priceOf(getEndItem(), field);
	}

	public Date getDate() {
		return date;
	}

	public abstract void applyValue(SeriesSlot slot, int barIndex, float currPivot, boolean isPivot) throws ChartException;
}
