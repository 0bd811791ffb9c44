package com.ralvevex.ChartProCommon.Chart.Alerts;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.Chart.FinancialChart;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfigRegistry;
import com.ralvevex.ChartProCommon.Misc.FeatureRegistry;
import com.ralvevex.ChartProCommon.SymbolDataCache;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashMap;

import app.chart.PriceField;

/** Test set-up of the alert jobs: the purchase that opens them, and alerts stored as the app stores them. */
final class AlertTesting {
    static final String GOOG = "Yahoo:NASDAQ:GOOG", MSFT = "Yahoo:NASDAQ:MSFT";

    private AlertTesting() {
    }

    /**
     * Starts WorkManager through the provider the app's manifest declares for it, as Android does at process start
     * (Robolectric starts no providers). It stays set up for the later tests of the run.
     */
    static void startWorkManager() {
        if (WorkManagerImpl.getInstance() == null) Robolectric.setupContentProvider(WorkManagerInitializer.class);
    }

    /** Drops every stored alert and stops the checks running on them; the workspace and the checks outlive a test. */
    static void clearAlerts() throws Exception {
        AlertManager.saveAll(new HashMap<>());
        AlertManager.flushPendingAlerts();
    }

    /** Sets the premium purchase the way the billing store keeps it, and loads it. */
    static void setPaid() {
        ChartApplication.getAppContext().getSharedPreferences("ChartProSettings", 0).edit()
                .putBoolean("premiumYearly", true).commit();
        FeatureRegistry.instance.loadStates();
    }

    /** The symbol's last close (or, with previous, the close before it) against a value. */
    static AlertCondition close(boolean previous, ComparisonOperator op, double value) {
        return new AlertCondition(LogicalOperator.And, new AlertOperandReference(AlertOperandReference.SYMBOL_PRICE_OPERAND,
                PriceField.Close, previous ? AlertOperandReference.BarTime.Previous : AlertOperandReference.BarTime.Current),
                value, op, 0);
    }

    /** The chart settings of a symbol with the Accumulation/Distribution indicator (curve "A/D") added. */
    static ChartSettingsItem withAccumulation(String symbol) {
        ChartSettingsItem settings = new ChartSettingsItem();
        settings.copyFrom(FinancialChart.getSettings(symbol));
        for (IndicatorConfig config : IndicatorConfigRegistry.getInstance().getAllConfigs())
            if (config.getName().equals("A/D"))
                settings.indicatorsJSON = IndicatorConfig.toObjectArray(new IndicatorConfig[]{config}).toString();
        return settings;
    }

    static Alert alert(ChartSettingsItem settings, String name, boolean runOnce, AlertCondition... conditions) {
        return new Alert(settings, name, name + " message", "", runOnce, Arrays.asList(conditions));
    }

    /** Stores the alerts of a symbol next to those stored already, without starting them. */
    static void store(String symbol, IAlert... alerts) throws Exception {
        HashMap<String, AlertBundle> all = AlertManager.loadAllBundles();
        all.put(symbol, new AlertBundle(AlertManager.getService(), symbol, SymbolDataCache.getInstance().get(symbol), Arrays.asList(alerts)));
        AlertManager.saveAll(all);
    }

    static Alert stored(String symbol, int index) throws Exception {
        return (Alert) AlertManager.getAlertBundle(symbol).getAlert(index);
    }
}
