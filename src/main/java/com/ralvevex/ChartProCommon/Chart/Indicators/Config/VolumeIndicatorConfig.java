/*
 * Holds only the up and down bar colors for a volume display, exposed as two color elements under
 * the colors category. initialize builds them at indexes 0 and 1 with matching preference entries.
 * It sets no checked indexes and leaves the group as passed in. updateDisplayList reads the two
 * colors back by index and then calls the inherited updateName, since this class does not override
 * it.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class VolumeIndicatorConfig extends IndicatorConfig {
	private int _upColor, _downColor;
		
	public VolumeIndicatorConfig(){
		// Defaults are green for up bars and red for down bars, with empty name, root name and
		// group.
		this("", "", Color.GREEN, Color.RED, "");
	}
	
	public VolumeIndicatorConfig(String name, String rootName, int upColor, int downColor, String group){
		super(name, rootName, null, false, null, null, null, group);
		_upColor = upColor;
		_downColor = downColor;
	}
	
	public int getDownColor() {
		return _downColor;
	}

	public int getUpColor() {
		return _upColor;
	}

	@Override
	public void initialize() {
		Context context = ChartApplication.getAppContext();
		
		List<IndicatorElement> values = new ArrayList<IndicatorElement>();
		values.add(new IndicatorElement(context.getResources().getString(StringIds.upColorLabel), _upColor, ElementType.Color, false));
		values.add(new IndicatorElement(context.getResources().getString(StringIds.downColorLabel), _downColor, ElementType.Color, false));
		
		Hashtable<Integer, PrefConfig> preference = new Hashtable<Integer, PrefConfig>();
		preference.put(0, new PrefConfig(context.getResources().getString(StringIds.colorsCategory), null));
		preference.put(1, new PrefConfig(context.getResources().getString(StringIds.colorsCategory), null));
		
		setElements(values.toArray(new IndicatorElement[values.size()]));
		// No setElementCheckIndexes call is made, since there is no numeric parameter to check.
		setPrefConfigs(preference);
	}

	public void setDownColor(int downColor) {
		this._downColor = downColor;
	}

	public void setUpColor(int upColor) {
		this._upColor = upColor;
	}

	@Override
	public void updateDisplayList() {
		// Colors are parsed from their toString text, so the Integer values created in initialize
		// round-trip unchanged.
		_upColor = Integer.parseInt(getElements()[0].getValue().toString());
		_downColor = Integer.parseInt(getElements()[1].getValue().toString());
		updateName();
	}
	
}
