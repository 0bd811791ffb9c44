/*
 * Holds a moving-average period, a line color and an optional offset. initialize always exposes
 * the period as element 0 and the color as element 1, and adds the offset as element 2 only when
 * offsets are supported. updateDisplayList reads them back by index and forces the offset to 0
 * when it is not shown. updateName puts the offset in the name only when it is nonzero.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefValidator;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;

public class MAIndicatorConfig extends IndicatorConfig {

    private int _n;
    private int _offset;
    private int _color;
    private boolean _supportsOffset;

    public MAIndicatorConfig() {
        // Default: period 10, offsets supported with offset 0, red line, and empty name, root and
        // group.
        this ("", "", 10, true, 0, Color.RED, "");
    }

    public MAIndicatorConfig(String name, String rootName, int n, boolean inSupportsOffset,
                             int offset, int color, String group) {
        super(name, rootName, null, false, null, null, null, group);
        _n = n;
        _color = color;
        _supportsOffset = inSupportsOffset;
        _offset = offset;
    }

    public int getColor() {
        return _color;
    }

    public int getN() {
        return _n;
    }

    public int getOffset() {
        return _offset;
    }

    public void initialize() {

        String focusCaption;
        PrefValidator focusValue;
        Context context = ChartApplication.getAppContext();

        ArrayList<IndicatorElement> elemList = new ArrayList<IndicatorElement>();

        // configure period, color and offset
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.ma_pref_desc_n_period), _n, ElementType.Int, true));
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.pref_desc_color), _color, ElementType.Color, false));
        // The element count is 3 with offset support and 2 without, and updateDisplayList checks
        // this length before reading index 2.
        if (_supportsOffset) {
            elemList.add(new IndicatorElement(context.getResources().getString(StringIds.ma_pref_desc_offset), _offset, ElementType.Int, true));
        }

        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        focusCaption = context.getResources().getString(StringIds.chart_pref_desc_ema_period);
        focusValue = new IntPref();
        prefConfigs.put(0, new PrefConfig(focusCaption, focusValue));

        focusCaption = context.getResources().getString(StringIds.chart_pref_desc_color);
        focusValue = null;
        prefConfigs.put(1, new PrefConfig(focusCaption, focusValue));

        focusCaption = context.getResources().getString(StringIds.chart_pref_desc_ema_period);
        // Key 2 is registered even when no offset element exists. Its IntPref is built with the
        // bounds -50 and 50.
        focusValue = new IntPref(-50, 50);
        prefConfigs.put(2, new PrefConfig(focusCaption, focusValue));

        // set all settings
        setElements(elemList.toArray(new IndicatorElement[elemList.size()]));
        setPrefConfigs(prefConfigs);
        // Check indexes list only the integer elements that exist, skipping the color at 1.
        setElementCheckIndexes(_supportsOffset ? new int[] {0, 2} : new int[] {0});
    }

    public void setColor(int color) {
        _color = color;
    }

    public void setN(int n) {
        _n = n;
    }

    public void setOffset(int offset) {
        _offset = offset;
    }

    protected void setSupportsOffset(boolean supportsOffset) {
        _supportsOffset = supportsOffset;
    }

    public boolean supportsOffset() {
        return _supportsOffset;
    }

    public void updateDisplayList() {
        _n = Integer.parseInt(getElements()[0].getValue().toString());
        _color = Integer.parseInt(getElements()[1].getValue().toString());
        // Without a third element or without offset support, any stored offset is dropped to 0,
        // which also removes it from the name.
        _offset = ( getElements().length > 2 && _supportsOffset ) ? Integer.parseInt(getElements()[2].getValue().toString()) : 0;
        updateName();
    }

    public void updateName() {
        // For example, root "MA" with period 10 gives "MA(10)" at offset 0 and "MA(10,-5)" at
        // offset -5.
        if(_offset == 0) {
            setName(getRootName() + "(" + _n + ")");
        } else {
            setName(getRootName() + "(" + _n + "," + _offset + ")");
        }
    }
}
