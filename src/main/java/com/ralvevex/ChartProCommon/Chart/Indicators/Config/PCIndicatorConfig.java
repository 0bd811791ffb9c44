/*
 * Holds a period, upper and lower percentages, and three colors: the EMA line, up and down.
 * initialize exposes them as six elements in that order, indexes 0 to 5, with captions and
 * validators keyed by the same indexes. updateDisplayList parses each index back into its field
 * and rebuilds the name from the period and both percentages. Unlike the MACD and oscillator
 * configurations, initialize does not touch the group, so it stays as passed to the constructor.
 * initialize must run before updateDisplayList, because updateDisplayList reads six elements by
 * position.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.MarginPrefEditor;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefValidator;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;

public class PCIndicatorConfig extends IndicatorConfig {

    private int _n;
    private double _upperPercent;
    private double _lowerPercent;
    private int _emaColor;
    private int _upColor;
    private int _downColor;

    public PCIndicatorConfig() {
        // Default: period 14, both percentages 6 (stored as 6.0), yellow EMA line, and red for
        // both up and down, with empty name, root and group.
        this("", "", 14, 6, 6, Color.YELLOW, Color.RED, Color.RED, "");
    }

    public PCIndicatorConfig(String name, String rootName, int n, double upperPercent, double lowerPercent, int emaColor, int upColor, int downColor, String group) {
        super(name, rootName, null, false, null, null, null, group);
        _n = n;
        _upperPercent = upperPercent;
        _lowerPercent = lowerPercent;
        _emaColor = emaColor;
        _upColor = upColor;
        _downColor = downColor;
    }

    public int getDownColor() {
        return _downColor;
    }

    public int getEmaColor() {
        return _emaColor;
    }

    public double getLowerPercent() {
        return _lowerPercent;
    }

    public int getN() {
        return _n;
    }

    public int getUpColor() {
        return _upColor;
    }

    public double getUpperPercent() {
        return _upperPercent;
    }

    public void initialize() {

        String focusCaption;
        PrefValidator focusValue;
        Context context = ChartApplication.getAppContext();

        // build custom settings
        ArrayList<IndicatorElement> elemList = new ArrayList<IndicatorElement>();
        // Element order defines the indexes: 0 period, 1 upper percent, 2 lower percent, 3 EMA
        // line color, 4 up color, 5 down color.
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.ma_pref_desc_n_period), _n, ElementType.Int, true));
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.pc_pref_desc_upper_percentage), _upperPercent, ElementType.Number, true));
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.pc_pref_desc_lower_percentage), _lowerPercent, ElementType.Number, true));
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.pref_desc_ema_line_color), _emaColor, ElementType.Color, false));
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.pref_desc_up_color), _upColor, ElementType.Color, false));
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.pref_desc_down_color), _downColor, ElementType.Color, false));

        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        focusCaption = context.getResources().getString(StringIds.chart_pref_desc_ema_period);
        focusValue = new IntPref();
        prefConfigs.put(0, new PrefConfig(focusCaption, focusValue));

        focusCaption = context.getResources().getString(StringIds.chart_pref_desc_ema_period);
        // Each percentage gets its own MarginPrefEditor instance instead of one shared validator.
        focusValue = new MarginPrefEditor();
        prefConfigs.put(1, new PrefConfig(focusCaption, focusValue));

        focusCaption = context.getResources().getString(StringIds.chart_pref_desc_ema_period);
        focusValue = new MarginPrefEditor();
        prefConfigs.put(2, new PrefConfig(focusCaption, focusValue));

        focusCaption = context.getResources().getString(StringIds.chart_pref_desc_color);
        // The three color keys 3 to 5 share a caption and have no validator.
        focusValue = null;
        prefConfigs.put(3, new PrefConfig(focusCaption, focusValue));
        prefConfigs.put(4, new PrefConfig(focusCaption, focusValue));
        prefConfigs.put(5, new PrefConfig(focusCaption, focusValue));

        // set all settings
        setElements(elemList.toArray(new IndicatorElement[elemList.size()]));
        setPrefConfigs(prefConfigs);
        // Checks the period and both percentages. The colors are not checked.
        setElementCheckIndexes(new int[] {0, 1, 2});
    }

    public void setDownColor(int downColor) {
        _downColor = downColor;
    }

    public void setEMAColor(int emaColor) {
        _emaColor = emaColor;
    }

    public void setLowerPercent(double lowerPercent) {
        _lowerPercent = lowerPercent;
    }

    public void setN(int n) {
        _n = n;
    }

    public void setUpColor(int upColor) {
        _upColor = upColor;
    }

    public void setUpperPercent(double upperPercent) {
        _upperPercent = upperPercent;
    }

    public void updateDisplayList() {
        _n = Integer.parseInt(getElements()[0].getValue().toString());
        // Percentages are parsed as doubles, so "6" becomes 6.0. A value that fails to parse
        // throws NumberFormatException after the earlier fields are already overwritten.
        _upperPercent = Double.parseDouble(getElements()[1].getValue().toString());
        _lowerPercent = Double.parseDouble(getElements()[2].getValue().toString());
        _emaColor = Integer.parseInt(getElements()[3].getValue().toString());
        _upColor = Integer.parseInt(getElements()[4].getValue().toString());
        _downColor = Integer.parseInt(getElements()[5].getValue().toString());
        updateName();
    }

    public void updateName() {
        // For example, root "PC" with period 14 and percentages 6 and 6 gives "PC(14,6.0,6.0)".
        // Colors are not part of the name.
        setName(getRootName() + "(" + _n + "," + _upperPercent + "," + _lowerPercent + ")");
    }

}
