/*
 * Holds a single numeric level and its line color, exposed as two editable elements whose
 * positions match preference keys 0 and 1. updateDisplayList parses the edited values back by
 * position and then renames the indicator after the level.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.Chart.Preferences.RangePreference;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;

public class IndicatorValueConfig extends IndicatorConfig
{
	private double _value;
	private int _color;
	
	public IndicatorValueConfig()
	{
		// The defaults give a level of 100 in red, which lies inside the -10000 to 10000 bounds
		// given to its preference.
		this("", "", 100, Color.RED, "");
	}
	
	public IndicatorValueConfig(String name, String rootName, double value, int color, String indicatorId)
	{
		super(name, rootName, null, false, null, null, null, indicatorId);
		
		_value = value;
		_color = color;
	}
	
	public int getColor()
	{
		return _color;
	}
	
	public double getValue()
	{
		return _value;
	}
	
	@Override
	public void initialize()
	{
		Context context = ChartApplication.getAppContext();
		
		ArrayList<IndicatorElement> elementList = new ArrayList<IndicatorElement>();
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.valueLabel), _value, ElementType.Number, true));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.colorLabel), _color, ElementType.Color, false));
		
		Hashtable<Integer, PrefConfig> preferenceList = new Hashtable<Integer, PrefConfig>();
		// The level's preference is a RangePreference built with bounds -10000 and 10000; the
		// color key has no preference object.
		preferenceList.put(0, new PrefConfig(context.getResources().getString(StringIds.numberPrefLabel), new RangePreference(-10000, 10000)));
		preferenceList.put(1, new PrefConfig(context.getResources().getString(StringIds.colorPrefLabel), null));
		
		setElements(elementList.toArray(new IndicatorElement[elementList.size()]));
		setPrefConfigs(preferenceList);
		setElementCheckIndexes(new int[] {0});
	}
	
	public void setColor(int color)
	{
		_color = color;
	}
	
	public void setValue(double value)
	{
		_value = value;
	}
	
	@Override
	public void updateDisplayList()
	{
		// The level is parsed as a double and the color as an int, in the same index order as
		// initialize.
		_value = Double.parseDouble(getElements()[0].getValue().toString());
		_color = Integer.parseInt(getElements()[1].getValue().toString());
		
		updateName();
	}
	
	@Override
	public void updateName()
	{
		// A root name of "Level" with a value of 100 gives "Level(100.0)", because the double
		// keeps its decimal part when concatenated.
		setName(getRootName() + "(" + _value + ")");
	}
}
