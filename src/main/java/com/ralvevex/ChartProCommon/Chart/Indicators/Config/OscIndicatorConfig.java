/*
 * Holds an oscillator's period, high and low margins, line color, and a flag choosing how margins
 * are validated. initialize exposes period, high margin, low margin and color as elements 0 to 3.
 * It keys their captions and validators by the same indexes and gives the group a default when
 * none is set. updateDisplayList parses the elements back into the fields by index and rebuilds
 * the name. Subclasses can call setAllowAllMarginValues before initialize to switch the margin
 * validator. They can also call initialize and then rearrange the elements.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.MarginPrefEditor;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefValidator;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;

public class OscIndicatorConfig extends IndicatorConfig {

    private double _highMargin;
    private double _lowMargin;
    private int _n;
    private int _color;
    /**
     * No constructor sets this, so it starts false and the margins use MarginPrefEditor unless a
     * subclass sets it before initialize.
     */
    private boolean _allowMarginAllValues;

    public OscIndicatorConfig() {
        // Default: period 14, margins 70 and 30 (widened to 70.0 and 30.0), light gray, and empty
        // name, root and group.
        this("", "", 14, 70, 30, Color.LTGRAY, "");
    }

    public OscIndicatorConfig(String name, String rootName, int n, double highMargin, double lowMargin, int color, String group) {
        super(name, rootName, null, true, null, null, null, group);
        _n = n;
        _highMargin = highMargin;
        _lowMargin = lowMargin;
        _color = color;
    }

    protected boolean areAllMarginValuesAllowed() {
        return _allowMarginAllValues;
    }

    public int getColor() {
        return _color;
    }

    public double getHighMargin() {
        return _highMargin;
    }

    public double getLowMargin() {
        return _lowMargin;
    }

    public int getN() {
        return _n;
    }

    public void initialize() {

        String focusCaption;
        PrefValidator focusValue;
        Context context = ChartApplication.getAppContext();

        // create custom settings
        ArrayList<IndicatorElement> elemList = new ArrayList<IndicatorElement>();
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.ma_pref_desc_n_period), _n, ElementType.Int, true));
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.chart_pref_desc_high_margin), _highMargin, ElementType.Number, true));
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.chart_pref_desc_low_margin), _lowMargin, ElementType.Number, true));
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.pref_desc_color), _color, ElementType.Color, false));

        // set preference configuration
        PrefValidator margenPref;
        // The flag is read only here, so changing it after initialize has no effect until
        // initialize runs again. When the flag is set, the validator is an IntPref built with
        // -1000 and 100.
        if(_allowMarginAllValues) {
            margenPref = new IntPref(-1000, 100);
        } else {
            margenPref = new MarginPrefEditor();
        }
        focusCaption = context.getResources().getString(StringIds.chart_pref_desc_ema_period);
        focusValue = new IntPref();
        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        prefConfigs.put(0, new PrefConfig(focusCaption, focusValue));

        focusCaption = context.getResources().getString(StringIds.chart_pref_desc_ema_period);
        // The same validator instance serves both the high margin (key 1) and the low margin (key
        // 2).
        focusValue = margenPref;
        prefConfigs.put(1, new PrefConfig(focusCaption, focusValue));
        prefConfigs.put(2, new PrefConfig(focusCaption, focusValue));

        focusCaption = context.getResources().getString(StringIds.chart_pref_desc_color);
        focusValue = null;
        prefConfigs.put(3, new PrefConfig(focusCaption, focusValue));

        // set all settings
        setElements(elemList.toArray(new IndicatorElement[elemList.size()]));
        setPrefConfigs(prefConfigs);
        // Checks the period and both margins, but not the color.
        setElementCheckIndexes(new int[] {0, 1, 2});
        // Keeps a caller-supplied group and otherwise uses the oscillator group.
        if (this.getGroup() == null) {
            this.setGroup(context.getString(StringIds.indi_group_oscillator));
        }
    }

    protected void setAllowAllMarginValues(boolean allowMarginAllValues) {
        _allowMarginAllValues = allowMarginAllValues;
    }

    public void setColor(int color) {
        _color = color;
    }

    public void setHighMargin(double highMargin) {
        _highMargin = highMargin;
    }

    public void setLowMargin(double lowMargin) {
        _lowMargin = lowMargin;
    }

    public void setN(int n) {
        _n = n;
    }

    public void updateDisplayList() {
        _n = Integer.parseInt(getElements()[0].getValue().toString());
        // Margins are parsed as doubles, so "70" becomes 70.0. A non-numeric value throws
        // NumberFormatException after the fields before it have been updated.
        _highMargin = Double.parseDouble(getElements()[1].getValue().toString());
        _lowMargin = Double.parseDouble(getElements()[2].getValue().toString());
        _color = Integer.parseInt(getElements()[3].getValue().toString());
        updateName();
    }

    public void updateName() {
        // Doubles print with a decimal point: root "Osc" with 14, 70 and 30 gives
        // "Osc(14,70.0,30.0)".
        setName(getRootName() + "(" + _n + "," + _highMargin + "," + _lowMargin + ")");
    }

}
