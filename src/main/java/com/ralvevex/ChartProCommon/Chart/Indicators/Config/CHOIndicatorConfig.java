/*
 * Stores two EMA periods and one line color. initialize builds three elements in the order fast
 * period, slow period, color, with integer preferences for the periods and no preference object
 * for the color. It assigns the Chaikin group when no group is set. updateDisplayList parses those
 * three positions back into the fields and rebuilds the name.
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

public class CHOIndicatorConfig extends IndicatorConfig{

    /**
     * Fast EMA period, stored in element 0.
     */
    private int _fastEma;

    public int getFastEma() {
        return _fastEma;
    }

    public int getSlowEma() {
        return _slowEma;
    }

    /**
     * Slow EMA period, stored in element 1 and shown second in the name.
     */
    private int _slowEma;

    public int getColor() {
        return _color;
    }

    private int _color;

    public CHOIndicatorConfig() {
        // Defaults are fast period 3, slow period 10 and a red line.
        this("","",3,10, Color.RED, "");
    }

    public CHOIndicatorConfig(String name, String rootName, int fastEma,
                              int slowEma, int color, String group) {
        super(name, rootName, null, true, null, null, null, group);
        _fastEma = fastEma;
        _slowEma = slowEma;
        _color = color;
    }

    @Override
    public void initialize() {
        Context c = ChartApplication.getAppContext();

        ArrayList<IndicatorElement> elements = new ArrayList<IndicatorElement>();
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.fastEmaLabel), _fastEma, ElementType.Int, true));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.slowEmaLabel), _slowEma, ElementType.Int, true));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.colorLabel), _color, ElementType.Color,false));

        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        prefConfigs.put(0, new PrefConfig(c.getResources().getString(StringIds.parameterPrefTitle), new IntPref()));
        prefConfigs.put(1, new PrefConfig(c.getResources().getString(StringIds.parameterPrefTitle), new IntPref()));
        prefConfigs.put(2, new PrefConfig(c.getResources().getString(StringIds.colorPrefTitle), null));

        setElements(elements.toArray(new IndicatorElement[elements.size()]));
        setPrefConfigs(prefConfigs);
        // Both period elements are passed, but the color element is not.
        setElementCheckIndexes(new int[]{0,1});
        if (getGroup() == null) setGroup(c.getString(StringIds.chaikinGroup));

    }

    @Override
    public void updateDisplayList() {
        // Positions must match the order in which initialize added the elements. A non-numeric
        // value throws NumberFormatException.
        _fastEma = Integer.parseInt(getElements()[0].getValue().toString());
        _slowEma = Integer.parseInt(getElements()[1].getValue().toString());
        _color = Integer.parseInt(getElements()[2].getValue().toString());
        updateName();
    }

    @Override
    public void updateName() {
        // The fast period comes first, so root "CHO" with 3 and 10 gives "CHO(3,10)".
        setName(getRootName()+"("+_fastEma+","+_slowEma+")");
    }

    public void setFastEma(int n) {
        _fastEma = n;
    }

    public void setSlowEma(int n) {
        _slowEma = n;
    }

    public void setColor(int c) {
        _color = c;
    }
}
