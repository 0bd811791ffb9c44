/*
 * Holds the single line color of a basic on-chart indicator. initialize exposes it as one color
 * element with a color preference at index 0, and updateDisplayList parses that element back into
 * the field and refreshes the name.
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
 * チャート上に描画される基本的なインジケータの設定 
 *
 */
public class SimpleIndicatorConfig extends IndicatorConfig {

	/**
	 * This is an Android ARGB int, red by default.
	 */
	private int _color;
	
	public SimpleIndicatorConfig(){
		this("", "", Color.RED, "");
	}

	public SimpleIndicatorConfig(String name, String rootName, int color, String group){
		super(name, rootName, null, false, null, null, null, group);
		_color = color;
	}
	
	public int getColor(){
		return _color;
	}

	@Override
	public void initialize() {
		Context c = ChartApplication.getAppContext();
		ArrayList<IndicatorElement> list = new ArrayList<IndicatorElement>();
		// There is one element, so the element array and the preference table both have size one,
		// at index 0.
		list.add(new IndicatorElement(c.getResources().getString(StringIds.line_color), _color, ElementType.Color, false));

		Hashtable<Integer, PrefConfig> prefs = new Hashtable<Integer, PrefConfig>();
		// The color preference carries only a title and no extra preference object.
		prefs.put(0, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));

		setElements(list.toArray(new IndicatorElement[]{}));
		setPrefConfigs(prefs);
	}

    public void setColor(int color) {
        this._color = color;
    }

    @Override
	public void updateDisplayList() {
		// 設定変数反映
		_color = Integer.parseInt(getElements()[0].getValue().toString());
		// This class does not override updateName, so the name comes from the IndicatorConfig
		// version of that method.
		updateName();
	}
}
