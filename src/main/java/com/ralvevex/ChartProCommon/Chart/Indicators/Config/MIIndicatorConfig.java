/*
 * An oscillator configuration that adds an EMA period next to the inherited period, margins and
 * color. initialize lets the parent build its four elements (N, high margin, low margin, color),
 * then copies them into a new list with the EMA element inserted right after N. The final order is
 * N, EMA, high margin, low margin and color at indexes 0 to 4. It then replaces the parent's
 * preference table and check indexes to match the shifted positions. updateDisplayList and
 * updateName rely on this five-element layout.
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

public class MIIndicatorConfig extends OscIndicatorConfig {

    private int _emaPeriod;

    public MIIndicatorConfig() {
        // Default: N 25, EMA period 9, high margin 27.0, low margin 26.5, red, and empty name,
        // root and group.
        this("", "", 25, 9, 27.0, 26.5, Color.RED, "");
    }

    public MIIndicatorConfig(String name, String rootName, int n, int emaPeriod, double highMargin, double lowMargin,
                             int color, String group) {
        super(name, rootName, n, highMargin, lowMargin, color, group);
        _emaPeriod = emaPeriod;
    }

    public int getEmaPeriod() {
        return _emaPeriod;
    }

    public void initialize() {

        // Must run first: the parent fills getElements with the four base elements that this
        // method reorganises. It also applies the parent's group default.
        super.initialize();
        Context context = ChartApplication.getAppContext();

        IndicatorElement[] parElems = getElements();
        ArrayList<IndicatorElement> elemList = new ArrayList<IndicatorElement>();
        // Each parent element is copied in order, so every element after N moves up one index. For
        // example, the parent's color moves from 3 to 4.
        for (int i = 0; i < parElems.length; i++) {

            elemList.add(parElems[i]);

            // The EMA period element goes directly after the parent's element at index 0 (N).
            switch (i) {
                case 0:
                    elemList.add(new IndicatorElement(context.getResources().getString(StringIds.pref_desc_ema), _emaPeriod, ElementType.Int, true));
                    break;
            }
        }

        String caption;
        PrefValidator value;
        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();

        caption = context.getResources().getString(StringIds.chart_pref_desc_ema_period);
        // Keys 0 and 1 are the two integer periods, N and EMA.
        prefConfigs.put(0, new PrefConfig(caption, new IntPref()));
        prefConfigs.put(1, new PrefConfig(caption, new IntPref()));

        caption = context.getResources().getString(StringIds.chart_pref_desc_ema_period);
        // The margins at 2 and 3 always get a MarginPrefEditor, whatever validator the parent
        // chose from its margin flag.
        prefConfigs.put(2, new PrefConfig(caption, new MarginPrefEditor()));
        prefConfigs.put(3, new PrefConfig(caption, new MarginPrefEditor()));

        caption = context.getResources().getString(StringIds.chart_pref_desc_color);
        value = null;
        prefConfigs.put(4, new PrefConfig(caption, value));

        setElements(elemList.toArray(new IndicatorElement[elemList.size()]));
        setPrefConfigs(prefConfigs);
        // Only the two periods are checked here, while the parent also checked its margins.
        setElementCheckIndexes(new int[] {0, 1});
    }

    public void setEmaPeriod(int emaPeriod) {
        _emaPeriod = emaPeriod;
    }

    public void updateDisplayList() {
        IndicatorElement[] elements = getElements();
        // Indexes follow the inserted layout. Reading this array with the parent's
        // updateDisplayList would take the EMA period as the high margin.
        setN(Integer.parseInt(elements[0].getValue().toString()));
        _emaPeriod = Integer.parseInt(elements[1].getValue().toString());
        setHighMargin(Double.parseDouble(elements[2].getValue().toString()));
        setLowMargin(Double.parseDouble(elements[3].getValue().toString()));
        setColor(Integer.parseInt(elements[4].getValue().toString()));
        updateName();
    }

    public void updateName() {
        // For example, root "MI" with N 25 and EMA 9 gives "MI(25,9)". Margins are not shown.
        setName(getRootName() + "(" + getN() + "," + _emaPeriod + ")");
    }

}
