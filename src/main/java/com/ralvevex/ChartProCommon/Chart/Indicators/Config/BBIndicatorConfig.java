/*
 * Holds the settings of a band indicator: an integer period, a decimal multiplier and three line
 * colors. The constructor only stores the values. initialize turns them into five editable
 * elements, each with a preference config under the same position key. updateDisplayList parses
 * the element values back into the fields by those positions and rebuilds the name, so it reads
 * getElements() and relies on initialize having run first.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Preferences.DecimalPrefConfig;
import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;

public class BBIndicatorConfig extends IndicatorConfig{
    /**
     * Period, stored in element 0 and shown first in the name.
     */
    private int _n;
    public double _k;
    public int _upColor, _midColor, _downColor;

    public int getDownColor() {
        return _downColor;
    }

    public double getK() {
        return _k;
    }

    public int getMidColor() {
        return _midColor;
    }

    public int getN() {
        return _n;
    }

    public int getUpColor() {
        return _upColor;
    }

    /**
     * Defaults are period 20, multiplier 2.0, blue outer lines, a dark gray middle line, and an
     * empty name, root name and group.
     */
    public BBIndicatorConfig(){
        this("","",20,2.0,Color.BLUE,Color.DKGRAY,Color.BLUE, "");
    }

    public BBIndicatorConfig(String name, String rootName, int n, double k, int upColor, int midColor, int downColor, String group){
        super(name, rootName, null, false, null,null,null,group);
        _n = n;
        _k = k;
        _upColor = upColor;
        _midColor = midColor;
        _downColor = downColor;
    }

    @Override
    public void initialize() {
        Context c = ChartApplication.getAppContext();

        // The order of these elements sets the index that updateDisplayList reads each value from.
        // Reordering them requires the same change there and in the preference keys below.
        ArrayList<IndicatorElement> elements = new ArrayList<IndicatorElement>();
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.periodLabel), _n, ElementType.Int, true));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.kLabel), _k, ElementType.Number, true));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.upColorLabel), _upColor, ElementType.Color,false));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.midColorLabel), _midColor, ElementType.Color,false));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.downColorLabel), _downColor, ElementType.Color,false));

        // Keys match element positions. The two parameters get an integer and a decimal
        // preference, and the three colors get none.
        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        prefConfigs.put(0, new PrefConfig(c.getResources().getString(StringIds.parameterPrefTitle), new IntPref()));
        prefConfigs.put(1, new PrefConfig(c.getResources().getString(StringIds.parameterPrefTitle), new DecimalPrefConfig()));
        prefConfigs.put(2, new PrefConfig(c.getResources().getString(StringIds.colorPrefTitle), null));
        prefConfigs.put(3, new PrefConfig(c.getResources().getString(StringIds.colorPrefTitle),null));
        prefConfigs.put(4, new PrefConfig(c.getResources().getString(StringIds.colorPrefTitle),null));

        setElements(elements.toArray(new IndicatorElement[elements.size()]));
        setPrefConfigs(prefConfigs);
        // Only indexes 0 and 1, the period and multiplier elements, are passed.
        setElementCheckIndexes(new int[]{0,1});
        if (getGroup() == null) setGroup(c.getString(StringIds.bandsGroup));
    }

    public void setN(int n) {
        _n = n;
    }

    public void setK(double k) {
        _k = k;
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
        // Each value goes through toString and a parse. A non-numeric value throws
        // NumberFormatException before the later fields are assigned.
        _n = Integer.parseInt(getElements()[0].getValue().toString());
        _k = Double.parseDouble(getElements()[1].getValue().toString());
        _upColor = Integer.parseInt(getElements()[2].getValue().toString());
        _midColor = Integer.parseInt(getElements()[3].getValue().toString());
        _downColor = Integer.parseInt(getElements()[4].getValue().toString());
        updateName();
    }

    @Override
    public void updateName(){
        // Root name "BB" with period 20 and multiplier 2.0 gives "BB(20,2.0)". Colors never appear
        // in the name.
        setName(getRootName()+"("+_n+","+_k+")");
    }
}
