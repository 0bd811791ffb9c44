/*
 * Holds one period and the colors of three lines named DI plus, DI minus and ADX. initialize
 * creates four elements in that order, keyed to preference configs 0 to 3. updateDisplayList
 * parses the same positions back and refreshes the name. Unlike the other configs here, initialize
 * does not assign a group.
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

public class DMSIndicatorConfig extends IndicatorConfig{

    /**
     * Period, stored in element 0 and shown in the name.
     */
    private int _n;

    public int getN() {
        return _n;
    }

    public int getDIPlusColor() {
        return _diPlusColor;
    }

    public int getDIMinusColor() {
        return _diMinusColor;
    }

    public int getADXColor() {
        return _adxColor;
    }

    /**
     * Line colors, stored at elements 1, 2 and 3.
     */
    private int _diPlusColor;
    private int _diMinusColor;
    private int _adxColor;

    public DMSIndicatorConfig() {
        // Defaults are period 14, green DI plus, red DI minus and a black ADX line.
        this("","",14, Color.GREEN,Color.RED,Color.BLACK, "");
    }

    public DMSIndicatorConfig(String name, String rootName, int n, int diPlusColor, int diMinusColor, int adxColor, String group) {
        super(name, rootName, null, true, null, null, null, group);
        _n = n;
        _diPlusColor = diPlusColor;
        _diMinusColor = diMinusColor;
        _adxColor = adxColor;
    }

    @Override
    public void initialize() {
        Context c = ChartApplication.getAppContext();

        ArrayList<IndicatorElement> elements = new ArrayList<IndicatorElement>();
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.periodLabel), _n, ElementType.Int,true));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.diPlusColorLabel), _diPlusColor, ElementType.Color,false));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.diMinusColorLabel), _diMinusColor, ElementType.Color,false));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.adxColorLabel), _adxColor, ElementType.Color,false));

        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        // Key 0 pairs an integer preference with the period. Keys 1 to 3 carry no preference
        // object for the colors.
        prefConfigs.put(0, new PrefConfig(c.getResources().getString(StringIds.parameterPrefTitle), new IntPref()));
        prefConfigs.put(1, new PrefConfig(c.getResources().getString(StringIds.colorPrefTitle), null));
        prefConfigs.put(2, new PrefConfig(c.getResources().getString(StringIds.colorPrefTitle), null));
        prefConfigs.put(3, new PrefConfig(c.getResources().getString(StringIds.colorPrefTitle), null));

        setElements(elements.toArray(new IndicatorElement[elements.size()]));

        setPrefConfigs(prefConfigs);
        // Only the period element index is passed.
        setElementCheckIndexes(new int[]{0});
    }

    @Override
    public void updateDisplayList() {
        // Each value is read by position with toString and parseInt, so changing the element order
        // in initialize requires the same change here. A non-numeric value throws
        // NumberFormatException.
        _n = Integer.parseInt(getElements()[0].getValue().toString());
        _diPlusColor = Integer.parseInt(getElements()[1].getValue().toString());
        _diMinusColor = Integer.parseInt(getElements()[2].getValue().toString());
        _adxColor = Integer.parseInt(getElements()[3].getValue().toString());
        updateName();
    }

    @Override
    public void updateName() {
        // Root "DMS" with period 14 gives "DMS(14)".
        setName(getRootName() + "(" + _n +")");
    }

    public void setN(int n) {
        _n = n;
    }

    public void setDIPlusColor(int c) {
        _diPlusColor = c;
    }

    public void setDIMinusColor(int c) {
        _diMinusColor = c;
    }

    public void setADXColor(int c) {
        _adxColor = c;
    }

}
