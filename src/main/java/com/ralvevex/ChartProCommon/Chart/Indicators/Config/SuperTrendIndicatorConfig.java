/*
 * Holds a trend indicator's period, decimal multiplier and line color, and exposes them as three
 * editable elements. initialize builds the elements at indexes 0 (period), 1 (multiplier) and 2
 * (color), with preference entries keyed by the same indexes. It checks indexes 0 and 1 and
 * defaults the group to the trend group. updateDisplayList reads the three values back by those
 * indexes and refreshes the name, so their order must match initialize.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Preferences.DecimalPrefConfig;
import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SuperTrendIndicatorConfig extends IndicatorConfig {
	private int _n, _color;
	private double _multiplier;
	
	public SuperTrendIndicatorConfig(){
		// Defaults are period 10, multiplier 3 (widened to 3.0) and blue.
		this("", "", 10, 3, Color.BLUE, "");
	}

	public SuperTrendIndicatorConfig(String name, String rootName, int n, double multiplier, int color,
                                     String group){
		super(name, rootName, null, false, null, null, null, group);
		_n = n;
		_multiplier = multiplier;
		_color = color;
	}
	
	public int getColor() {
		return _color;
	}

	public double getMultiplier() {
		return _multiplier;
	}

	public int getN() {
		return _n;
	}

	@Override
	public void initialize() {
		Context context = ChartApplication.getAppContext();
		List<IndicatorElement> values = new ArrayList<IndicatorElement>();
		values.add(new IndicatorElement(context.getResources().getString(StringIds.periodLabel), _n, ElementType.Int, true));
		values.add(new IndicatorElement(context.getResources().getString(StringIds.multiplierLabel), _multiplier, ElementType.Number, true));
		values.add(new IndicatorElement(context.getResources().getString(StringIds.colorLabel), _color, ElementType.Color, false));
				
		Hashtable<Integer, PrefConfig> preference = new Hashtable<Integer, PrefConfig>();
		preference.put(0, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new IntPref()));
		// The multiplier is a double, so it gets a decimal editor instead of IntPref.
		preference.put(1, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new DecimalPrefConfig()));
		preference.put(2, new PrefConfig(context.getResources().getString(StringIds.colorsCategory), null));
		setElements(values.toArray(new IndicatorElement[values.size()]));
		setPrefConfigs(preference);
		setElementCheckIndexes(new int[]{0, 1});
		// A group passed to the constructor is kept; the trend group is applied only when none is
		// set.
		if (getGroup() == null)
			this.setGroup(context.getString(StringIds.trendGroup));
	}
	
	public void setColor(int color) {
		this._color = color;
	}

	public void setMultiplier(double multiplier) {
		this._multiplier = multiplier;
	}

	public void setN(int n) {
		this._n = n;
	}
	
	@Override
	public void updateDisplayList() {
		_n = Integer.parseInt(getElements()[0].getValue().toString());
		// Parsed with Double.parseDouble, so both integral and fractional text are accepted;
		// non-numeric text throws NumberFormatException.
		_multiplier = Double.parseDouble(getElements()[1].getValue().toString());
		_color = Integer.parseInt(getElements()[2].getValue().toString());
		updateName();
	}

	@Override
	public void updateName() {
		// Doubles concatenate with a decimal point, so root name "ST", period 10 and multiplier 3
		// give "ST(10,3.0)".
		this.setName(getRootName() + "(" + _n + "," + _multiplier + ")");	
	}	
}
