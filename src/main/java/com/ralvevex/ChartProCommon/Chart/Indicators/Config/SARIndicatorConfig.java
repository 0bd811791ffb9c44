/*
 * Holds the settings of a parabolic SAR indicator: an acceleration factor, its limit and a line
 * color. initialize exposes them as two decimal number elements and one color element. It marks
 * indexes 0 and 1 as the checked elements and gives a default group when the group is null.
 * updateDisplayList parses the three values back by index and rebuilds the name from the two
 * numbers.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Preferences.DecimalPrefConfig;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;

/** パラボリックSARの設定 */
public class SARIndicatorConfig extends IndicatorConfig {

	/**
	 * The default is 0.02 and the limit is 0.2, as set by the no-argument constructor.
	 */
	private double _accFactor;
	private double _accLimit;
	/**
	 * This field is public, so it can be changed directly as well as through setColor.
	 */
	public int _color;
	
	public SARIndicatorConfig(){
		this("", "", 0.02, 0.2, Color.RED, "");
	}

	public SARIndicatorConfig(String name, String rootName, double acc, double accLimit, int color, String group){
		super(name, rootName, null, false, null, null, null, group);
		_accFactor = acc;
		_accLimit = accLimit;
		_color = color;
	}

	
	public double getAccFactor(){
		return _accFactor;
	}
	
	public double getAccLimit(){
		return _accLimit;
	}
	
	public int getColor(){
		return _color;
	}
	
	@Override
	public void initialize(){
		Context c = ChartApplication.getAppContext();
		ArrayList<IndicatorElement> list = new ArrayList<IndicatorElement>();
		// The number elements pass true as their last argument, and these same indexes, 0 and 1,
		// are later given to setElementCheckIndexes; the color element passes false.
		list.add(new IndicatorElement(c.getResources().getString(StringIds.acc_factor), _accFactor, ElementType.Number, true));
		list.add(new IndicatorElement(c.getResources().getString(StringIds.acc_limit), _accLimit, ElementType.Number, true));
		list.add(new IndicatorElement(c.getResources().getString(StringIds.line_color), _color, ElementType.Color, false));
		
		Hashtable<Integer, PrefConfig> prefs = new Hashtable<Integer, PrefConfig>();
		// Both numeric entries use a DecimalPrefConfig editor, and the color entry has no extra
		// preference object.
		prefs.put(0, new PrefConfig(c.getResources().getString(StringIds.number_pref_title), new DecimalPrefConfig()));
		prefs.put(1, new PrefConfig(c.getResources().getString(StringIds.number_pref_title), new DecimalPrefConfig()));
		prefs.put(2, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));

		setElements(list.toArray(new IndicatorElement[]{}));
		setPrefConfigs(prefs);
		
		// Indexes 0 and 1 are the acceleration factor and the limit, in the order they were added
		// above.
		setElementCheckIndexes(new int[]{0, 1});
		// An empty string is not null, so the no-argument constructor's "" group is kept; the
		// localized SAR group is applied only when the group is null.
		if (getGroup() == null){
			setGroup(c.getString(StringIds.sar_group));
		}
	}

    public void setAccFactor(double accFactor) {
        this._accFactor = accFactor;
    }

    public void setAccLimit(double accLimit) {
        this._accLimit = accLimit;
    }

    public void setColor(int color) {
        this._color = color;
    }

    @Override
	public void updateDisplayList() {
		// 設定変数反映
		_accFactor = Double.parseDouble(getElements()[0].getValue().toString());
		// The numbers are parsed with Double.parseDouble and the color with Integer.parseInt, so
		// each element's string form must match its type or the parse throws.
		_accLimit = Double.parseDouble(getElements()[1].getValue().toString());
		_color = Integer.parseInt(getElements()[2].getValue().toString());
		updateName();
	}
	
	@Override
	public void updateName(){
		// With the default values the name becomes the root name followed by "(0.02,0.2)", using
		// Java's default double-to-string conversion.
		setName(getRootName() + "(" + _accFactor + "," + _accLimit + ")");
	}
}
