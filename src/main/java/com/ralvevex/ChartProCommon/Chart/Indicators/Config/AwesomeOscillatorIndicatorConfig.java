/*
 * Holds the settings for an oscillator built from a short and a long SMA period, plus the up and
 * down colors. initialize() turns the four fields into IndicatorElement entries, with PrefConfig
 * editors keyed by the same index, and assigns the momentum group when none is set.
 * updateDisplayList() parses the edited values back by index (0 short, 1 long, 2 up, 3 down) and
 * rebuilds the name. initialize() must be called first, since updateDisplayList() indexes into
 * getElements().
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

public class AwesomeOscillatorIndicatorConfig extends IndicatorConfig {
    private int _shortSmaPeriod;
    private int _longSmaPeriod;
    private int _upColor;
    private int _downColor;

    public AwesomeOscillatorIndicatorConfig() {
        // Defaults are 5 for the short period, 34 for the long period, green for up and red for
        // down, with empty price field, apply-to and chart type.
        this("", "", 5, 34, Color.GREEN, Color.RED, "");
    } //c'tor 1

    public AwesomeOscillatorIndicatorConfig(String priceField, String applyTo, int smPeriod, int lgPeriod, int upColor, int downColor, String chartType
    ) {
        super(priceField, applyTo, null, false, null, null, null, chartType);
        // The constructor takes smPeriod and lgPeriod as the short and long SMA periods, in that
        // order.
        this._shortSmaPeriod = smPeriod;
        this._longSmaPeriod = lgPeriod;
        this._upColor = upColor;
        this._downColor = downColor;
    }

    public int getDownColor() {
        return _downColor;
    }

    public int getLongSmaPeriod() {
        return _longSmaPeriod;
    }

    public int getShortSmaPeriod() {
        return _shortSmaPeriod;
    }

    public int getUpColor() {
        return _upColor;
    }

    @Override
    public void initialize() {
        Context ctx = ChartApplication.getAppContext();
        List<IndicatorElement> elements = new ArrayList<IndicatorElement>();
        // The short period is shown under the fast-SMA label and the long period under the
        // slow-SMA label; these positions are the indexes that updateDisplayList() reads.
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.FAST_SMA), _shortSmaPeriod, ElementType.Int, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.SLOW_SMA), _longSmaPeriod, ElementType.Int, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.UP_COLOR), _upColor, ElementType.Color, false));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.DOWN_COLOR), _downColor, ElementType.Color, false));
        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        // The two periods get IntPref editors; the color entries get the color title and a null
        // editor.
        prefConfigs.put(0, new PrefConfig(ctx.getResources().getString(StringIds.PREF_TITLE), new IntPref()));
        prefConfigs.put(1, new PrefConfig(ctx.getResources().getString(StringIds.PREF_TITLE), new IntPref()));
        prefConfigs.put(2, new PrefConfig(ctx.getResources().getString(StringIds.PREF_COLOR_TITLE), null));
        prefConfigs.put(3, new PrefConfig(ctx.getResources().getString(StringIds.PREF_COLOR_TITLE), null));
        this.setElements(elements.toArray(new IndicatorElement[elements.size()]));
        this.setPrefConfigs(prefConfigs);
        // Only the two period elements, at 0 and 1, are listed; the colors are left out.
        this.setElementCheckIndexes(new int[]{
                0,
                1
        });

        // The momentum group is applied only when no group has been set, so an existing group is
        // not overwritten.
        if (this.getGroup() == null)
        {
            this.setGroup(ctx.getString(StringIds.MOMENTUM_GROUP));
        }
    }

    public void setDownColor(int color) {
        _downColor = color;
    }

    public void setLongSmaPeriod(int period) {
        _longSmaPeriod = period;
    }

    public void setShortSmaPeriod(int period) {
        _shortSmaPeriod = period;
    }

    public void setUpColor(int color) {
        _upColor = color;
    }

    @Override
    public void updateDisplayList() {
        // Each value goes through toString() and Integer.parseInt(); a value that does not parse
        // as an integer throws a NumberFormatException, and the name is then not updated.
        this._shortSmaPeriod = Integer.parseInt(this.getElements()[0].getValue().toString());
        this._longSmaPeriod = Integer.parseInt(this.getElements()[1].getValue().toString());
        this._upColor = Integer.parseInt(this.getElements()[2].getValue().toString());
        this._downColor = Integer.parseInt(this.getElements()[3].getValue().toString());
        this.updateName();
    }

    @Override
    /** Updates the name label based on the indicator parameters.
     */
    public void updateName() {
        // With the defaults and root name R the name becomes "R(5,34)"; the colors are not
        // included.
        this.setName(this.getRootName() + "(" + _shortSmaPeriod + "," + _longSmaPeriod + ")");
    }

}
