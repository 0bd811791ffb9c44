/*
 * Keeps one process-wide, lazily built list of the indicator configs the core library supplies.
 * Volume indicators in it are converted to VolumeIndicatorConfig and the list is sorted with
 * DescriptionComparator. Lookups by root name or instance class scan that list and return the
 * first match. filterAvailableConfigs screens a caller's configs against the core library's
 * filter, the CCI and candlestick rules in isValidConfig, and a limit on distinct destination
 * panels.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.graphics.Color;
import android.widget.Toast;

import com.ralvevex.ChartProCommon.ChartApplication;

import com.ralvevex.ChartProCommon.Chart.Indicators.VolumeIndicator;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import core.ChartCore;

/**
 * Singleton class for configuration and validation of indicators.
 */
public class IndicatorConfigRegistry
{
    /**
     * volatile so the double-checked locking in getInstance publishes a fully loaded registry to
     * other threads.
     */
    private static volatile IndicatorConfigRegistry     instance            = null;
    /**
     * Raw list of IndicatorConfig, filled once by loadConfigs and not changed afterwards in this
     * class.
     */
    private ArrayList                                   configs             = new ArrayList();
    
    /**
     * Replaces, in place, each entry whose instance class is VolumeIndicator; other entries and
     * the list size stay the same. Every entry must be an IndicatorConfig with a non-null instance
     * class name.
     */
    public static void replaceVolumeIndicatorConfigs(List indicators) {
        int index;
        for (index=0;index<indicators.size();index++)
        {
            if (isVolumeIndicator((IndicatorConfig)indicators.get(index)) == true)
            {
                indicators.set(index, toVolumeIndicatorConfig((IndicatorConfig) indicators.get(index)));
            }
        }
    }
    
    private IndicatorConfigRegistry()
    {
        loadConfigs();
    }

    /**
     * Configs already of VolumeIndicatorConfig pass through unchanged. Otherwise source must be a
     * SimpleIndicatorConfig, or a ClassCastException follows. Only its root name, description,
     * instance class and destination panel carry over, with Color.GREEN and Color.RED as the
     * colors.
     */
    private static IndicatorConfig toVolumeIndicatorConfig(IndicatorConfig source)
    {
        if (source instanceof VolumeIndicatorConfig) 
        {
            return source;
        }
        
        final SimpleIndicatorConfig simpleConfig = (SimpleIndicatorConfig) source;
        
        VolumeIndicatorConfig config = new VolumeIndicatorConfig(simpleConfig.getRootName(), simpleConfig.getDescription(), Color.GREEN, Color.RED, simpleConfig.getInstanceClassName());
        
        config.setDestinationPanel(simpleConfig.getDestinationPanel());
        
        config.initialize();
        
        return config;
    }
    
    public static IndicatorConfigRegistry getInstance()
    {
        // The unsynchronized check skips locking once built; the second check inside the lock
        // stops two threads from each constructing a registry.
        if (instance == null) {
            synchronized (IndicatorConfigRegistry.class) {
                if (instance == null) {
                    instance = new IndicatorConfigRegistry();
                }
            }
        }
        
        return instance;
    }
    
    private void loadConfigs()
    {
        // Volume replacement and sorting both work in place, so findConfigByRootName returns the
        // first match in sorted order.
        configs.addAll(ChartCore.getIndicators().buildConfigs());
        replaceVolumeIndicatorConfigs(configs);
        Collections.sort(configs, new DescriptionComparator());
    }
    
    /**
     * Checks CCI and candlestick pattern configs.
     * Returns false if config is not supported.
     */
    private boolean isValidConfig(final IndicatorConfig config)
    {
        boolean bRes = true;
        
        // Root names are matched case-insensitively. A CCI config of any class other than
        // CCIIndicatorConfig is rejected with a toast.
        if (config.getRootName() != null && config.getRootName().toLowerCase().compareTo("cci") == 0) {
            if (config.getClass() != CCIIndicatorConfig.class) {
                AppHelper.showToastResource(StringIds.unsupportedCciConfig, Toast.LENGTH_LONG);
                bRes = false;
            }
        }
                
        if (config.getRootName() != null && config.getRootName().toLowerCase().compareTo("cp") == 0) {
            // A "cp" root must be a CandlestickPatternIndicatorConfig, or the cast throws.
            // Compatibility mode only shows a toast and still counts as valid.
            if (((CandlestickPatternIndicatorConfig)config).isInCompatibilityMode()) {
                AppHelper.showToastResource(StringIds.candlestickCompatibilityMode, Toast.LENGTH_LONG);
            }
        }
        
        return bRes;
    }
    
    public static boolean isVolumeIndicator(final IndicatorConfig _config)
    {
        if (_config.getInstanceClassName().compareTo(VolumeIndicator.class.getName()) == 0)
            return true;
        
        return false;
    }

    /**
     * Filters incoming list of indicator configs from those which are available 
     * for local system.
     */
    public IndicatorConfig[] filterAvailableConfigs(IndicatorConfig[] _indicatorConfigs) 
    {
        // Input order matters. A config is kept when the core filter returns non-null,
        // isValidConfig passes, and either its panel is already used by a kept config or
        // isWithinLimit accepts the current count of distinct panels. Rejected configs claim no
        // panel. Example: for panels "_main", "_indicator", "_main", the third config skips the
        // limit check because the first one claimed "_main".
        final ArrayList available = new ArrayList();
        final ArrayList destinationPanels = new ArrayList();
        for (int i=0;i<_indicatorConfigs.length;i++)
        {
            final IndicatorConfig indicatorConfig = _indicatorConfigs[i];
            
            // Check for local system
            if (ChartCore.getIndicators().filterConfig(indicatorConfig, false) != null) 
            {
                if (isValidConfig(indicatorConfig))
                {
                    final boolean destinationPanelFound = destinationPanels.contains(indicatorConfig.getDestinationPanel());
                    if (destinationPanelFound || ChartCore.getIndicators().isWithinLimit(destinationPanels.size()))
                    {
                        if (!destinationPanelFound)
                        {
                            destinationPanels.add(indicatorConfig.getDestinationPanel());
                        }
                        available.add(indicatorConfig);
                    }
                }
            }
        }
        return (IndicatorConfig[]) available.toArray(new IndicatorConfig[available.size()]);
    }
    
    /**
     * Iterates over all loaded configs and tries to find config by root name.
     */
    public IndicatorConfig findConfigByRootName(final IndicatorConfig config)
    {
        if (config != null) {
            Iterator it = configs.iterator();
            
            while (it.hasNext()) {
                IndicatorConfig curConfig = (IndicatorConfig) it.next();
                
                if (curConfig.getRootName().compareTo(config.getRootName()) == 0) {
                    return curConfig;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Iterates over all loaded configs and tries to find config by instance class name.
     */
    public IndicatorConfig findConfigByInstanceClass(final Class _class)
    {
        IndicatorConfig conf = null;
        
        for (int i = 0; i < configs.size(); i++) {
            // Matches on the fully qualified class name; returns null when nothing matches.
            if (((IndicatorConfig)configs.get(i)).getInstanceClassName().compareTo(_class.getName()) == 0) {
                conf = (IndicatorConfig)configs.get(i);
                break;
            }
        }
        
        return conf;
    }
    
    public IndicatorConfig[] getAllConfigs()
    {
        return (IndicatorConfig[]) configs.toArray(new IndicatorConfig[configs.size()]);
    }
}
