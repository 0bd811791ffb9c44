/*
 * Holds the three line colors of a one-level pivot point indicator: the pivot, S1 and R1.
 * initialize turns the colors into editable color elements with one color preference per element
 * index. updateDisplayList parses the edited values back into the fields by the same indexes, so
 * the element order in initialize must stay pivot, S1, R1. The name is always just the root name.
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
 * ピボットポイント1段の設定
 *
 */
public class PivotPoint1LevelConfig extends IndicatorConfig {

	/**
	 * Colors are Android ARGB ints, so opaque colors are negative; for example Color.RED is
	 * 0xFFFF0000, which is -65536.
	 */
	private int _pivotColor;
	private int _support1Color;
	private int _resistance1Color;

	public PivotPoint1LevelConfig(){
		// The default constructor gives empty name, root name and group, with light gray for the
		// pivot, red for S1 and green for R1.
		this("", "", Color.LTGRAY, Color.RED, Color.GREEN, "");
	}

	public PivotPoint1LevelConfig(String name, String rootName, int pivotColor, int s1Color, int r1Color, String group){
		// The null and false arguments are passed straight to IndicatorConfig; this class stores
		// all of its own settings in the three color fields.
		super(name, rootName, null, false, null, null, null, group);

		_pivotColor = pivotColor;
		_support1Color = s1Color;
		_resistance1Color = r1Color;
	}
	
	/**
	 * pivotの線色
	 */
	public int getPivotColor(){
		return _pivotColor;
	}


	/**
	 * R1の線色
	 */
	public int getResistance1Color(){
		return _resistance1Color;
	}

    /**
     * S1の線色
     */
    public int getSupport1Color(){
        return _support1Color;
    }

	@Override
	public void initialize() {
		// Labels come from the application context's resources, so the application context must be
		// available before this runs.
		Context c = ChartApplication.getAppContext();
		ArrayList<IndicatorElement> list = new ArrayList<IndicatorElement>();
		// Index 0 is the pivot, 1 is S1 and 2 is R1; updateDisplayList reads the elements back by
		// these positions.
		list.add(new IndicatorElement(c.getResources().getString(StringIds.pivot_color), _pivotColor, ElementType.Color, false));
		list.add(new IndicatorElement(c.getResources().getString(StringIds.support_color), _support1Color, ElementType.Color, false));
        list.add(new IndicatorElement(c.getResources().getString(StringIds.resistance_color), _resistance1Color, ElementType.Color, false));

		// Keys 0 to 2 pair each element index with the same color preference title and no extra
		// preference object.
		Hashtable<Integer, PrefConfig> prefs = new Hashtable<Integer, PrefConfig>();
        prefs.put(0, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));
        prefs.put(1, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));
        prefs.put(2, new PrefConfig(c.getResources().getString(StringIds.color_pref_title), null));

		// The new arrays replace whatever elements and preferences were set before, so calling
		// initialize again rebuilds them from the current fields.
		setElements(list.toArray(new IndicatorElement[]{}));
		setPrefConfigs(prefs);
	}

    public void setPivotColor(int pivotColor) {
        this._pivotColor = pivotColor;
    }

    public void setResistance1Color(int resistance1Color) {
        this._resistance1Color = resistance1Color;
    }

    public void setSupport1Color(int support1Color) {
        this._support1Color = support1Color;
    }

    @Override
	public void updateDisplayList() {
		// Each value is turned into a string and parsed as an int, so a stored color of -65536
		// round-trips as "-65536". A non-integer value throws NumberFormatException and leaves the
		// later fields unchanged.
		IndicatorElement[] elements = getElements();

		// 設定変数反映
		_pivotColor = Integer.parseInt(elements[0].getValue().toString());
		_support1Color = Integer.parseInt(elements[1].getValue().toString());
		_resistance1Color = Integer.parseInt(elements[2].getValue().toString());

		// Refreshing the name after the fields change keeps the displayed name in step with the
		// settings.
		updateName();
	}


	@Override
	public void updateName() {
		// The name takes no parameters, so every pivot config built from the same root shows the
		// same label.
		setName(getRootName());
	}

}
