/*
 * Configures an SMI indicator by reusing the fast stochastic config: the K and D periods and
 * colors serve as the SMI and signal settings, and a separate signal period is added. initialize
 * builds seven elements: three int periods, two colors and the high and low margin elements taken
 * from the parent. updateDisplayList writes each edited value back through the parent's setters,
 * or into _signalN, by the same indexes. updateName then lists the three periods.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.LowMarginPrefEditor;
import com.ralvevex.ChartProCommon.Chart.Preferences.MarginPrefEditor;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * SMIインジケータの設定
 *
 */
public class SMIIndicatorConfig extends StochasticFastIndicatorConfig {

	/**
	 * The signal period is the only setting stored in this class; the periods, colors and margins
	 * are handled by StochasticFastIndicatorConfig.
	 */
	private int _signalN;

	public SMIIndicatorConfig(){
		// The defaults are K=10, D=3, a signal period of 3, a white SMI line, a red signal line,
		// and margins of 80 and 20.
		this("", "", 10, 3, 3, Color.WHITE, Color.RED, 80, 20, "");
	}

	public SMIIndicatorConfig(String name, String rootName, int k, int d, int signalN, int kColor, int dColor, double highMargin, double lowMargin, String group){
		// Every argument except signalN goes to the fast stochastic constructor in the same order,
		// so kColor is used as the SMI color and dColor as the signal color.
		super(name, rootName, k, d, kColor, dColor, highMargin, lowMargin, group);
		_signalN = signalN;
	}

	/**
	 * SMIの線色
	 */
	public int getSMIColor(){
		// These two getters return the parent's K and D colors under SMI names, so setKColor and
		// setDColor change them.
		return getKColor();
	}

	/**
	 * Signalの線色
	 */
	public int getSignalColor(){
		return getDColor();
	}

	/**
	 * Signalの期間
	 */
	public int getSignalN(){
		return _signalN;
	}

	@Override
	public void initialize() {
		Context c = ChartApplication.getAppContext();
		ArrayList<IndicatorElement> list = new ArrayList<IndicatorElement>();
		// Indexes 0 to 2 are int periods, which pass true and are listed in setElementCheckIndexes
		// below; indexes 3 and 4 are colors and pass false.
		list.add(new IndicatorElement(c.getResources().getString(StringIds.k_period), getK(), ElementType.Int, true));
		list.add(new IndicatorElement(c.getResources().getString(StringIds.d_period), getD(), ElementType.Int, true));
		list.add(new IndicatorElement(c.getResources().getString(StringIds.signal_period), _signalN, ElementType.Int, true));
		list.add(new IndicatorElement(c.getResources().getString(StringIds.smi_color), getSMIColor(), ElementType.Color, false));
		list.add(new IndicatorElement(c.getResources().getString(StringIds.signal_color), getSignalColor(), ElementType.Color, false));
		// The margin elements come ready-made from the parent class and sit at indexes 5 and 6.
		list.add(getHighMarginElement());
		list.add(getLowMarginElement());

		Hashtable<Integer, PrefConfig> prefs = new Hashtable<Integer, PrefConfig>();
		// Each period is edited with an IntPref, and the two color entries have no extra
		// preference object.
		prefs.put(0, new PrefConfig(c.getResources().getString(StringIds.number_pref_title), new IntPref()));
		prefs.put(1, new PrefConfig(c.getResources().getString(StringIds.number_pref_title), new IntPref()));
		prefs.put(2, new PrefConfig(c.getResources().getString(StringIds.number_pref_title), new IntPref()));
		prefs.put(3, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));
		prefs.put(4, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));
		// The high margin at index 5 uses MarginPrefEditor, and the low margin at index 6 uses
		// LowMarginPrefEditor.
		prefs.put(5, new PrefConfig(c.getResources().getString(StringIds.number_pref_title), new MarginPrefEditor()));
		prefs.put(6, new PrefConfig(c.getResources().getString(StringIds.number_pref_title), new LowMarginPrefEditor()));

		setElements(list.toArray(new IndicatorElement[]{}));
		setPrefConfigs(prefs);

		// Only the three period indexes are checked; the colors and margins are not included.
		setElementCheckIndexes(new int[]{0, 1, 2});
		// Only a null group is replaced with the localized SMI group; the default "" group is
		// kept.
		if (getGroup() == null){
			setGroup(c.getString(StringIds.smi_group));
		}
	}

	@Override
	public void updateDisplayList() {
		// 設定変数反映
		setK(Integer.parseInt(getElements()[0].getValue().toString()));
		// The periods and colors are parsed as ints and the margins as doubles, matching the
		// element types set up in initialize.
		setD(Integer.parseInt(getElements()[1].getValue().toString()));
		_signalN = Integer.parseInt(getElements()[2].getValue().toString());
		setKColor(	 Integer.parseInt(getElements()[3].getValue().toString()));
		setDColor(	 Integer.parseInt(getElements()[4].getValue().toString()));
		setHighMargin(	Double.parseDouble(getElements()[5].getValue().toString()));
		setLowMargin(	Double.parseDouble(getElements()[6].getValue().toString()));

		updateName();
	}

	@Override
	public void updateName(){
		// With the defaults the name is the root name followed by "(10,3,3)": the K period, the D
		// period and the signal period.
		setName(getRootName() + "(" + getK() + "," + getD() + "," + _signalN + ")");
	}

}
