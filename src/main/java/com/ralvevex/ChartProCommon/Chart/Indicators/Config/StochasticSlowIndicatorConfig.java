/*
 * Extends the fast stochastic configuration with a K smoothing period, inserted as a third element
 * so the layout becomes K, D, K smooth, K color, D color, high margin, low margin. initialize lets
 * the parent build its six elements, then rebuilds the array with the smoothing element after
 * index 1. It also replaces the preference map and checked indexes to match the seven slots.
 * updateDisplayList reads all seven slots back, using the parent's setters for the inherited
 * values, and names the indicator with all three periods.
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

public class StochasticSlowIndicatorConfig extends StochasticFastIndicatorConfig{
	public int _kSmooth;

	public StochasticSlowIndicatorConfig(){
		// Same defaults as the fast configuration, plus a smoothing period of 3.
		this("", "", 5, 3, 3, Color.YELLOW, Color.RED, 80, 20, "");
	}
	
	public StochasticSlowIndicatorConfig(String name, String rootName, int k, int d, int kSmooth,
                                         int kColor, int dColor, double highMargin, double lowMargin, String group){
		super(name, rootName, k, d, kColor, dColor, highMargin, lowMargin, group);
		_kSmooth = kSmooth;
	}
	
	public int getKSmooth() {
		return _kSmooth;
	}
	
	@Override
	public void initialize() {
		// Must run first: it fills the parent's six elements that are copied below and may already
		// set the group.
		super.initialize();
		
		Context context = ChartApplication.getAppContext();
		IndicatorElement[] baseElements = this.getElements();
		
		List<IndicatorElement> values = new ArrayList<IndicatorElement>();
		// Copying each parent element and inserting after index 1 shifts the colors to indexes 3
		// and 4 and the margins to 5 and 6.
		for (int i = 0; i < baseElements.length; i++){
			values.add(baseElements[i]);
			if (i == 1)
				values.add(new IndicatorElement(context.getResources().getString(StringIds.kSmoothLabel), _kSmooth, ElementType.Int, true));
		}
		
		// The parent's map is replaced wholesale, because its keys 2 to 5 now point at different
		// kinds of element.
		Hashtable<Integer, PrefConfig> preference = new Hashtable<Integer, PrefConfig>();
		preference.put(0, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new IntPref()));
		preference.put(1, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new IntPref()));
		preference.put(2, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new IntPref()));
		preference.put(3, new PrefConfig(context.getResources().getString(StringIds.colorsCategory), null));
		preference.put(4, new PrefConfig(context.getResources().getString(StringIds.colorsCategory), null));
		preference.put(5, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new MarginPrefEditor()));
		preference.put(6, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new MarginPrefEditor()));
		
		this.setElements(values.toArray(new IndicatorElement[values.size()]));
		this.setPrefConfigs(preference);
		// Indexes 0, 1 and 2 are the three period elements.
		this.setElementCheckIndexes(new int[]{0, 1, 2});
		if (this.getGroup() == null)
			this.setGroup(context.getString(StringIds.oscillatorGroup));
	}

	public void setKSmooth(int kSmooth) {
		this._kSmooth = kSmooth;
	}

	@Override
	public void updateDisplayList() {
		// The inherited check compares against the seven-entry map and appends the two margins if
		// the counts differ.
		fixCompatibilityIssues();
		// Setters are used because the parent's fields are private; indexes follow the seven-slot
		// layout built in initialize.
		this.setK(Integer.parseInt(this.getElements()[0].getValue().toString()));
		this.setD(Integer.parseInt(this.getElements()[1].getValue().toString()));
		this._kSmooth = Integer.parseInt(this.getElements()[2].getValue().toString());
		this.setKColor(Integer.parseInt(this.getElements()[3].getValue().toString()));
		this.setDColor(Integer.parseInt(this.getElements()[4].getValue().toString()));
		this.setHighMargin(Double.parseDouble(this.getElements()[5].getValue().toString()));
		this.setLowMargin(Double.parseDouble(this.getElements()[6].getValue().toString()));
		
		updateName();
	}
	
	@Override
	public void updateName() {
		// With root name "Stoch", K 5, D 3 and smoothing 3, the name becomes "Stoch(5,3,3)".
		this.setName(this.getRootName() + "(" + this.getK() + "," + this.getD() + "," + this._kSmooth + ")");
	}
}
