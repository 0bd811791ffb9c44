/*
 * Holds a fast stochastic oscillator's K period, D period, two line colors and high and low
 * margins, and mirrors them into editable IndicatorElements. initialize builds six elements in a
 * fixed order (K, D, K color, D color, high margin, low margin), a preference map keyed by those
 * same indexes, and marks indexes 0 and 1 as checked. updateDisplayList reads the edited values
 * back into the fields by the same indexes and rebuilds the name. The element order, the
 * preference keys and the indexes read back must stay in step, and the subclass relies on the
 * margin helpers and fixCompatibilityIssues.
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
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class StochasticFastIndicatorConfig extends IndicatorConfig {
	private int _k, _d;
	private int _kColor, _dColor;
	/**
	 * Margins are kept as doubles and exposed as Number elements, so fractional levels survive the
	 * round trip through updateDisplayList.
	 */
	private double _highMargin, _lowMargin;
	public StochasticFastIndicatorConfig(){
		// Defaults are K 5, D 3, a yellow K line, a red D line and margins of 80 and 20, with
		// empty name, root name and group.
		this("", "", 5, 3, Color.YELLOW, Color.RED, 80, 20, "");
	}
	public StochasticFastIndicatorConfig(String name, String rootName, int k, int d, int kColor, int dColor,
                                         double highMargin, double lowMargin, String group){
		super(name, rootName, null, true, null, null, null, group);
		_k = k;
		_d = d;
		_kColor = kColor;
		_dColor = dColor;
		_highMargin = highMargin;
		_lowMargin = lowMargin;
	}
	
	/**
	 * Any mismatch between the element count and the preference count appends both margins, so the
	 * result lines up only when exactly those two entries are absent. For example, four elements
	 * against six preferences become six, with the margins at indexes 4 and 5 where
	 * updateDisplayList reads them.
	 */
	protected void fixCompatibilityIssues(){
		// Append the margin elements when the element count does not match the preference configs
		IndicatorElement[] elements = getElements();
		
		if (elements.length != getPrefConfigs().size()){
			// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
			// elements are added.
			List<IndicatorElement> values = new ArrayList<IndicatorElement>(Arrays.asList(elements));
			values.add(getHighMarginElement());
			values.add(getLowMarginElement());
			setElements(values.toArray(new IndicatorElement[values.size()]));
		}
	}
	
	public int getD() {
		return _d;
	}

	public int getDColor() {
		return _dColor;
	}

	public double getHighMargin() {
		return _highMargin;
	}

	/**
	 * Builds the element from the current _highMargin field, so the value reflects whatever the
	 * last setter or updateDisplayList stored; it needs the application context to resolve the
	 * label.
	 */
	protected IndicatorElement getHighMarginElement(){
		return new IndicatorElement(ChartApplication.getAppContext().getResources().getString(StringIds.highMarginLabel),
				_highMargin, ElementType.Number, true);
	}

	public int getK() {
		return _k;
	}

	public int getKColor() {
		return _kColor;
	}

	public double getLowMargin() {
		return _lowMargin;
	}

	protected IndicatorElement getLowMarginElement(){
		return new IndicatorElement(ChartApplication.getAppContext().getResources().getString(StringIds.lowMarginLabel),
				_lowMargin, ElementType.Number, true);
	}
	
	@Override
	public void initialize() {
		Context context = ChartApplication.getAppContext();
		List<IndicatorElement> values = new ArrayList<IndicatorElement>();
		values.add(new IndicatorElement(context.getResources().getString(StringIds.kPeriodLabel), _k, ElementType.Int, true));
		values.add(new IndicatorElement(context.getResources().getString(StringIds.dPeriodLabel), _d, ElementType.Int, true));
		values.add(new IndicatorElement(context.getResources().getString(StringIds.kColorLabel), _kColor, ElementType.Color, false));
		values.add(new IndicatorElement(context.getResources().getString(StringIds.dColorLabel), _dColor, ElementType.Color, false));
		values.add(getHighMarginElement());
		values.add(getLowMarginElement());
				
		// Keys are element indexes: the two periods use IntPref editors, the colors get no editor
		// under the colors category, and the margins use MarginPrefEditor.
		Hashtable<Integer, PrefConfig> preference = new Hashtable<Integer, PrefConfig>();
		preference.put(0, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new IntPref()));
		preference.put(1, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new IntPref()));
		preference.put(2, new PrefConfig(context.getResources().getString(StringIds.colorsCategory), null));
		preference.put(3, new PrefConfig(context.getResources().getString(StringIds.colorsCategory), null));
		preference.put(4, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new MarginPrefEditor()));
		preference.put(5, new PrefConfig(context.getResources().getString(StringIds.parametersCategory), new MarginPrefEditor()));
		setElements(values.toArray(new IndicatorElement[values.size()]));
		setPrefConfigs(preference);
		// Indexes 0 and 1 are the K and D period elements.
		setElementCheckIndexes(new int[]{0, 1});
		// A group passed to the constructor is kept; the oscillator group is applied only when
		// none is set.
		if (getGroup() == null)
			this.setGroup(context.getString(StringIds.oscillatorGroup));
	}

	public void setD(int d) {
		this._d = d;
	}

	public void setDColor(int dColor) {
		this._dColor = dColor;
	}

	public void setHighMargin(double highMargin) {
		this._highMargin = highMargin;
	}

	public void setK(int k) {
		this._k = k;
	}

	public void setKColor(int kColor) {
		this._kColor = kColor;
	}

	public void setLowMargin(double lowMargin) {
		this._lowMargin = lowMargin;
	}

	@Override
	public void updateDisplayList() {
		// Runs first so that indexes 4 and 5 exist before they are read; otherwise older element
		// arrays without margins would throw ArrayIndexOutOfBoundsException.
		fixCompatibilityIssues();
		// Values are parsed from their toString text, so a stored Integer or Double round-trips,
		// while non-numeric text throws NumberFormatException.
		_k = Integer.parseInt(getElements()[0].getValue().toString());
		_d = Integer.parseInt(getElements()[1].getValue().toString());
		_kColor = Integer.parseInt(getElements()[2].getValue().toString());
		_dColor = Integer.parseInt(getElements()[3].getValue().toString());
		_highMargin = Double.parseDouble(getElements()[4].getValue().toString());
		_lowMargin = Double.parseDouble(getElements()[5].getValue().toString());
		updateName();
	}

	@Override
	public void updateName() {
		// With root name "Stoch", K 5 and D 3, the name becomes "Stoch(5,3)".
		this.setName(getRootName() + "(" + _k + "," + _d + ")");
		
	}

}
