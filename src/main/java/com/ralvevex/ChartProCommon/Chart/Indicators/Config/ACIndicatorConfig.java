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

public class ACIndicatorConfig extends IndicatorConfig {
    private int _n;
    private int _fastSma;
    private int _slowSma;
    private int _upColor;
    private int _downColor;

    public ACIndicatorConfig() {
        // Defaults are fast 5, slow 34, period 5, green for up and red for down.
        this("", "", 5, 34, 5, Color.GREEN, Color.RED, "");
    } //c'tor 1

    public ACIndicatorConfig(String priceField, String applyTo, int fastSma, int slowSma, int n, int upColor, int downColor, String chartType) {
        super(priceField, applyTo, null, true, null, null, null, chartType);
        this._fastSma = fastSma;
        this._slowSma = slowSma;
        this._n = n;
        this._upColor = upColor;
        this._downColor = downColor;
    }

    public int getDownColor() {
        return _downColor;
    }

    /** Gets the fast Sma value for the AC indicator.
     * \return An integer: the fast period for the AC indicator to apply.
     */
    public int getFastSma() {
        return _fastSma;
    }

    /** Gets the N period value for the AC indicator.
     * \return An integer: the N period for the AC indicator to apply.
     */
    public int getN() {
        return _n;
    }

    /** Gets the slow Sma value for the AC indicator.
     * \return An integer: the slow period for the AC indicator to apply.
     */
    public int getSlowSma() {
        return _slowSma;
    }

    /** Gets the up color for the AC indicator.
     * \return An integer: the ARGB color to use in this case.
     */
    public int getUpColor() {
        return _upColor;
    }

    /**
     * The element order is a contract. updateDisplayList() reads indexes 0 to 4 by position, and
     * the prefConfigs keys use the same indexes, so reordering one means reordering all three.
     */
    @Override
    /** Initializes the indicator specific element configuration and values.
      */
    public void initialize() {
        Context ctx = ChartApplication.getAppContext();
        List<IndicatorElement> elements = new ArrayList<IndicatorElement>();
        // Index 0 is the fast period, 1 the slow period, 2 the N period, 3 the up colour and 4 the
        // down colour.
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.FAST_SMA), _fastSma, ElementType.Int, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.SLOW_SMA), _slowSma, ElementType.Int, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.PERIOD), _n, ElementType.Int, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.UP_COLOR), _upColor, ElementType.Color, false));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.DOWN_COLOR), _downColor, ElementType.Color, false));
        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        prefConfigs.put(0, new PrefConfig(ctx.getResources().getString(StringIds.PREF_TITLE), new IntPref()));
        prefConfigs.put(1, new PrefConfig(ctx.getResources().getString(StringIds.PREF_TITLE), new IntPref()));
        prefConfigs.put(2, new PrefConfig(ctx.getResources().getString(StringIds.PREF_TITLE), new IntPref()));
        // Colour entries get no IntPref editor, only a colour title.
        prefConfigs.put(3, new PrefConfig(ctx.getResources().getString(StringIds.PREF_COLOR_TITLE), null));
        prefConfigs.put(4, new PrefConfig(ctx.getResources().getString(StringIds.PREF_COLOR_TITLE), null));
        this.setElements(elements.toArray(new IndicatorElement[elements.size()]));
        this.setPrefConfigs(prefConfigs);
        // Only the three period entries, 0 to 2, are listed as check indexes; the colours at 3 and
        // 4 are left out.
        this.setElementCheckIndexes(new int[]{
                0,
                1,
                2
        });
    }

    /** Sets the down color for the AC indicator.
     * \param color An integer: the color to apply in this case.
     */
    public void setDownColor(int color) {
        _downColor = color;
    }

    /** Sets the fast Sma period for the AC indicator.
     * \param period An integer: the fast period for the AC indicator to apply.
     */
    public void setFastSma(int period) {
        _fastSma = period;
    }

    /** Sets the N period for the AC indicator.
     * \param period An integer: the N period for the AC indicator to apply.
     */
    public void setN(int period) {
        _n = period;
    }

    /** Sets the slow Sma period for the AC indicator.
     * \param period An integer: the slow period for the AC indicator to apply.
     */
    public void setSlowSma(int period) {
        _slowSma = period;
    }

    /** Sets the up color for the AC indicator.
     * \param color An integer: the color to apply in this case.
     */
    public void setUpColor(int color) {
        _upColor = color;
    }

    @Override
    /** Updates the indicator parameters from the element values.
     */
    public void updateDisplayList() {
        IndicatorElement[] elements = this.getElements();
        // Each value is parsed from its toString() text. Text that is not an integer throws
        // NumberFormatException partway through, so fields already parsed keep their new values
        // and updateName() is not reached.
        _fastSma = Integer.parseInt(elements[0].getValue().toString());
        _slowSma = Integer.parseInt(elements[1].getValue().toString());
        _n = Integer.parseInt(elements[2].getValue().toString());
        _upColor = Integer.parseInt(this.getElements()[3].getValue().toString());
        _downColor = Integer.parseInt(this.getElements()[4].getValue().toString());
        this.updateName();
    }

    @Override
    /** Updates the name label based on the indicator parameters.
     */
    public void updateName() {
        // Colours are left out of the label, so the defaults give rootName + "(5,34,5)".
        this.setName(this.getRootName() + "(" + _fastSma + "," + _slowSma + "," + _n + ")");
    }
}
