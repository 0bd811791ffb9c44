/*
 * Configuration for indicators with no adjustable settings: initialize installs an empty element
 * array and an empty preference table, and updateDisplayList only calls updateName.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;

import java.util.Hashtable;

public class NoParameterIndicatorConfig extends IndicatorConfig {

    public NoParameterIndicatorConfig() {
        this("", "", "");
    }

    public NoParameterIndicatorConfig(String name, String rootName, String group) {
        super(name, rootName, null, false, null, null, null, group);
    }

    public void initialize() {
        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        setElements(new IndicatorElement[0]);
        setPrefConfigs(prefConfigs);
    }

    public void updateDisplayList() {
        updateName();
    }
}
