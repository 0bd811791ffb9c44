/*
 * Adds S2 and R2 colors to the one-level pivot config, for five colors in all. The parent keeps
 * its three colors private, so this class reads and writes them through the inherited getters and
 * setters. initialize lays out five color elements in the order pivot, S1, R1, S2, R2.
 * updateDisplayList parses them back by those same indexes and then refreshes the name with the
 * inherited updateName, which uses the root name alone.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * ピボットポイントの設定
 *
 */
public class PivotPoint2LevelConfig extends PivotPoint1LevelConfig {

	/**
	 * The second-level colors live here, and the pivot, S1 and R1 colors stay in the parent class.
	 */
	private int _support2Color;
	private int _resistance2Color;

	public PivotPoint2LevelConfig(){
		// The defaults use the same pattern as the parent, with red for support and green for
		// resistance on both levels.
		this("", "", Color.LTGRAY, Color.RED, Color.GREEN, Color.RED, Color.GREEN, "");
	}

	public PivotPoint2LevelConfig(String name, String rootName, int pivotColor, int s1Color, int r1Color, int s2Color, int r2Color, String group){
		// The parent constructor stores the pivot, S1 and R1 colors, and this constructor then
		// stores the level-2 colors.
		super(name, rootName, pivotColor, s1Color, r1Color, group);

		_support2Color = s2Color;
		_resistance2Color = r2Color;
	}

	/**
	 * R2の線色
	 */
	public int getResistance2Color(){
		return _resistance2Color;
	}

    /**
     * S2の線色
     */
    public int getSupport2Color(){
        return _support2Color;
    }

	@Override
	public void initialize() {
		Context c = ChartApplication.getAppContext();
		ArrayList<IndicatorElement> list = new ArrayList<IndicatorElement>();
        // This override replaces the parent's list completely, so the first three elements are
        // built again here from the getters, with level-numbered labels.
        list.add(new IndicatorElement(c.getResources().getString(StringIds.pivot_color), getPivotColor(), ElementType.Color, false));
        list.add(new IndicatorElement(c.getResources().getString(StringIds.support1_color), getSupport1Color(), ElementType.Color, false));
        list.add(new IndicatorElement(c.getResources().getString(StringIds.resistance1_color), getResistance1Color(), ElementType.Color, false));
        list.add(new IndicatorElement(c.getResources().getString(StringIds.support2_color), _support2Color, ElementType.Color, false));
        list.add(new IndicatorElement(c.getResources().getString(StringIds.resistance2_color), _resistance2Color, ElementType.Color, false));

		// There are five keys, one for each element index, and each uses the color preference
		// title.
		Hashtable<Integer, PrefConfig> prefs = new Hashtable<Integer, PrefConfig>();
		prefs.put(0, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));
		prefs.put(1, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));
		prefs.put(2, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));
		prefs.put(3, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));
		prefs.put(4, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));

		// setElements and setPrefConfigs overwrite whatever the parent class set, so only this
		// five-element layout is in effect.
		setElements(list.toArray(new IndicatorElement[]{}));
		setPrefConfigs(prefs);
	}

    public void setResistance2Color(int resistance2Color) {
        this._resistance2Color = resistance2Color;
    }

    public void setSupport2Color(int support2Color) {
        this._support2Color = support2Color;
    }

    @Override
	public void updateDisplayList() {
		// Indexes 0 to 4 must match the order used in initialize; if the array holds fewer than
		// five elements, this throws ArrayIndexOutOfBoundsException.
		IndicatorElement[] elements = getElements();

		// 設定変数反映
		setPivotColor(	 Integer.parseInt(elements[0].getValue().toString()));
        // The level-1 values go through the parent's setters because its fields are private.
        setSupport1Color(  Integer.parseInt(elements[1].getValue().toString()));
        setResistance1Color(  Integer.parseInt(elements[2].getValue().toString()));
        // The level-2 values are written straight into this class's own fields.
        _support2Color = Integer.parseInt(elements[3].getValue().toString());
        _resistance2Color = Integer.parseInt(elements[4].getValue().toString());

		// updateName is not overridden here, so the parent version sets the name to the root name
		// only.
		updateName();
	}
}
