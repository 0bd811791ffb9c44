package core;

import source.IndicatorSource;
import variant.AppVariant;
import variant.TradingCallback;

/**
 * The app's plug-ins, set once by the Application at start: the app variant (settings, menus,
 * workspace sync, trading, consent), the indicator list and the alerts.
 */
public final class ChartCore {
    private static AppVariant settings;
    private static IndicatorSource indicators;
    private static TradingCallback alerts;

    private ChartCore() {
    }

    public static void init(AppVariant settings, IndicatorSource indicators, TradingCallback alerts) {
        ChartCore.settings = settings;
        ChartCore.indicators = indicators;
        ChartCore.alerts = alerts;
    }

    public static AppVariant getSettings() {
        return settings;
    }

    public static IndicatorSource getIndicators() {
        return indicators;
    }

    public static TradingCallback getAlerts() {
        return alerts;
    }
}
