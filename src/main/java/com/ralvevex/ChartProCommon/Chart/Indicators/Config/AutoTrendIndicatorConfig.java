/*
 * Holds the settings for an automatic trend indicator: an integer period, a trend-break amount and
 * a maximum trend deviation stored as doubles, and the bull and bear trend colors. initialize()
 * builds five IndicatorElement entries and a PrefConfig for each, keyed by the same index. It also
 * assigns the trend group when no group is set. updateDisplayList() parses the edited values back
 * in that order, using Double.parseDouble for the two double fields, and then calls updateName().
 * initialize() has to run first, since updateDisplayList() indexes into getElements().
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.MarginPrefEditor;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AutoTrendIndicatorConfig extends IndicatorConfig {
    private int _n;
    private double _trendBreak;
    private double _maxTrendDeviation;
    private int _bullTrendColor;
    private int _bearTrendColor;

    public AutoTrendIndicatorConfig() {
        // Defaults are a period of 5, a trend break of 3.0, a maximum deviation of 10.0, green for
        // bull trends and red for bear trends, with empty strings for the price field, apply-to
        // and chart type.
        this("", "", 5, 3.0, 10.0, Color.GREEN, Color.RED, "");
    } //c'tor 1

    public AutoTrendIndicatorConfig(String priceField, String applyTo, int n, double trendBreak, double maxTrendDeviation, int bullTrendColor, int bearTrendColor, String chartType
    ) {
        super(priceField, applyTo, null, false, null, null, null, chartType);
        this._n = n;
        this._trendBreak = trendBreak;
        this._maxTrendDeviation = maxTrendDeviation;
        this._bullTrendColor = bullTrendColor;
        this._bearTrendColor = bearTrendColor;
    }

    public int getBearTrendColor() {
        return _bearTrendColor;
    }

    public int getBullTrendColor() {
        return _bullTrendColor;
    }

    public double getMaxTrendDeviation() {
        return _maxTrendDeviation;
    }

    public int getN() {
        return _n;
    }

    public double getTrendBreakValue() {
        return _trendBreak;
    }

    @Override
    /** Initializes the indicator specific element configuration and values.
      */
    public void initialize() {
        Context ctx = ChartApplication.getAppContext();
        List<IndicatorElement> elements = new ArrayList<IndicatorElement>();
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.PERIOD), _n, ElementType.Int, true));
        // The two double settings use ElementType.Number rather than Int, and they are read back
        // with Double.parseDouble, so fractional values such as 2.5 survive the round trip.
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.TREND_BREAK), _trendBreak, ElementType.Number, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.MAX_TREND_DEVIATION), _maxTrendDeviation, ElementType.Number, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.BULL_TREND_COLOR), _bullTrendColor, ElementType.Color, false));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.BEAR_TREND_COLOR), _bearTrendColor, ElementType.Color, false));
        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        // Each key matches an element index: 0 period, 1 trend break, 2 maximum deviation, 3 and 4
        // colors.
        prefConfigs.put(0, new PrefConfig(ctx.getResources().getString(StringIds.PREF_TITLE), new IntPref(3, 20)));
        // The trend break uses a MarginPrefEditor built with Boolean.TRUE instead of an IntPref.
        prefConfigs.put(1, new PrefConfig(ctx.getResources().getString(StringIds.PREF_TITLE), new MarginPrefEditor(Boolean.TRUE)));
        prefConfigs.put(2, new PrefConfig(ctx.getResources().getString(StringIds.PREF_TITLE), new IntPref(3, 1000)));
        prefConfigs.put(3, new PrefConfig(ctx.getResources().getString(StringIds.PREF_COLOR_TITLE), null));
        prefConfigs.put(4, new PrefConfig(ctx.getResources().getString(StringIds.PREF_COLOR_TITLE), null));
        this.setElements(elements.toArray(new IndicatorElement[elements.size()]));
        this.setPrefConfigs(prefConfigs);
        // The three numeric settings are listed here and the two colors are not.
        this.setElementCheckIndexes(new int[]{
                0,
                1,
                2
        });

        // The group is filled in only when none is set, so a group assigned earlier is kept even
        // if initialize() runs again.
        if (this.getGroup() == null)
        {
            this.setGroup(ctx.getString(StringIds.TREND_GROUP));
        }
    }

    public void setBearTrendColor(int color) {
        _bearTrendColor = color;
    }

    public void setBullTrendColor(int color) {
        _bullTrendColor = color;
    }

    public void setMaxTrendDeviation(double amount) {
        _maxTrendDeviation = amount;
    }

    public void setN(int period) {
        _n = period;
    }

    public void setTrendBreakValue(double amount) {
        _trendBreak = amount;
    }

    @Override
    /** Updates the indicator parameters from the element values.
     */
    public void updateDisplayList() {
        // The order of reads must match the element order built in initialize(); a value that does
        // not parse throws before updateName() is reached.
        this._n = Integer.parseInt(this.getElements()[0].getValue().toString());
        this._trendBreak = Double.parseDouble(this.getElements()[1].getValue().toString());
        this._maxTrendDeviation = Double.parseDouble(this.getElements()[2].getValue().toString());
        this._bullTrendColor = Integer.parseInt(this.getElements()[3].getValue().toString());
        this._bearTrendColor = Integer.parseInt(this.getElements()[4].getValue().toString());
        this.updateName();
    }

    @Override
    /** Updates the name label based on the indicator parameters.
     */
    public void updateName() {
        // The name joins the period with the two doubles as Java prints them, e.g. R(5,3.0,10.0)
        // for the defaults under root name R; the colors are left out.
        this.setName(this.getRootName() + "(" + _n + "," + _trendBreak + "," + _maxTrendDeviation + ")");
    }


}
