/*
 * Implements MarketService as a placeholder list entry with a fixed display name and a
 * configurable API name. Queries that return Result give null, array and list queries give empty
 * containers, and capability checks give false. The few methods that do work, such as
 * buildSymbolCode, toExchangeFormat and getSearchKey, derive their value from their arguments
 * alone.
 */
package provider;

import com.ralvevex.ChartProCommon.Chart.ChartType;
import com.ralvevex.ChartProCommon.Chart.TimeRange;
import com.ralvevex.ChartProCommon.Service.CloseOrderRequest;
import com.ralvevex.ChartProCommon.Service.DataCategory;
import com.ralvevex.ChartProCommon.Service.InstrumentType;
import com.ralvevex.ChartProCommon.Service.OrderRecord;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import app.chart.Timeframe;
import app.market.AccountState;
import app.market.CandleListener;
import app.market.MarketService;
import app.market.Result;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The "Help" entry of the provider list. It names a place in the list and serves no market data: it has no
 * symbols, no search, no bars and no trading, so every request to it comes back empty.
 */
public class HelpProvider implements MarketService {
    /**
     * Exposed only through getApiName; getName ignores it.
     */
    private final String name;

    public HelpProvider(String name) {
        this.name = name;
    }

    /**
     * Callers receive null rather than an empty Result, so code that reads the Result without a
     * null check fails here.
     */
    @Override public Result getTickers(SymbolDetails[] symbols) { return null; }
    @Override public Result getCandles(SymbolDetails symbol, Date date, Date now, Timeframe timeframe, boolean cachedOnly) { return null; }
    @Override public Result findSymbol(String symbol) { return null; }
    @Override public SearchInfo createSearchInfo(String symbol) { return null; }
    /**
     * A new raw ArrayList on each call, so a caller can add to it without affecting later calls.
     */
    @Override public List getDefaultSymbols() { return new ArrayList(); }
    @Override public Result getLatestCandles(SymbolDetails symbol, int count, Timeframe timeframe) { return null; }
    @Override public Result getSnapshot(String exchange, String interval) { return null; }
    /**
     * A zero-length array lets callers loop over intervals without a null check.
     */
    @Override public Timeframe[] getSupportedIntervals(SymbolDetails symbol) { return new Timeframe[0]; }
    /**
     * The display name is "Help" whatever was passed in: new HelpProvider("x") gives getName
     * "Help" and getApiName "x".
     */
    @Override public String getName() { return "Help"; }
    @Override public String getApiName() { return name; }
    @Override public boolean supportsSearch() { return false; }
    @Override public boolean supportsCandles(SymbolDetails symbol) { return false; }
    @Override public Result lookupTicker(String ticker) { return null; }
    @Override public Result searchSymbols(String search) { return null; }
    @Override public Result getRetryLimit(SymbolDetails symbol) { return null; }
    @Override public Result getMarketInfo() { return null; }
    @Override public Result getAccountBalance(String account) { return null; }
    @Override public String normalizeSymbol(String symbol) { return null; }
    @Override public boolean isSymbolValid(SymbolDetails symbol) { return false; }
    @Override public boolean belongsToExchange(SymbolDetails symbol) { return false; }
    /**
     * Identity mapping: the symbol comes back unchanged, null included.
     */
    @Override public String toExchangeFormat(String symbol) { return symbol; }
    @Override public TimeRange[] getSupportedRanges(SymbolDetails symbol) { return new TimeRange[0]; }
    @Override public boolean isCacheable(SymbolDetails symbol) { return false; }
    @Override public InstrumentType[] getAssetTypes() { return new InstrumentType[0]; }
    /**
     * Keys are built under "Help", not the API name, so two instances with different names give
     * the same key for the same exchange and lookup.
     */
    @Override public String buildSymbolCode(String exchange, String lookup) { return SymbolDetails.buildKey(getName(), exchange, lookup); }
    @Override public String getCategory(SymbolDetails symbol) { return null; }
    @Override public Result getDividends(String symbol) { return null; }
    /**
     * False even when both arguments are the same object, so no symbol ever matches itself through
     * this provider.
     */
    @Override public boolean isSameSymbol(SymbolDetails symbol, SymbolDetails symbol1) { return false; }
    @Override public void prefetch(SymbolDetails symbol, Timeframe interval) { }
    @Override public Result getLastPrice(SymbolDetails symbol) { return null; }
    /**
     * The key is discarded; nothing is stored.
     */
    @Override public void setApiKey(String apiKey) { }
    /**
     * -1 for any precision.
     */
    @Override public int getDecimals(int precision) { return -1; }
    @Override public boolean requiresLogin() { return false; }
    /**
     * Uses the symbol code as the key; a null searchResult throws NullPointerException.
     */
    @Override public String getSearchKey(SearchInfo searchResult) { return searchResult.getSymbolCode(); }
    @Override public AccountState getAccountState() { return null; }
    @Override public SymbolDetails getBaseSymbol(SymbolDetails symbol) { return null; }
    @Override public Result getHistoricalQuote(String baseSymbolCode, Date startTime, Date endTime) { return null; }
    @Override public void runOnUpdate(Runnable onDataUpdatedAction) { }
    /**
     * Neither the listener nor the list is kept, so no candles are ever pushed and unsubscribe has
     * nothing to undo.
     */
    @Override public void subscribe(CandleListener listener, List subscribedToSymbols) { }
    @Override public void unsubscribe(CandleListener listener, List unsubscribedFromSymbols) { }
    @Override public boolean supportsStreaming() { return false; }
    @Override public Result getFundamentals(CloseOrderRequest orderRequest) { return null; }
    @Override public boolean hasHistory(SymbolDetails symbol) { return false; }
    @Override public Result getQuoteFor(OrderRecord order) { return null; }
    @Override public String resolveSymbol(String name, String description, String exchange) { return null; }
    @Override public void addListener(CandleListener o) { }
    /**
     * Reports neither realtime nor delayed data.
     */
    @Override public boolean isRealtime() { return false; }
    @Override public Result getQuoteInfo(OrderRecord order) { return null; }
    @Override public ChartType[] getChartStyles(SymbolDetails symbol) { return new ChartType[0]; }
    @Override public Result getSymbolByName(String timeStampedValue) { return null; }
    @Override public boolean isAccountCompatible(DataCategory filter) { return false; }
    @Override public void setFilter(DataCategory filter) { }
    @Override public boolean isDelayed() { return false; }
    @Override public Result getAlerts(SymbolDetails symbol) { return null; }
}
