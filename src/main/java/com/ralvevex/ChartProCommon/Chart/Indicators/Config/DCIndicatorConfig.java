/*
 * Configures a channel indicator with one integer period and three line colors. initialize
 * publishes four elements: the period, then the up, middle and down colors. It keys an integer
 * preference for the period and color preferences for the rest by element position.
 * updateDisplayList parses those positions back and rebuilds the name. The bands group is assigned
 * when no group is set.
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

public class DCIndicatorConfig extends IndicatorConfig{

    /**
     * Period, stored in element 0 and the only value shown in the name.
     */
    private int _n;

    public int getUpColor() {
        return _upColor;
    }

    public int getMidColor() {
        return _midColor;
    }

    public int getDownColor() {
        return _downColor;
    }

    /**
     * Line colors at elements 1, 2 and 3. They are public, so callers may also write them directly
     * instead of using the setters.
     */
    public int _upColor, _midColor, _downColor;

    public int getN() {
        return _n;
    }

    public DCIndicatorConfig() {
        // Period 20, with blue outer lines and a dark gray middle line.
        this("","", 20, Color.BLUE, Color.DKGRAY, Color.BLUE, "");
    }

    public DCIndicatorConfig(String name, String rootName, int n, int upColor, int midColor, int downColor, String group) {
        super(name, rootName, null, false, null, null, null, group);
        _n = n;
        _upColor = upColor;
        _midColor = midColor;
        _downColor = downColor;
    }

    @Override
    public void initialize() {
        Context c = ChartApplication.getAppContext();

        ArrayList<IndicatorElement> elements = new ArrayList<IndicatorElement>();
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.periodLabel), _n, ElementType.Int, true));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.upColorLabel), _upColor, ElementType.Color,false));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.midColorLabel), _midColor, ElementType.Color,false));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.downColorLabel), _downColor, ElementType.Color,false));

        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        prefConfigs.put(0, new PrefConfig(c.getResources().getString(StringIds.parameterPrefTitle), new IntPref()));
        prefConfigs.put(1, new PrefConfig(c.getResources().getString(StringIds.colorPrefTitle), null));
        prefConfigs.put(2, new PrefConfig(c.getResources().getString(StringIds.colorPrefTitle), null));
        prefConfigs.put(3, new PrefConfig(c.getResources().getString(StringIds.colorPrefTitle), null));

        setElements(elements.toArray(new IndicatorElement[elements.size()]));
        setPrefConfigs(prefConfigs);
        // Only the period element is listed, because this config has no multiplier like the band
        // config's.
        setElementCheckIndexes(new int[]{0});
        if (getGroup() == null) setGroup(c.getString(StringIds.bandsGroup));
    }

    public void setN(int n) {
        _n = n;
    }


    public void setUpColor(int upColor) {
        _upColor = upColor;
    }


    public void setMidColor(int midColor) {
        _midColor = midColor;
    }

    public void setDownColor(int downColor) {
        _downColor = downColor;
    }

    @Override
    public void updateDisplayList() {
        // Index order must match initialize. A value that does not parse as an int throws
        // NumberFormatException and leaves the update partly done.
        _n = Integer.parseInt(getElements()[0].getValue().toString());
        _upColor = Integer.parseInt(getElements()[1].getValue().toString());
        _midColor = Integer.parseInt(getElements()[2].getValue().toString());
        _downColor = Integer.parseInt(getElements()[3].getValue().toString());
        updateName();
    }

    @Override
    public void updateName() {
        // Root "DC" with period 20 gives "DC(20)". Colors are not part of the name.
        setName(getRootName()+"("+_n+")");
    }
}
