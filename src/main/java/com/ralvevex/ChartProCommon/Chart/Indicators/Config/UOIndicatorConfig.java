/*
 * Holds three periods, a line color and high and low margins for an oscillator, and exposes them
 * as six editable elements. initialize places the three periods at indexes 0 to 2, the high and
 * low margins at 3 and 4, and the color last at 5. This differs from the stochastic layout, where
 * colors come before margins. A preference map is keyed by those indexes, the periods are checked,
 * and the group defaults to the oscillator group. updateDisplayList reads the six values back in
 * the same order, and the getAverage/setAverage accessors read and write the three period fields.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.MarginPrefEditor;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UOIndicatorConfig extends IndicatorConfig {
	private int _period1, _period2, _period3, _color;	
	private double _highMargin, _lowMargin;
	
	public UOIndicatorConfig(){
		// Defaults are periods 7, 14 and 28, red, and margins of 70 and 30.
		this("", "", 7, 14, 28, Color.RED, 70, 30, "");
	}
	
	public UOIndicatorConfig(String name, String rootName, int period1, int period2, int period3,
                             int color, double highMargin, double lowMargin, String group){
		super(name, rootName, null, false, null, null, null, group);
		_period1 = period1;
		_period2 = period2;
		_period3 = period3;
		_color = color;
		_highMargin = highMargin;
		_lowMargin = lowMargin;
	}
	
	/**
	 * Returns the first period field; the second and third accessors follow the same pattern.
	 */
	public int getAverage1() {
		return _period1;
	}

	public int getAverage2() {
		return _period2;
	}

	public int getAverage3() {
		return _period3;
	}

	public int getColor() {
		return _color;
	}

	public double getHighMargin() {
		return _highMargin;
	}

	public double getLowMargin() {
		return _lowMargin;
	}

	@Override
	public void initialize() {
		Context context = ChartApplication.getAppContext();
		
		List<IndicatorElement> values = new ArrayList<IndicatorElement>();
		values.add(new IndicatorElement(context.getResources().getString(StringIds.period1Label), _period1, ElementType.Int, true));
		values.add(new IndicatorElement(context.getResources().getString(StringIds.period2Label), _period2, ElementType.Int, true));
		values.add(new IndicatorElement(context.getResources().getString(StringIds.period3Label), _period3, ElementType.Int, true));
		values.add(new IndicatorElement(context.getResources().getString(StringIds.highMarginLabel), _highMargin, ElementType.Number, true));
		values.add(new IndicatorElement(context.getResources().getString(StringIds.lowMarginLabel), _lowMargin, ElementType.Number, true));
		values.add(new IndicatorElement(context.getResources().getString(StringIds.colorLabel), _color, ElementType.Color, false));
		
		// A single MarginPrefEditor instance is shared by both margin entries at keys 3 and 4.
		MarginPrefEditor margin = new MarginPrefEditor();
		Hashtable<Integer, PrefConfig> preference = new Hashtable<Integer, PrefConfig>();
		preference.put(0, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new IntPref()));
		preference.put(1, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new IntPref()));
		preference.put(2, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new IntPref()));
		preference.put(3, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), margin));
		preference.put(4, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), margin));
		preference.put(5, new PrefConfig(context.getResources().getString(StringIds.colorsCategory), null));
		
		setElements(values.toArray(new IndicatorElement[values.size()]));
		setPrefConfigs(preference);
		// Indexes 0, 1 and 2 are the three period elements.
		setElementCheckIndexes(new int[]{0, 1, 2});
		// A group passed to the constructor is kept; the oscillator group is applied only when
		// none is set.
		if (this.getGroup() == null)
			this.setGroup(context.getString(StringIds.oscillatorGroup));
		}

	public void setAverage1(int average1) {
		this._period1 = average1;
	}

	public void setAverage2(int average2) {
		this._period2 = average2;
	}

	public void setAverage3(int average3) {
		this._period3 = average3;
	}

	public void setColor(int color) {
		this._color = color;
	}

	public void setHighMargin(double highMargin) {
		this._highMargin = highMargin;
	}

	public void setLowMargin(double lowMargin) {
		this._lowMargin = lowMargin;
	}

	@Override
	public void updateDisplayList() {
		// No compatibility step runs here, so the element array must already hold six entries in
		// initialize's order, with the color last at index 5.
		_period1 = Integer.parseInt(getElements()[0].getValue().toString());
		_period2 = Integer.parseInt(getElements()[1].getValue().toString());
		_period3 = Integer.parseInt(getElements()[2].getValue().toString());
		// Margins are parsed as doubles, matching the Number elements that initialize creates.
		_highMargin = Double.parseDouble(getElements()[3].getValue().toString());
		_lowMargin = Double.parseDouble(getElements()[4].getValue().toString());
		_color = Integer.parseInt(getElements()[5].getValue().toString());
		updateName();
	}

	@Override
	public void updateName() {
		// With root name "UO" and periods 7, 14 and 28, the name becomes "UO(7,14,28)"; the
		// margins and color are not shown.
		this.setName(getRootName() + "(" + _period1 + "," + _period2 + "," + _period3 + ")");
		
	}
	
}
