/*
 * Declares what an exchange data backend provides to the charting code: tickers and quotes,
 * candles for a time span or the latest N, symbol search and lookup, account data, and streaming
 * subscriptions through CandleListener. Most data calls return a Result, so callers check isError
 * before casting getValue to the expected array type. CandleFetcher drives getCandles, widening
 * the span until enough bars arrive.
 */
package app.market;

import com.ralvevex.ChartProCommon.Chart.ChartType;
import com.ralvevex.ChartProCommon.Chart.TimeRange;
import com.ralvevex.ChartProCommon.Service.CloseOrderRequest;
import com.ralvevex.ChartProCommon.Service.DataCategory;
import com.ralvevex.ChartProCommon.Service.InstrumentType;
import com.ralvevex.ChartProCommon.Service.OrderRecord;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import app.chart.Timeframe;

import java.util.Date;
import java.util.List;

public interface MarketService {
    Result getTickers(SymbolDetails[] symbols);

    /**
     * CandleFetcher passes a start some periods back and an end one period past the current
     * period's start; BitfinexService uses the span only to size the request.
     */
    Result getCandles(SymbolDetails symbol,
                      Date date, Date now, Timeframe timeframe, boolean cachedOnly);

    Result findSymbol(String symbol);

    SearchInfo createSearchInfo(String symbol);

    List getDefaultSymbols();

    /**
     * Fetches count bars of the timeframe without explicit time bounds; BitfinexService returns
     * them as a PriceBar array.
     */
    Result getLatestCandles(SymbolDetails symbol, int count, Timeframe timeframe);

    Result getSnapshot(String exchange, String interval);

    Timeframe[] getSupportedIntervals(SymbolDetails symbol);
    String getName();
    String getApiName();
    boolean supportsSearch();

    boolean supportsCandles(SymbolDetails symbol);

    Result lookupTicker(String ticker);

    Result searchSymbols(String search);
    Result getRetryLimit(SymbolDetails symbol);
    Result getMarketInfo();

    Result getAccountBalance(String account);

    String normalizeSymbol(String symbol);

    boolean isSymbolValid(SymbolDetails symbol);

    boolean belongsToExchange(SymbolDetails symbol);

    String toExchangeFormat(String symbol);

    TimeRange[] getSupportedRanges(SymbolDetails symbol);

    boolean isCacheable(SymbolDetails symbol);
    InstrumentType[] getAssetTypes();
    String buildSymbolCode(String exchange, String lookup);

    String getCategory(SymbolDetails symbol);
    Result getDividends(String symbol);

    boolean isSameSymbol(SymbolDetails symbol, SymbolDetails symbol1);

    void prefetch(SymbolDetails symbol, Timeframe interval);

    Result getLastPrice(SymbolDetails symbol);

    void setApiKey(String apiKey);

    int getDecimals(int precision);

    boolean requiresLogin();

    String getSearchKey(SearchInfo searchResult);

    AccountState getAccountState();

    SymbolDetails getBaseSymbol(SymbolDetails symbol);

    Result getHistoricalQuote(String baseSymbolCode, Date startTime, Date endTime);

    void runOnUpdate(Runnable onDataUpdatedAction);

    /**
     * Pairs with supportsStreaming and addListener; a service answering false there, like
     * BitfinexService, ignores these calls.
     */
    void subscribe(CandleListener listener, List subscribedToSymbols);

    void unsubscribe(CandleListener listener, List unsubscribedFromSymbols);

    boolean supportsStreaming();

    Result getFundamentals(CloseOrderRequest orderRequest);

    boolean hasHistory(SymbolDetails symbol);

    Result getQuoteFor(OrderRecord order);

    String resolveSymbol(String name, String description, String exchange);

    void addListener(CandleListener o);

    boolean isRealtime();

    Result getQuoteInfo(OrderRecord order);

    ChartType[] getChartStyles(SymbolDetails symbol);

    Result getSymbolByName(String timeStampedValue);

    boolean isAccountCompatible(DataCategory filter);

    void setFilter(DataCategory filter);

    boolean isDelayed();

    Result getAlerts(SymbolDetails symbol);
}
