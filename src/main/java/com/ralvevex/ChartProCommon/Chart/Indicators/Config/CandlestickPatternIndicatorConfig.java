/*
 * Holds two colors, one for up-trend reversals and one for down-trend reversals, and no numeric
 * parameters. initialize exposes them as two color elements with preference configs under keys 0
 * and 1. updateDisplayList reads them back. When only one element is present, it copies the first
 * color into the second and turns on compatibility mode.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;

import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;

public class CandlestickPatternIndicatorConfig extends IndicatorConfig{

    public int getUpTrendReversalColor() {
        return _upTrendReversalColor;
    }

    public int getDownTrendReversalColor() {
        return _downTrendReversalColor;
    }

    private int _upTrendReversalColor;
    private int _downTrendReversalColor;
    /**
     * Set to true only by updateDisplayList when it finds a single element. No code here sets it
     * back to false.
     */
    private boolean _compatibilityMode;

    public boolean isInCompatibilityMode() { return _compatibilityMode;}

    public CandlestickPatternIndicatorConfig() {
        // Both colors default to -1, and the name, root name and group default to empty strings.
        this("","",-1,-1, "");
    }

    public CandlestickPatternIndicatorConfig(String name, String rootName, int upTrendReversalColor, int downTrendReversalColor, String group) {
        super(name, rootName, null, false, null, null, null, group);
        _upTrendReversalColor = upTrendReversalColor;
        _downTrendReversalColor = downTrendReversalColor;
    }
    @Override
    public void initialize() {
        Context c = ChartApplication.getAppContext();

        ArrayList<IndicatorElement> elements = new ArrayList<IndicatorElement>();
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.upTrendReversalColorLabel), _upTrendReversalColor, ElementType.Color,false));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.downTrendReversalColorLabel), _downTrendReversalColor, ElementType.Color,false));

        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        prefConfigs.put(0, new PrefConfig(c.getResources().getString(StringIds.colorPrefTitle), null));
        prefConfigs.put(1, new PrefConfig(c.getResources().getString(StringIds.colorPrefTitle), null));

        // No element check indexes are set, and both elements are colors.
        setElements(elements.toArray(new IndicatorElement[elements.size()]));
        setPrefConfigs(prefConfigs);
        if (getGroup() == null) setGroup(c.getString(StringIds.candlestickGroup));
    }

    @Override
    public void updateDisplayList() {
        _upTrendReversalColor = Integer.parseInt(getElements()[0].getValue().toString());
        // The length check guards the read of index 1, which would otherwise throw
        // ArrayIndexOutOfBoundsException on a one-element array.
        if (getElements().length > 1)
            _downTrendReversalColor = Integer.parseInt(getElements()[1].getValue().toString());
        else {
            // Older configurations store a single color for both reversals
            _downTrendReversalColor = _upTrendReversalColor;
            _compatibilityMode = true;
        }
        // updateName is not overridden here, so the inherited version builds the name.
        updateName();
    }

    public void setDownTrendReversalColor(int downTrendReversalColor) {_downTrendReversalColor = downTrendReversalColor;}
    public void setUpTrendReversalColor(int upTrendReversalColor) { _upTrendReversalColor = upTrendReversalColor;}

}
