/*
 * Describes a tradable symbol: its code, description, exchange, decimal places and display name.
 * It also records the code each market service uses and which provider serves quotes,
 * fundamentals, history and intraday data. The main constructor resolves codes through the shared
 * ChartManager, then calls setDataProvider and resolveFraction, so ChartManager must be usable
 * before construction. The JSON constructor restores stored fields, falling back to the main
 * provider for each missing one, and toObject writes the same underscore keys. Equality and
 * hashing use only code, while sorting uses the display name.
 */
package com.ralvevex.ChartProCommon.Service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.market.MarketService;
import com.ralvevex.ChartProCommon.Misc.ProviderHolder;

public class SymbolDetails implements Serializable, Comparable {
    private String code;
    private String description;
    private int fraction;
    private String exchange;
    private String dataProvider;
    private String quoteDataProvider;
    private String fundamentalDataProvider;
    private String historyDataProvider;
    private String intradayDataProvider;
    private String displayName;
    /**
     * Maps provider name to that provider's symbol code, both stored as Strings.
     */
    private HashMap codesPerProvider;
    private String internalId;
    private String type;

    public SymbolDetails(String code, String description, int fraction, String exchange, String internalId, String preferredProvider, String type) {
        // code is ChartManager's resolved value for the preferred provider, while displayName
        // keeps the raw code as passed in.
        this.code = ChartManager.getInstance().resolveValue(preferredProvider, code, exchange);
        this.description = description;
        this.fraction = fraction;
        this.exchange = exchange;
        this.displayName = code;

        this.codesPerProvider = new HashMap();
        this.internalId = internalId;
        this.type = type;

        // Each service in the ChartManager snapshot that resolves the raw code adds an entry under
        // its name. Services returning null are left out, and getProviderCode then gives "" for
        // them.
        for (MarketService ds : (List<MarketService>) ChartManager.getInstance().snapshot()) {
            String dsCode = ds.resolveSymbol(code, exchange, preferredProvider);
            if (dsCode != null) {
                this.codesPerProvider.put(ds.getName(), dsCode);
            }
        }

        // Runs after the other fields are set because setDataProvider passes this symbol to the
        // service's isCacheable and hasHistory. resolveFraction in turn needs dataProvider to be
        // set.
        setDataProvider(preferredProvider);
        resolveFraction();
    }

    public SymbolDetails(String code, String exchange, String internalId, String dataProvider) {
        // Fraction -1 marks it unknown, so resolveFraction replaces it with 4 or 2.
        this(code, "", -1, exchange, internalId, dataProvider, null);
    }

    public SymbolDetails(SearchInfo searchInfo) {
        this(searchInfo.getSymbolCode(), searchInfo.getSymbolDescription(), -1, searchInfo.getStockExchange(), searchInfo.getInternalId(), searchInfo.getDataProvider(), searchInfo.getSymbolType());
        // Replaces the display name that the main constructor took from the raw code.
        displayName = searchInfo.getDisplayName();
    }

    public SymbolDetails(JSONObject object) throws JSONException {
        // When ProviderHolder has a provider, its transformJson result is read instead of the
        // given object.
        ProviderHolder.MiscProvider provider = ProviderHolder.getProvider();
        if (provider != null) {
            object = provider.transformJson(object);
        }
        // _code, _description, _fraction, _exchange and _codesPerProvider are required and throw
        // JSONException when missing. The code is taken as stored, with no ChartManager resolution
        // or fraction recovery.
        this.code = object.getString("_code");
        this.description = object.getString("_description");
        this.fraction = object.getInt("_fraction");
        this.exchange = object.getString("_exchange");
        if (object.has("_internalId")) {
            this.internalId = object.getString("_internalId");
        }
        String defaultProvider;
        // Without _dataProvider, the provider currently selected in ChartManager becomes the
        // default, and each specific provider missing below falls back to it.
        if (object.has("_dataProvider")) {
            dataProvider = object.getString("_dataProvider");
        } else {
            dataProvider = ChartManager.getInstance().getSelectedName();

        }
        defaultProvider = dataProvider;
        this.codesPerProvider = parseCodesPerProvider(object.getJSONObject("_codesPerProvider"));

        if (object.has("_quoteDataProvider")) {
            quoteDataProvider = object.getString("_quoteDataProvider");
        } else {
            quoteDataProvider = defaultProvider;
        }

        if (object.has("_fundamentalDataProvider")) {
            fundamentalDataProvider = object.getString("_fundamentalDataProvider");
        } else {
            fundamentalDataProvider = defaultProvider;
        }

        if (object.has("_historyDataProvider")) {
            historyDataProvider = object.getString("_historyDataProvider");
        } else {
            historyDataProvider = defaultProvider;
        }

        if (object.has("_intradayDataProvider")) {
            intradayDataProvider = object.getString("_intradayDataProvider");
        } else {
            intradayDataProvider = defaultProvider;
        }

        if (object.has("_displayName")) {
            displayName = object.getString("_displayName");
        } else {
            displayName = code;
        }

        if (object.has("_type")) {
            type = object.getString("_type");
        }
    }

    public SymbolDetails(String code, SymbolDetails sym) {
        // Copies every field but the code; codesPerProvider gets a fresh map, so putProviderCode
        // on either symbol leaves the other's codes alone.
        this.code = code;
        this.description = sym.description;
        this.fraction = sym.fraction;
        this.exchange = sym.exchange;
        this.displayName = sym.displayName;
        this.dataProvider = sym.dataProvider;
        this.quoteDataProvider = sym.quoteDataProvider;
        this.fundamentalDataProvider = sym.fundamentalDataProvider;
        this.historyDataProvider = sym.historyDataProvider;
        this.intradayDataProvider = sym.intradayDataProvider;
        this.codesPerProvider = new HashMap(sym.codesPerProvider);
        this.internalId = sym.internalId;
        this.type = sym.type;
    }

    public static String buildKey(String providerName, String code, String exchange) {
        // Example: buildKey("prov", "SYM", "EX") gives "prov:EX:SYM", with the provider first and
        // the code last.
        return providerName + ':' + exchange + ':' + code;
    }

    public static SymbolDetails parseKey(String key) {
        if (key == null) {
            return null;
        }
        // Only exactly three parts are parsed directly, reversed back into code, exchange and
        // provider with a null internalId. A ':' inside a field, or a trailing empty field that
        // split drops, gives another count and falls to the provider lookup, and with no provider
        // the result is null.
        String[] parts = key.split(":");
        if (parts.length == 3) {
            return new SymbolDetails(parts[2], parts[1], null, parts[0]);
        }
        ProviderHolder.MiscProvider provider = ProviderHolder.getProvider();
        if (provider != null) {
            return provider.findService(key);
        }
        return null;
    }

    public static HashMap parseCodesPerProvider(JSONObject object) throws JSONException {
        HashMap result = new HashMap();
        Iterator it = object.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            result.put(key, object.getString(key));
        }
        return result;
    }

    /**
     * True only when ChartManager finds a service for the symbol's dataProvider and that service
     * reports supportsCandles; resolveFraction uses this to choose 4 decimals over 2.
     */
    public static boolean hasFractionSupport(SymbolDetails sym) {
        MarketService ds = ChartManager.getInstance().findPortfolio(sym.dataProvider);
        if (ds != null) {
            return ds.supportsCandles(sym);
        }
        return false;
    }

    public static boolean isKeyFormat(String symbolCode) {
        // The same three-part test parseKey uses; a null code throws NullPointerException.
        return symbolCode.split(":").length == 3;
    }

    public static JSONObject codesPerProviderToJson(HashMap codes) throws JSONException {
        JSONObject object = new JSONObject();
        for (Object key : codes.keySet()) {
            object.put((String) key, codes.get(key));
        }
        return object;
    }

    public void setFundamentalDataProvider(String fundamentalDataProvider) {
        this.fundamentalDataProvider = fundamentalDataProvider;
    }

    public void setHistoryDataProvider(String historyDataProvider) {
        this.historyDataProvider = historyDataProvider;
    }

    public void setIntradayDataProvider(String intradayDataProvider) {
        this.intradayDataProvider = intradayDataProvider;
    }

    public void setQuoteDataProvider(String quoteDataProvider) {
        this.quoteDataProvider = quoteDataProvider;
    }

    public int compareDisplayName(SymbolDetails that) {
        // Case-sensitive ordering by display name; because equals compares code, two symbols may
        // sort as equal yet be unequal, or the reverse.
        return displayName.compareTo(that.displayName);
    }

    @Override
    public int compareTo(Object that) {
        return this.compareDisplayName((SymbolDetails) that);
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object that) {
        // Providers, exchange, display name and the other fields play no part in equality or in
        // hashCode.
        return that instanceof SymbolDetails && code.compareTo(((SymbolDetails) that).code) == 0;
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    public String getDataProvider() {
        return dataProvider;
    }

    public String getDefaultProviderCode() {
        return getProviderCode(dataProvider);
    }

    public String getProviderCode(String providerName) {
        String value = (String) codesPerProvider.get(providerName);
        // An unknown provider gives "" rather than null.
        return value != null ? value : "";
    }

    public String getDescription() {
        return this.description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getFraction() {
        return fraction;
    }

    public String getFundamentalDataProvider() {
        return fundamentalDataProvider;
    }

    public String getHistoryDataProvider() {
        return historyDataProvider;
    }

    public String getInternalId() {
        return internalId;
    }

    public String getIntradayDataProvider() {
        return intradayDataProvider;
    }

    public String getQuoteDataProvider() {
        return quoteDataProvider;
    }

    public String getExchange() {
        return exchange;
    }

    public String getType() {
        return type;
    }

    public JSONObject toObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("_code", code);
        object.put("_description", description);
        object.put("_fraction", fraction);
        object.put("_exchange", exchange);
        object.put("_dataProvider", dataProvider);
        object.put("_quoteDataProvider", quoteDataProvider);
        object.put("_fundamentalDataProvider", fundamentalDataProvider);
        object.put("_historyDataProvider", historyDataProvider);
        object.put("_intradayDataProvider", intradayDataProvider);
        object.put("_displayName", displayName);
        object.put("_codesPerProvider", codesPerProviderToJson(codesPerProvider));
        // A null internalId or type is dropped by org.json, and the JSON constructor's has checks
        // then leave them null again.
        object.put("_internalId", internalId);
        object.put("_type", type);
        return object;
    }

    @Override
    public String toString() {
        return this.displayName;
    }

    public void putProviderCode(String providerName, String providerCode) {
        codesPerProvider.put(providerName, providerCode);
    }


    public void resolveFraction() {
        // Only a negative fraction is replaced: -1 becomes 4 when hasFractionSupport is true,
        // otherwise 2; 0 and positive values are kept.
        if (fraction < 0) {
            fraction = SymbolDetails.hasFractionSupport(this) ? 4 : 2;
        }
    }

    /**
     * Quotes and fundamentals always go to the given provider. History goes to it only when its
     * service reports isCacheable for this symbol, and intraday only when it reports hasHistory.
     * Otherwise both use the provider currently selected in ChartManager, as they also do when the
     * name matches no service.
     */
    public void setDataProvider(String dataProvider) {
        MarketService ds = ChartManager.getInstance().findPortfolio(dataProvider);
        String originalDataProvider = ChartManager.getInstance().getSelectedName();
        this.dataProvider = dataProvider;
        this.quoteDataProvider = dataProvider;
        this.fundamentalDataProvider = dataProvider;
        this.historyDataProvider = (ds != null && ds.isCacheable(this)) ? dataProvider : originalDataProvider;
        this.intradayDataProvider = (ds != null && ds.hasHistory(this)) ? dataProvider : originalDataProvider;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFraction(int fraction) {
        // Clamps to 0..6, so 8 becomes 6 and -3 becomes 0.
        this.fraction = Math.min(6, Math.max(0, fraction));
    }
}
