/*
 * Holds the settings for an Aroon indicator: a period and the up and down colors. initialize()
 * turns the three fields into IndicatorElement entries, with PrefConfig editors keyed by the same
 * indexes. updateDisplayList() reads the edited values back by those indexes (0 period, 1 up
 * color, 2 down color) and rebuilds the name. initialize() must run before updateDisplayList(),
 * because the latter indexes into getElements().
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AroonIndicatorConfig extends IndicatorConfig {
    private int _n;
    private int _upColor;
    private int _downColor;

    public AroonIndicatorConfig() {
        // Defaults are an empty price field, apply-to and chart type, a period of 25, green for up
        // and red for down.
        this("", "", 25, Color.GREEN, Color.RED, "");
    } //c'tor 1

    public AroonIndicatorConfig(String priceField, String applyTo, int n, int upColor, int downColor, String chartType) {
        super(priceField, applyTo, null, true, null, null, null, chartType);
        this._n = n;
        this._upColor = upColor;
        this._downColor = downColor;
    }

    public int getDownColor() {
        return _downColor;
    }

    public int getN() {
        return _n;
    }

    public int getUpColor() {
        return _upColor;
    }

    @Override
    public void initialize() {
        Context ctx = ChartApplication.getAppContext();
        List<IndicatorElement> elements = new ArrayList<IndicatorElement>();
        // The order of these adds fixes the indexes that the prefConfigs keys, the check indexes
        // and updateDisplayList() all rely on, so reordering means changing all four places.
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.PERIOD), _n, ElementType.Int, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.UP_COLOR), _upColor, ElementType.Color, false));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.DOWN_COLOR), _downColor, ElementType.Color, false));
        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        // Only the period gets an IntPref editor; the two color entries carry the color title and
        // a null editor.
        prefConfigs.put(0, new PrefConfig(ctx.getResources().getString(StringIds.PREF_TITLE), new IntPref()));
        prefConfigs.put(1, new PrefConfig(ctx.getResources().getString(StringIds.PREF_COLOR_TITLE), null));
        prefConfigs.put(2, new PrefConfig(ctx.getResources().getString(StringIds.PREF_COLOR_TITLE), null));
        this.setElements(elements.toArray(new IndicatorElement[elements.size()]));
        this.setPrefConfigs(prefConfigs);
        // Only index 0, the period, is listed here; the color elements are left out.
        this.setElementCheckIndexes(new int[]{
                0
        });
    }

    public void setDownColor(int color) {
        _downColor = color;
    }

    public void setN(int period) {
        _n = period;
    }

    public void setUpColor(int color) {
        _upColor = color;
    }

    @Override
    public void updateDisplayList() {
        // Each value goes through toString() and Integer.parseInt(), so an element must print as a
        // plain integer or a NumberFormatException is thrown; colors come back as signed ARGB
        // ints, e.g. Color.RED is -65536.
        this._n = Integer.parseInt(this.getElements()[0].getValue().toString());
        this._upColor = Integer.parseInt(this.getElements()[1].getValue().toString());
        this._downColor = Integer.parseInt(this.getElements()[2].getValue().toString());
        this.updateName();
    }

    @Override
    public void updateName() {
        // With root name R and a period of 25 the name becomes "R(25)"; the colors are not part of
        // it.
        this.setName(this.getRootName() + "(" + this._n + ")");
    }

}
