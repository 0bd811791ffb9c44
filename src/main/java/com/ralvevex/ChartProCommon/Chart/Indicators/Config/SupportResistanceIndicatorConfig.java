/*
 * Holds a period and two colors for support and resistance lines, and exposes them as three
 * editable elements. initialize builds the period at index 0 and the support and resistance colors
 * at 1 and 2, with a preference map keyed the same way, and marks only the period as checked.
 * Unlike the other configurations here, it leaves the group as passed in. updateDisplayList reads
 * the three values back by index and renames the indicator with the period.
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

public class SupportResistanceIndicatorConfig extends IndicatorConfig {
	private int _n, _supportColor, _resistanceColor;
	
	public SupportResistanceIndicatorConfig(){
		// Defaults are period 2, a red support color and a green resistance color, with empty
		// strings for name, root name and group.
		this("", "", 2, Color.RED, Color.GREEN, "");
	}
			
	public SupportResistanceIndicatorConfig(String name, String rootName, int n, int supportColor, int resistanceColor, String group){
		super(name, rootName, null, false, null, null, null, group);
		_n = n;
		_supportColor = supportColor;
		_resistanceColor = resistanceColor;
	}
	
	public int getN() {
		return _n;
	}

	public int getResistanceColor() {
		return _resistanceColor;
	}

	public int getSupportColor() {
		return _supportColor;
	}

	@Override
	public void initialize() {
		Context context = ChartApplication.getAppContext();
		
		List<IndicatorElement> values = new ArrayList<IndicatorElement>();
		values.add(new IndicatorElement(context.getResources().getString(StringIds.periodLabel), _n, ElementType.Int, true));
		values.add(new IndicatorElement(context.getResources().getString(StringIds.supportColorLabel), _supportColor, ElementType.Color, false));
		values.add(new IndicatorElement(context.getResources().getString(StringIds.resistanceColorLabel), _resistanceColor, ElementType.Color, false));
		
		Hashtable<Integer, PrefConfig> preference = new Hashtable<Integer, PrefConfig>();
		preference.put(0, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new IntPref()));
		// Both colors get no editor and sit under the colors category.
		preference.put(1, new PrefConfig(context.getResources().getString(StringIds.colorsCategory), null));
		preference.put(2, new PrefConfig(context.getResources().getString(StringIds.colorsCategory), null));
		
		setElements(values.toArray(new IndicatorElement[values.size()]));
		setPrefConfigs(preference);
		// Only index 0, the period, is checked; the two color elements are not.
		setElementCheckIndexes(new int[]{0});
	}

	public void setN(int n) {
		this._n = n;
	}

	public void setResistanceColor(int resistanceColor) {
		this._resistanceColor = resistanceColor;
	}

	public void setSupportColor(int supportColor) {
		this._supportColor = supportColor;
	}

	@Override
	public void updateDisplayList() {
		// Indexes must follow the order built in initialize; a shorter element array throws
		// ArrayIndexOutOfBoundsException.
		_n = Integer.parseInt(getElements()[0].getValue().toString());
		_supportColor = Integer.parseInt(getElements()[1].getValue().toString());
		_resistanceColor = Integer.parseInt(getElements()[2].getValue().toString());		
		updateName();
	}

	@Override
	public void updateName() {
		// Only the period appears in the name, so root name "SR" with period 2 gives "SR(2)".
		this.setName(getRootName() + "(" + _n + ")");	
	}
}
