/*
 * Adapts symbol data for a Yahoo-based setup. It rewrites stored symbol JSON into the per-provider
 * code format and warns once when any cached symbol still relies on Google. transformJson works on
 * a copy parsed from the input's text and returns the untouched input if any step throws.
 * showActivity reads the "googleWarnOnce" flag under AppHelper.prefsLock. findService and
 * getSetting both use "Yahoo" as the provider.
 */
package app.provider;

import android.app.Activity;

import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.ProviderHolder;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.SymbolDataCache;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import com.ralvevex.ChartPro.R;

public class ProviderConfigAdapter implements ProviderHolder.MiscProvider {
    /**
     * Null counts like "Google" here, so a symbol with a null code or provider also triggers the
     * warning.
     */
    private boolean isNonGoogleProvider(String str) {
        return str != null && str.compareTo("Google") != 0;
    }

    // Converts the legacy _yCode/_gCode fields into a _codesPerProvider entry.
    @Override
    public JSONObject transformJson(JSONObject jSONObject) {
        try {
            JSONObject jSONObject3 = new JSONObject(jSONObject.toString());
            String str = "_codesPerProvider";
            // Only symbols without _codesPerProvider are converted; for example
            // {"_code":"AAPL","_gCode":"X"} yields Yahoo "AAPL" and Google "X", with _gCode
            // removed from the copy.
            if (!jSONObject.has(str)) {
                String string = jSONObject.getString("_code");
                String yahooCode;
                if (jSONObject.has("_yCode")) {
                    yahooCode = jSONObject.getString("_yCode");
                    jSONObject3.remove("_yCode");
                } else {
                    yahooCode = string;
                }
                str = string;
                if (jSONObject.has("_gCode")) {
                    str = jSONObject.getString("_gCode");
                    jSONObject3.remove("_gCode");
                } else if (yahooCode == null) {
                    yahooCode = str;
                }
                HashMap hashMap = new HashMap();
                hashMap.put("Yahoo", yahooCode);
                hashMap.put("Google", str);
                jSONObject3.put("_codesPerProvider", SymbolDetails.codesPerProviderToJson(hashMap));
            }
            // A symbol with Google live data and AlphaVantage history gets AlphaVantage as its
            // quote provider too.
            if (jSONObject.has("_dataProvider") && jSONObject.has("_historyDataProvider")) {
                String string2 = jSONObject.getString("_dataProvider");
                String string3 = jSONObject.getString("_historyDataProvider");
                if (string2 != null && string2.compareTo("Google") == 0 && string3 != null && string3.compareTo("AlphaVantage") == 0) {
                    jSONObject3.put("_quoteDataProvider", string3);
                }
            }
            return jSONObject3;
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return jSONObject;
    }

    @Override
    public SymbolDetails findService(String str) {
        // Unknown codes become a bare symbol with an empty second field and Yahoo as its provider.
        return new SymbolDetails(str, "", null, "Yahoo");
    }

    @Override
    public void showActivity(Activity activity) {
        boolean z;
        List<SymbolDetails> symbols = SymbolDataCache.getInstance().getAll();
        synchronized (AppHelper.prefsLock) {
            z = activity.getSharedPreferences("ChartProSettings", 0).getBoolean("googleWarnOnce", false);
        }
        // The scan stops at the first Google-dependent symbol; the dialog is keyed by
        // "googleWarnOnce", the flag checked above.
        if (!z) {
            for (SymbolDetails symbolDetails : symbols) {
                String code = symbolDetails.getCode();
                String dataProvider = symbolDetails.getDataProvider();
                String quoteDataProvider = symbolDetails.getQuoteDataProvider();
                if (!(isNonGoogleProvider(code) && isNonGoogleProvider(dataProvider) && isNonGoogleProvider(quoteDataProvider))) {
                    AppHelper.showOptionalDialog(activity, R.string.info, R.string.googleFinance, "googleWarnOnce", null, false, false);
                    return;
                }
            }
        }
    }

    @Override
    public String getSetting(String str, String str2) {
        // Values are resolved against the Yahoo provider, whatever provider the symbol uses.
        return ChartManager.getInstance().resolveValue("Yahoo", str, str2);
    }
}
