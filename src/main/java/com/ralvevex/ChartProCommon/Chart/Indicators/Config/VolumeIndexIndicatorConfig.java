/*
 * Holds a start value and a line color for a volume-based index, and exposes them as two editable
 * elements. initialize places the start value at index 0 with a NumberPreference editor and the
 * color at index 1, checks index 0, and defaults the group to the volume group. updateDisplayList
 * reads both back by index and names the indicator with the start value.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Preferences.NumberPreference;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class VolumeIndexIndicatorConfig extends IndicatorConfig {
	private int _startValue, _color;
	
	public VolumeIndexIndicatorConfig(){
		// Defaults are a start value of 100 and red.
		this("", "", 100, Color.RED, "");
	}
	
	public VolumeIndexIndicatorConfig(String name, String rootName, int startValue, int color, String group){
		super(name, rootName, null, false, null, null, null, group);
		_startValue = startValue;
		_color = color;
	}

	public int getColor() {
		return _color;
	}

	public int getStartValue() {
		return _startValue;
	}

	@Override
	public void initialize() {
		Context context = ChartApplication.getAppContext();
		
		List<IndicatorElement> values = new ArrayList<IndicatorElement>();
		values.add(new IndicatorElement(context.getResources().getString(StringIds.startValueLabel), _startValue, ElementType.Int, true));
		values.add(new IndicatorElement(context.getResources().getString(StringIds.colorLabel), _color, ElementType.Color, false));
		
		Hashtable<Integer, PrefConfig> preference = new Hashtable<Integer, PrefConfig>();
		// The start value is stored as an int but edited through NumberPreference, so its text
		// must be a whole number for Integer.parseInt in updateDisplayList.
		preference.put(0, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new NumberPreference()));
		preference.put(1, new PrefConfig(context.getResources().getString(StringIds.colorsCategory), null));
		
		setElements(values.toArray(new IndicatorElement[values.size()]));
		setPrefConfigs(preference);
		setElementCheckIndexes(new int[]{0});
		if (this.getGroup() == null)
			this.setGroup(context.getString(StringIds.volumeGroup));
	}

	public void setColor(int color) {
		this._color = color;
	}

	public void setStartValue(int startValue) {
		this._startValue = startValue;
	}

	@Override
	public void updateDisplayList() {
		// Text such as "100.5" would throw NumberFormatException here.
		_startValue = Integer.parseInt(getElements()[0].getValue().toString());
		_color = Integer.parseInt(getElements()[1].getValue().toString());
		updateName();
	}

	@Override
	public void updateName() {
		// With root name "VI" and start value 100, the name becomes "VI(100)".
		this.setName(getRootName() + "(" + _startValue + ")");
	}
}
