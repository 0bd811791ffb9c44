/*
 * Holds one legend item as a key, its display text and an optional color. Static factories turn a
 * date, number or text into the text, and static setters change an existing item in place, doing
 * nothing when the item is null. The key can later be swapped for a localized string by looking it
 * up as an Android string resource name.
 */
package app.chart;

import android.content.Context;

import util.DateFormatter;
import util.NumberFormatter;

import java.util.Date;

public class LegendEntry
{
	private String key, text;
	private int color;
	/**
	 * Becomes true only through setColor, so a color passed to the constructor leaves it false;
	 * callers use it to tell an explicitly set color from the constructor value.
	 */
	private boolean colorSet;
	
	public LegendEntry (String key, String text)
	{
		this(key, text, 0);
	}
	
	public LegendEntry (String key, String text, int color)
	{
		this.key = key;
		this.text = text;
		this.color = color;
	}
	
	public static LegendEntry createDate (String key, Date datetime, Timeframe period)
	{
		return new LegendEntry(key, DateFormatter.format(datetime, period));
	}
	
	public static LegendEntry createDateWithSuffix (String key, Date datetime, Timeframe period)
	{
		return new LegendEntry(key, DateFormatter.format(datetime, period) + " -");
	}
	
	public static LegendEntry createNumber (String key, double value, int precision)
	{
		// NEGATIVE_INFINITY marks a missing value and is shown as "-" rather than being formatted.
		return new LegendEntry(key, value != Double.NEGATIVE_INFINITY ? NumberFormatter.format(value, precision) : "-");
	}
	
	public static LegendEntry createText (String key, String text)
	{
		return new LegendEntry(key, text != null ? text : "");
	}
	
	public static void setColor (LegendEntry item, int color)
	{
		if (item != null)
		{
			item.color = color;
			item.colorSet = true;
		}
	}
	
	public static void setKey (LegendEntry item, String key)
	{
		// A null key is ignored and the current key is kept.
		if (key != null && item != null)
			item.key = key;
	}
	
	public static void applyResourceText (LegendEntry item, Context ctx)
	{
		if (item == null)
			return;
		// The current key is used as the name of a string resource in the context's package, and
		// the resolved text replaces the key, so the key must name an existing string resource.
		int res = ctx.getResources().getIdentifier(item.key, "string", ctx.getPackageName());
		setKey(item, ctx.getResources().getString(res));
	}

	public int getColor()
	{
		return color;
	}

	public String getKey()
	{
		return key;
	}

	public String getText()
	{
		return text;
	}

	public boolean isColorSet ()
	{
		return colorSet;
	}
}
