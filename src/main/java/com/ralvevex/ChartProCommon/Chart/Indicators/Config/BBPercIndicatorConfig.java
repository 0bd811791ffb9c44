/*
 * Reuses the band settings with a single line color. The constructor passes that color as the up,
 * middle and down color, and initialize exposes only three elements (period, multiplier and color)
 * instead of five. updateDisplayList writes them back through the inherited setters, and the
 * inherited updateName still formats the root name with the period and multiplier.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Preferences.DecimalPrefConfig;
import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;

public class BBPercIndicatorConfig extends BBIndicatorConfig{

    @Override
    public void initialize() {

        Context c = ChartApplication.getAppContext();

        // The color element carries the middle color, so index 2 here maps to setMidColor in
        // updateDisplayList.
        ArrayList<IndicatorElement> elements = new ArrayList<IndicatorElement>();
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.periodLabel), getN(), ElementType.Int, true));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.kLabel), getK(), ElementType.Number, true));
        elements.add(new IndicatorElement(c.getResources().getString(StringIds.colorLabel), getMidColor(), ElementType.Color,false));

        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        prefConfigs.put(0, new PrefConfig(c.getResources().getString(StringIds.parameterPrefTitle), new IntPref()));
        prefConfigs.put(1, new PrefConfig(c.getResources().getString(StringIds.parameterPrefTitle), new DecimalPrefConfig()));
        prefConfigs.put(2, new PrefConfig(c.getResources().getString(StringIds.colorPrefTitle), null));

        setElements(elements.toArray(new IndicatorElement[elements.size()]));
        setPrefConfigs(prefConfigs);
        setElementCheckIndexes(new int[]{0,1});
        if (getGroup() == null) setGroup(c.getString(StringIds.bandsGroup));
    }

    public BBPercIndicatorConfig(){
        // Period 20, multiplier 2.0, and blue for all three colors.
        this("","",20,2.0,Color.BLUE, "");
    }

    public BBPercIndicatorConfig(String name, String rootName, int n, double k, int midColor, String group){
        super(name,rootName,n,k,midColor,midColor,midColor,group);
    }

    @Override
    public void updateDisplayList() {
        setN(Integer.parseInt(getElements()[0].getValue().toString()));
        setK(Double.parseDouble(getElements()[1].getValue().toString()));
        // Only the middle color is refreshed. The up and down colors keep whatever the constructor
        // or setters last stored.
        setMidColor(Integer.parseInt(getElements()[2].getValue().toString()));
        updateName();
    }
}
