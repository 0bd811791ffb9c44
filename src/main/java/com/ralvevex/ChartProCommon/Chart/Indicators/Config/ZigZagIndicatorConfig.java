/*
 * Holds settings for an indicator with one decimal deviation and a line color. initialize exposes
 * them as two elements, deviation then color, with a decimal preference editor for the deviation.
 * updateDisplayList reads them back by position and refreshes the name.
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
import java.util.List;

/**
 * ジグザグ
 */
public class ZigZagIndicatorConfig extends IndicatorConfig {

	/**
	 * 偏差率
	 */
	private double _deviation;
	
	/**
	 * 色
	 */
	private int _color;
	
	/**
	 * 偏差率を取得します。 
	 * @return 偏差率 
	 */
	public double getDeviation() {
		return _deviation;
	}
	public void setDeviation(double deviation) {
		this._deviation = deviation;
	}
	public int getColor() {
		return _color;
	}
	public void setColor(int color) {
		this._color = color;
	}

	public ZigZagIndicatorConfig(){
		// The int 5 widens to a deviation of 5.0, and the line defaults to red.
		this("", "", 5, Color.RED, "");
	}
	public ZigZagIndicatorConfig(String name, String description, double deviation, int color, String group) {
		super(name, description, null, false, null, null, null, group);
		this._deviation = deviation;
		this._color = color;
	}

	@Override
	public void updateName() {
		// Concatenating a double prints a decimal point, so a deviation of 5 gives the root name
		// followed by (5.0).
		setName(this.getRootName() + "(" + _deviation + ")");
	}

	@Override
	public void initialize() {
		Context c = ChartApplication.getAppContext();
		List<IndicatorElement> elList = new ArrayList<IndicatorElement>();
		IndicatorElement el;
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_Deviation), _deviation, ElementType.Number, true);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_Color), _color, ElementType.Color, false);
		elList.add(el);
		Hashtable<Integer, PrefConfig> prefHash = new Hashtable<Integer, PrefConfig> ();
		// Key 0 pairs the Number deviation with DecimalPrefConfig, and the color at key 1 has no
		// editor.
		prefHash.put(0, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Parameter), new DecimalPrefConfig()));
		prefHash.put(1, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Color), null));
		this.setElements(elList.toArray(new IndicatorElement[elList.size()]));
		this.setPrefConfigs(prefHash);
		this.setElementCheckIndexes(new int[]{0});
		// The fallback group applies only when the group is null, not to the empty group from the
		// no-argument constructor.
		if ( getGroup() == null ) setGroup(c.getString(StringIds.IndicatorGroup_Other));
	}
	@Override
	public void updateDisplayList() {
		// Double.parseDouble accepts both 5 and 5.0, but the color text must be a plain integer
		// for parseInt.
		_deviation = Double.parseDouble(getElements()[0].getValue().toString());
		_color = Integer.parseInt(getElements()[1].getValue().toString());
		updateName();
	}
}
