/*
 * Keeps an EMA period, a second period and a line color. initialize lays them out as elements 0, 1
 * and 2, each with a preference config under the same key, and sets the Chaikin group when none is
 * present. updateDisplayList reads the same three positions back into the fields and then calls
 * updateName, so the name follows the last parsed values.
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

public class CHVIndicatorConfig extends IndicatorConfig{

    /**
     * EMA period, stored in element 0 and shown first in the name.
     */
    private int _emaPeriod;
    /**
     * Second period, stored in element 1.
     */
    private int _n;
    private int _color;

    public CHVIndicatorConfig() {
        // Both periods default to 10, and the line defaults to red.
        this("","",10,10, Color.RED, "");
    }

    public CHVIndicatorConfig(String name, String rootName, int emaPeriod, int n, int color, String group) {
        super(name, rootName, null, true, null, null, null, group);
        _emaPeriod = emaPeriod;
        _n = n;
        _color = color;
    }

    public int getColor() {
        return _color;
    }

    public int getEmaPeriod() {
        return _emaPeriod;
    }

    public int getN() {
        return _n;
    }

    @Override
    public void initialize() {
        Context c = ChartApplication.getAppContext();

        ArrayList<IndicatorElement> elements = new ArrayList<IndicatorElement>();
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.emaPeriodLabel), _emaPeriod, ElementType.Int, true));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.periodLabel), _n, ElementType.Int, true));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.colorLabel), _color, ElementType.Color,false));

        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        prefConfigs.put(0, new PrefConfig(c.getResources().getString(StringIds.parameterPrefTitle), new IntPref()));
        prefConfigs.put(1, new PrefConfig(c.getResources().getString(StringIds.parameterPrefTitle), new IntPref()));
        prefConfigs.put(2, new PrefConfig(c.getResources().getString(StringIds.colorPrefTitle), null));

        setElements(elements.toArray(new IndicatorElement[elements.size()]));
        setPrefConfigs(prefConfigs);
        // Only the two period elements are listed, not the color.
        setElementCheckIndexes(new int[]{0,1});
        if (getGroup() == null) setGroup(c.getString(StringIds.chaikinGroup));

    }
    @Override
    public void updateDisplayList() {
        // Each value is parsed from its string form. If a parse throws NumberFormatException,
        // fields assigned before it keep their new values and updateName is not reached.
        _emaPeriod = Integer.parseInt(getElements()[0].getValue().toString());
        _n = Integer.parseInt(getElements()[1].getValue().toString());
        _color = Integer.parseInt(getElements()[2].getValue().toString());
        updateName();
    }

    @Override
    public void updateName() {
        // The EMA period comes before the other period, so root "CHV" with 10 and 20 gives
        // "CHV(10,20)".
        setName(getRootName()+"("+_emaPeriod+","+_n+")");
    }

    public void setN(int n) {
        _n = n;
    }

    public void setEmaPeriod(int n) {
        _emaPeriod = n;
    }

    public void setColor(int color) {
        _color = color;
    }
}
