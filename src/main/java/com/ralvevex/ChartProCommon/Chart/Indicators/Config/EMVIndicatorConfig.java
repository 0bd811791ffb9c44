/*
 * Holds one indicator's settings, a volume divisor and a line color, and exposes them as editable
 * elements. initialize builds two elements whose positions match preference keys 0 and 1.
 * updateDisplayList later reads the edited values back by those same positions into the fields and
 * then rebuilds the display name, so initialize must run before updateDisplayList.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.Chart.Preferences.NumberPreference;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;

public class EMVIndicatorConfig extends IndicatorConfig
{
	private double _volumeDivisor;
	private int _color;
	
	public EMVIndicatorConfig()
	{
		// The defaults are a divisor of 10 and a red line, with an empty name, root name and id.
		this("", "", 10, Color.RED, "");
	}
	
	public EMVIndicatorConfig(String name, String rootName, double volumeDivisor, int color, String indicatorId)
	{
		super(name, rootName, null, true, null, null, null, indicatorId);
		
		_volumeDivisor = volumeDivisor;
		_color = color;
	}
	
	public int getColor()
	{
		return _color;
	}
	
	public double getVolumeDivisior()
	{
		return _volumeDivisor;
	}
	
	@Override
	public void initialize()
	{
		Context context = ChartApplication.getAppContext();
		
		ArrayList<IndicatorElement> elementList = new ArrayList<IndicatorElement>();
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.volumeDivisorLabel), _volumeDivisor, ElementType.Number, true));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.colorLabel), _color, ElementType.Color, false));
		
		Hashtable<Integer, PrefConfig> preferenceList = new Hashtable<Integer, PrefConfig>();
		preferenceList.put(0, new PrefConfig(context.getResources().getString(StringIds.numberPrefLabel), new NumberPreference()));
		preferenceList.put(1, new PrefConfig(context.getResources().getString(StringIds.colorPrefLabel), null));
		
		setElements(elementList.toArray(new IndicatorElement[elementList.size()]));
		setPrefConfigs(preferenceList);
		// Only the divisor at index 0 is passed as a check index; the color at index 1 is not.
		setElementCheckIndexes(new int[] {0});
	}
	
	public void setColor(int color)
	{
		_color = color;
	}
	
	public void setVolumeDivisior(double volumeDivisor)
	{
		_volumeDivisor = volumeDivisor;
	}
	
	@Override
	public void updateDisplayList()
	{
		// Values are parsed from their string form, so index 0 must stay the divisor and index 1
		// the color; Color.RED prints as -65536 and parses back to the same int.
		_volumeDivisor = Double.parseDouble(getElements()[0].getValue().toString());
		_color = Integer.parseInt(getElements()[1].getValue().toString());
		
		updateName();
	}
	
	@Override
	public void updateName()
	{
		// A root name of "EMV" with a divisor of 10 gives "EMV(10.0)", because a double is
		// concatenated with its decimal part.
		setName(getRootName() + "(" + _volumeDivisor + ")");
	}
}
