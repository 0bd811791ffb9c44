/*
 * Extends the two-level pivot config with S3 and R3 colors, for seven colors in all. The inherited
 * colors are read and written only through the getters and setters of the parent classes.
 * initialize builds seven color elements in the order pivot, S1, R1, S2, R2, S3, R3, each with a
 * color preference under the same index. updateDisplayList parses the edited values back by those
 * indexes, and the name remains the root name.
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
public class PivotPoint3LevelConfig extends PivotPoint2LevelConfig {

	/**
	 * Only the level-3 colors are stored here, and the lower levels live in the two ancestor
	 * classes.
	 */
	private int _support3Color;
	private int _resistance3Color;

	public PivotPoint3LevelConfig(){
		// The defaults repeat the red-support and green-resistance pattern for all three levels,
		// with a light gray pivot.
		this("", "", Color.LTGRAY, Color.RED, Color.GREEN, Color.RED, Color.GREEN, Color.RED, Color.GREEN, "");
	}

	public PivotPoint3LevelConfig(String name, String rootName, int pivotColor, int s1Color, int r1Color, int s2Color, int r2Color, int s3Color, int r3Color, String group){
		// The constructor chain stores the colors level by level: PivotPoint1LevelConfig stores
		// pivot, S1 and R1, PivotPoint2LevelConfig stores S2 and R2, and this class stores S3 and
		// R3.
		super(name, rootName, pivotColor, s1Color, r1Color, s2Color, r2Color, group);

		_support3Color = s3Color;
		_resistance3Color = r3Color;
	}

	/**
	 * R3の線色
	 */
	public int getResistance3Color(){
		return _resistance3Color;
	}

    /**
     * S3の線色
     */
    public int getSupport3Color(){
        return _support3Color;
    }

	@Override
	public void initialize() {
		Context c = ChartApplication.getAppContext();
		ArrayList<IndicatorElement> list = new ArrayList<IndicatorElement>();
        // The whole list is rebuilt here instead of extending the parent's list, because each
        // initialize override calls setElements with a new array.
        list.add(new IndicatorElement(c.getResources().getString(StringIds.pivot_color), getPivotColor(), ElementType.Color, false));
        list.add(new IndicatorElement(c.getResources().getString(StringIds.support1_color), getSupport1Color(), ElementType.Color, false));
        list.add(new IndicatorElement(c.getResources().getString(StringIds.resistance1_color), getResistance1Color(), ElementType.Color, false));
        list.add(new IndicatorElement(c.getResources().getString(StringIds.support2_color), getSupport2Color(), ElementType.Color, false));
        list.add(new IndicatorElement(c.getResources().getString(StringIds.resistance2_color), getResistance2Color(), ElementType.Color, false));
        // Indexes 5 and 6 hold the level-3 colors, and updateDisplayList expects them in exactly
        // these positions.
        list.add(new IndicatorElement(c.getResources().getString(StringIds.support3_color), _support3Color, ElementType.Color, false));
        list.add(new IndicatorElement(c.getResources().getString(StringIds.resistance3_color), _resistance3Color, ElementType.Color, false));

		// There are seven preference entries keyed 0 to 6, so each element index has a matching
		// color preference.
		Hashtable<Integer, PrefConfig> prefs = new Hashtable<Integer, PrefConfig>();
		prefs.put(0, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));
		prefs.put(1, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));
		prefs.put(2, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));
		prefs.put(3, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));
		prefs.put(4, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));
		prefs.put(5, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));
		prefs.put(6, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));

		// These calls replace the five-element layout that the parent class's initialize would
		// have set.
		setElements(list.toArray(new IndicatorElement[]{}));
		setPrefConfigs(prefs);
	}

    public void setResistance3Color(int resistance3Color) {
        this._resistance3Color = resistance3Color;
    }

    public void setSupport3Color(int support3Color) {
        this._support3Color = support3Color;
    }

    @Override
	public void updateDisplayList() {
		// Each value is parsed with Integer.parseInt on its string form, so every element must
		// hold an integer color; a bad value throws, and any fields after it keep their old
		// colors.
		IndicatorElement[] elements = getElements();

		// 設定変数反映
		setPivotColor(	 	Integer.parseInt(elements[0].getValue().toString()));
        setSupport1Color(      	Integer.parseInt(elements[1].getValue().toString()));
        setResistance1Color(      Integer.parseInt(elements[2].getValue().toString()));
		// The level-2 colors belong to PivotPoint2LevelConfig, so they are set through its
		// setters.
		setSupport2Color(	 	Integer.parseInt(elements[3].getValue().toString()));
        setResistance2Color(      Integer.parseInt(elements[4].getValue().toString()));
        // Only the level-3 fields are assigned directly, because only they are declared in this
        // class.
        _support3Color = Integer.parseInt(elements[5].getValue().toString());
        _resistance3Color = Integer.parseInt(elements[6].getValue().toString());

		// This inherits PivotPoint1LevelConfig.updateName, so the name does not include any color.
		updateName();
	}
}
