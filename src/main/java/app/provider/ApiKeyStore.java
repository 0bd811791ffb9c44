/*
 * Keeps the Alpha Vantage API key in the "ChartProSettings" shared preferences under
 * "alphaVantage" and builds the ChartManager's provider list from it. Reads and writes of the key
 * hold AppHelper.prefsLock. registerProviders clears the manager, then adds providers in a fixed
 * order: TradeStation first, only when its auth is enabled, then Yahoo, Bitfinex, Alpha Vantage
 * with the stored key or a placeholder, and Help.
 */
package app.provider;

import app.market.BitfinexService;
import app.market.YahooDataProvider;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Service.ChartManager;

import provider.AlphaVantageProvider;
import provider.HelpProvider;
import provider.TradeStationAuth;
import provider.TradeStationBroker;
import com.ralvevex.ChartPro.R;

public abstract class ApiKeyStore {
    public static String getApiKey(Context context) {
        String securityCode = readStoredApiKey(context);
        // The stored key is null when none was ever saved or when an empty one was saved, so
        // callers get the placeholder text instead of null.
        if (securityCode == null) {
            securityCode = "YOUR_ALPHA_VANTAGE_API_KEY";
        }
        return securityCode;
    }

    public static String readStoredApiKey(Context context) {
        synchronized (AppHelper.prefsLock) {
            return context.getSharedPreferences("ChartProSettings", 0).getString("alphaVantage", null);
        }
    }

    public static void saveApiKey(Context context, String text) {
        synchronized (AppHelper.prefsLock) {
            SharedPreferences.Editor editor = context.getSharedPreferences("ChartProSettings", 0).edit();
            String str = "alphaVantage";
            // Text that ChartUtils.isEmpty flags is stored as null, so the placeholder fallback in
            // getApiKey applies.
            if (ChartUtils.isEmpty(text)) {
                text = null;
            }
            editor.putString(str, text);
            // commit writes synchronously, so the new key is visible before the lock is released.
            editor.commit();
        }
    }

    public static void registerProviders(Context context) {
        // Clearing first lets this be called again without adding duplicate providers.
        ChartManager.getInstance().clear();
        if (TradeStationAuth.isEnabled()) {
            ChartManager.getInstance().addPortfolio(new TradeStationBroker(context.getString(R.string.tradeStation)));
        }
        ChartManager.getInstance().addPortfolio(new YahooDataProvider(context.getString(R.string.yahooSP500)));
        ChartManager.getInstance().addPortfolio(new BitfinexService("Bitfinex"));
        ChartManager.getInstance().addPortfolio(new AlphaVantageProvider(getApiKey(context), context.getString(R.string.alphaVantageTitle)));
        ChartManager.getInstance().addPortfolio(new HelpProvider(context.getString(R.string.helpMe)));
    }
}
