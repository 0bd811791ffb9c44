/*
 * Sets up the app at startup. It installs a BillingClient as the feature registry and loads it,
 * then routes gated screens to the purchase screen. It initialises the chart core with settings,
 * indicator and alert handlers, and finally registers the API-key providers and the provider
 * config.
 */
package com.ralvevex.ChartPro;

import billing.BillingClient;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.Misc.FeatureGate;
import com.ralvevex.ChartProCommon.Misc.FeatureRegistry;
import com.ralvevex.ChartProCommon.Misc.ProviderHolder;

import app.provider.ApiKeyStore;
import app.provider.ProviderConfigAdapter;
import core.ChartCore;
import app.chart.ui.AlertsAction;
import app.chart.ui.IndicatorsFeature;
import settings.SettingsAction;

import java.util.HashMap;

public class ChartProApp extends ChartApplication {

    @Override
    protected void initApp() {

        (FeatureRegistry.instance = new BillingClient()).load();

        // Map gated features to the purchase screen

        final HashMap<FeatureGate.ScreenId, Class> activityMap = new HashMap<>();
        // All four gated screen ids open the same PurchaseScreen class.
        activityMap.put(FeatureGate.ScreenId.AdvancedIndicators, PurchaseScreen.class);
        activityMap.put(FeatureGate.ScreenId.Alert, PurchaseScreen.class);
        activityMap.put(FeatureGate.ScreenId.ChartTheme, PurchaseScreen.class);
        activityMap.put(FeatureGate.ScreenId.AdvancedOptions, PurchaseScreen.class);
        FeatureGate.getInstance().setActivityMap(activityMap);

        try {
            // A failure here is only printed, so startup still goes on to the provider setup
            // below.
            ChartCore.init(new SettingsAction(), new IndicatorsFeature(), new AlertsAction());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // set up the API key store with the application context
        ApiKeyStore.registerProviders(this.getAppContext());
        ProviderHolder.setProvider(new ProviderConfigAdapter());
    }

}
