/*
 * Holds settings for an indicator with one period R, a line color, and high and low margins.
 * initialize exposes them as four elements in the order R, high margin, low margin, color, with
 * preference configs keyed by those positions. updateDisplayList reads them back by the same
 * positions and refreshes the name. The element order differs from the constructor's parameter
 * order, so every index must be kept in step with initialize.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.LowMarginPrefEditor;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class WilliamsRIndicatorConfig extends IndicatorConfig {
	private int _r;
	private int _color;
	private double _highMargin;
	private double _lowMargin;
	
	public int getR() {
		return _r;
	}
	public void setR(int r) {
		this._r = r;
	}
	public int getColor() {
		return _color;
	}
	public void setColor(int color) {
		this._color = color;
	}
	public double getHighMargin() {
		return _highMargin;
	}
	public void setHighMargin(double highMargin) {
		this._highMargin = highMargin;
	}
	public double getLowMargin() {
		return _lowMargin;
	}
	public void setLowMargin(double lowMargin) {
		this._lowMargin = lowMargin;
	}
	public WilliamsRIndicatorConfig() {
		// Defaults are an R of 12, a red line, margins of -20 and -80 widened from int to double,
		// and an empty name, description and group.
		this("", "", 12, Color.RED, -20, -80, "");
	}
	public WilliamsRIndicatorConfig(String name, String description,
			int r, int color, double highMargin, double lowMargin, String group) {
		super(name, description, null, true, null, null, null, group);
		this._r = r;
		this._color = color;
		this._highMargin = highMargin;
		this._lowMargin = lowMargin;
	}

	@Override
	public void updateName() {
		// For an R of 12, the name is the root name followed by (12).
		setName(this.getRootName() + "(" + this._r + ")");
	}

	@Override
	public void initialize() {
		Context c = ChartApplication.getAppContext();
		List<IndicatorElement> elList = new ArrayList<IndicatorElement>();
		IndicatorElement el;
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_R), _r, ElementType.Int, true);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_HighMargin), _highMargin, ElementType.Number, true);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_LowMargin), _lowMargin, ElementType.Number, true);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_Color), _color, ElementType.Color, false);
		elList.add(el);
		Hashtable<Integer, PrefConfig> prefHash = new Hashtable<Integer, PrefConfig> ();
		prefHash.put(0, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Parameter), new IntPref()));
		// Each margin gets its own LowMarginPrefEditor instance, including the high margin at key
		// 1.
		prefHash.put(1, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Parameter), new LowMarginPrefEditor()));
		prefHash.put(2, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Parameter), new LowMarginPrefEditor()));
		prefHash.put(3, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Color), null));
		this.setElements(elList.toArray(new IndicatorElement[elList.size()]));
		this.setPrefConfigs(prefHash);
		this.setElementCheckIndexes(new int[]{0});
		// Only a null group gets this fallback. The no-argument constructor supplies an empty
		// string instead.
		if ( getGroup() == null ) setGroup(c.getString(StringIds.IndicatorGroup_Overbought));
	}
	@Override
	public void updateDisplayList() {
		// Values are parsed from their toString text, so a value of 12.0 here throws
		// NumberFormatException.
		_r = Integer.parseInt(getElements()[0].getValue().toString());	
		_highMargin = Double.parseDouble(getElements()[1].getValue().toString());
		_lowMargin = Double.parseDouble(getElements()[2].getValue().toString());
		// The color is read from index 3, last in initialize's order, not second as in the
		// constructor.
		_color = Integer.parseInt(getElements()[3].getValue().toString());
		updateName();
	}
}
