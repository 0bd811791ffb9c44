/*
 * Holds settings for an indicator with one period N and two line colors. initialize builds three
 * IndicatorElement entries in a fixed order (N, positive color, negative color), plus preference
 * configs keyed by the same indices. updateDisplayList reads the elements back by those positions
 * into the fields and rebuilds the name. initialize must run before updateDisplayList, because
 * updateDisplayList indexes into getElements().
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class VortexIndicatorConfig extends IndicatorConfig {
	private int _n;
	private int _positiveColor;
	private int _negativeColor;
	
	public int getN() {
		return _n;
	}
	public void setN(int n) {
		this._n = n;
	}
	public int getNegativeColor() {
		return _negativeColor;
	}
	public void setNegativeColor(int negativeColor) {
		this._negativeColor = negativeColor;
	}
	public int getPositiveColor() {
		return _positiveColor;
	}
	public void setPositiveColor(int positiveColor) {
		this._positiveColor = positiveColor;
	}
	public VortexIndicatorConfig(){
		// Defaults are an N of 2, a green positive line, a red negative line, and an empty name,
		// description and group.
		this("", "", 2, Color.GREEN, Color.RED, "");
	}
	public VortexIndicatorConfig(String name, String description, int n,
			int positiveColor, int negativeColor, String group) {
		super(name, description, null, true, null, null, null, group);
		this._n = n;
		this._positiveColor = positiveColor;
		this._negativeColor = negativeColor;
	}

	@Override
	public void updateName() {
		// For an N of 14, the name becomes the root name followed by (14).
		setName(this.getRootName() + "(" + this._n + ")");
	}

	@Override
	public void initialize() {
		Context c = ChartApplication.getAppContext();
		List<IndicatorElement> elList = new ArrayList<IndicatorElement>();
		IndicatorElement el;
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_N), _n, ElementType.Int, true);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_PositiveColor), _positiveColor, ElementType.Color, false);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_NegativeColor), _negativeColor, ElementType.Color, false);
		elList.add(el);
		// Keys 0 to 2 must match the element positions. Only N gets an IntPref editor; the two
		// colors get null.
		Hashtable<Integer, PrefConfig> prefHash = new Hashtable<Integer, PrefConfig> ();
		prefHash.put(0, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Parameter), new IntPref()));
		prefHash.put(1, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Color), null));
		prefHash.put(2, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Color), null));
		this.setElements(elList.toArray(new IndicatorElement[elList.size()]));
		this.setPrefConfigs(prefHash);
		this.setElementCheckIndexes(new int[]{0});
	}
	@Override
	public void updateDisplayList() {
		// Values go through toString, so Integer and String values both work. Text that is not a
		// plain integer, such as 14.0, makes parseInt throw NumberFormatException.
		_n = Integer.parseInt(getElements()[0].getValue().toString());
		_positiveColor = Integer.parseInt(getElements()[1].getValue().toString());
		_negativeColor = Integer.parseInt(getElements()[2].getValue().toString());
		this.updateName();
	}
}
