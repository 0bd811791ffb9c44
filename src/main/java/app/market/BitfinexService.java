/*
 * Serves a crypto exchange's public REST data: candle history, ticker quotes and a searchable
 * symbol list, while account, streaming and lookup operations return null or false or do nothing.
 * getCandles turns a date span into a bar count for getLatestCandles, which fills the candle URL
 * template, downloads through NetworkUtils.downloadWithRetry and parses with parseCandles;
 * getTickers follows the same path through parseTickers. searchSymbols first calls refreshSymbols,
 * which keeps a per-instance symbol list refetched after half a day and describes entries from a
 * static code-to-name map. Failed candle and ticker downloads and parses are printed and become an
 * error Result with code 0.
 */
package app.market;

import android.util.Log;

import com.ralvevex.ChartProCommon.Chart.ChartType;
import com.ralvevex.ChartProCommon.Chart.TimeRange;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Service.CloseOrderRequest;
import com.ralvevex.ChartProCommon.Service.DataCategory;
import com.ralvevex.ChartProCommon.Service.InstrumentType;
import com.ralvevex.ChartProCommon.Service.NetworkUtils;
import com.ralvevex.ChartProCommon.Service.NewsItem;
import com.ralvevex.ChartProCommon.Service.OrderRecord;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;

import app.chart.Timeframe;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class BitfinexService implements MarketService {
    /**
     * Returned for every symbol; buildCandlesUrl also maps 10-minute, 2-hour and 4-hour intervals
     * that this list leaves out.
     */
    private static final Timeframe[] intervals = new Timeframe[]{
            Timeframe.Daily,
            Timeframe.Weekly,
            Timeframe.Monthly,
            Timeframe.Intraday1Minute,
            Timeframe.Intraday5Minutes,
            Timeframe.Intraday15Minutes,
            Timeframe.Intraday30Minutes,
            Timeframe.Intraday1Hour,
    };
    /**
     * Keyed by three-letter coin prefixes; refreshSymbols matches each listed pair's first three
     * characters against these keys to fill its description. Static, so every instance shares it.
     */
    private static HashMap symbolNames = new HashMap();
    private static final InstrumentType[] assetTypes = new InstrumentType[]{
            InstrumentType.Coin
    };
    private static final TimeRange[] chartRanges = new TimeRange[]{TimeRange.FiveDays, TimeRange.FiveYears,
            TimeRange.Month, TimeRange.OneDay, TimeRange.SixMonths,
            TimeRange.TenDays, TimeRange.TwoYears, TimeRange.Week,
            TimeRange.Year};
    protected final long dayMillis = 24 * 60 * 60 * 1000L;
    /**
     * halfDayMillis is the cache age after which refreshSymbols downloads the symbol list again.
     */
    protected final long minuteMillis = 60 * 1000L, halfDayMillis = dayMillis / 2;
    protected final int maxCandles = 1000;
    protected final String symbolsUrl = "https://api.bitfinex.com/v1/symbols";
    protected final String tickersUrl = "https://api.bitfinex.com/v2/tickers";
    /**
     * {t} takes the period code from buildCandlesUrl, {s} the pair key from tradePairKey, and
     * {sec} is filled by the caller, with getLatestCandles using hist.
     */
    protected final String candlesUrlTemplate = "https://api.bitfinex.com/v2/candles/trade:{t}:{s}/{sec}";
    static {
        symbolNames.put("BTC", "Bitcoin");
        symbolNames.put("ETH", "Ethereum");
        symbolNames.put("BCH", "Bitcoin Cash");
        symbolNames.put("LTC", "Litecoin");
        symbolNames.put("XRP", "Ripple");
        symbolNames.put("EOS", "EOS");
        symbolNames.put("ETC", "Ethereum Classic");
        symbolNames.put("NEO", "NEO");
        symbolNames.put("IOT", "Iota");
        symbolNames.put("XMR", "Monero");
        symbolNames.put("DSH", "Dash");
        symbolNames.put("OMG", "OmiseGO");
        symbolNames.put("ZEC", "Zcash");
        symbolNames.put("SAN", "Santiment");
        symbolNames.put("BTG", "Bitcoin Gold");
        symbolNames.put("TRX", "TRON");
        symbolNames.put("ETP", "ETP");
        symbolNames.put("QTM", "Qtum");
        symbolNames.put("RCN", "RCN");
        symbolNames.put("ZRX", "0x");
        symbolNames.put("REP", "Augur");
        symbolNames.put("EDO", "Eidoo");
        symbolNames.put("QSH", "QASH");
        symbolNames.put("YYW", "YOYOW");
        symbolNames.put("RLC", "iExec");
        symbolNames.put("BAT", "Basic Attention Token");
        symbolNames.put("TNB", "Time New Bank");
        symbolNames.put("AVT", "Aventus");
        symbolNames.put("DAT", "Streamr");
        symbolNames.put("GNT", "Golem");
        symbolNames.put("SNT", "Status");
        symbolNames.put("SPK", "SpankChain");
        symbolNames.put("ELF", "aelf");
        symbolNames.put("FUN", "FunFair");
        symbolNames.put("AID", "AidCoin");
        symbolNames.put("MNA", "Decentraland");
        symbolNames.put("SNG", "SingularDTV");
        symbolNames.put("RRT", "Recovery Right Tokens");
    }

    /**
     * Per-instance cache filled by refreshSymbols; symbolsFetchedAt stays null until the first
     * refresh, but the empty-list check runs first, so it is not read while null.
     */
    private ArrayList symbolInfos = new ArrayList();
    private Date symbolsFetchedAt;
    private String name;
    /**
     * The US locale keeps a dot as the decimal separator whatever the device locale; only the
     * percent change uses this shared format.
     */
    private static NumberFormat percentFormat;
    static {
        percentFormat = NumberFormat.getNumberInstance(Locale.US);
        percentFormat.setMaximumFractionDigits(2);
    }

    public BitfinexService(String name) {
        this.name = name;
    }

    /**
     * Counts whole periods between start and end by integer division, e.g. Weekly over 21 days
     * gives 3 and Daily over 10.5 days gives 10. Monthly is taken as 31 days, so a 60-day span
     * yields 1.
     */
    private long countIntervals(Date start, Date end, Timeframe interval) {
        long count = 0;
        long period = 0;
        if (!Timeframe.isIntraday(interval)) {
            switch (interval) {
                case Daily:
                    period = dayMillis;
                    break;
                case Weekly:
                    period = dayMillis * 7;
                    break;
                case Monthly:
                    period = dayMillis * 31;
                    break;
            }
        } else {
            period = Timeframe.minutesOf(interval) * minuteMillis;
        }
        // An interval matched by neither branch leaves period at zero, giving a count of 0 instead
        // of dividing by zero.
        if (period > 0) {
            count = (end.getTime() - start.getTime()) / period;
        }
        return count;
    }

    /**
     * Drops the first character, undoing the one-letter prefix that tradePairKey adds, e.g.
     * tBTCUSD becomes BTCUSD.
     */
    private String stripPrefix(String symbolCode) {
        return symbolCode.substring(1);
    }

    /**
     * Fills only {t} and {s} and leaves {sec} for the caller. An interval missing from the switch
     * leaves an empty period code in the URL.
     */
    private String buildCandlesUrl(SymbolDetails symbol, Timeframe interval) {
        String candlesUrl = candlesUrlTemplate;
        String periodSym = "";
        switch (interval) {
            case Intraday1Minute:
                periodSym = "1m";
                break;
            case Intraday5Minutes:
                periodSym = "5m";
                break;
            case Intraday10Minutes:
                periodSym = "10m";
                break;
            case Intraday15Minutes:
                periodSym = "15m";
                break;
            case Intraday30Minutes:
                periodSym = "30m";
                break;
            case Intraday1Hour:
                periodSym = "1h";
                break;
            case Intraday2Hours:
                periodSym = "2h";
                break;
            case Intraday4Hours:
                periodSym = "4h";
                break;
            case Daily:
                periodSym = "1D";
                break;
            case Weekly:
                periodSym = "7D";
                break;
            case Monthly:
                periodSym = "1M";
                break;
        }
        candlesUrl = candlesUrl.replace("{t}", periodSym);
        candlesUrl = candlesUrl.replace("{s}", tradePairKey(symbol));

        return candlesUrl;
    }

    /**
     * Prefixes the symbol's default provider code with t, the form used in both the candle URL and
     * the tickers query.
     */
    private String tradePairKey(SymbolDetails symbol) {
        return "t" + symbol.getDefaultProviderCode();
    }

    /**
     * Comma-joins the pair keys without spaces, e.g. codes BTCUSD and ETHUSD give tBTCUSD,tETHUSD;
     * an empty array gives an empty string.
     */
    private String joinKeys(SymbolDetails[] symbols) {
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < symbols.length; ++i) {
            if (i != 0) {
                keys.append(",");
            }
            keys.append(tradePairKey(symbols[i]));
        }
        return keys.toString();
    }

    /**
     * Parses a JSON array of arrays into PriceBar objects. Null input yields null, which callers
     * turn into an error; an empty array yields an empty result, not an error.
     */
    private PriceBar[] parseCandles(String data) {
        PriceBar[] quotes = null;
        ArrayList values = null;
        try {
            if (data != null) {
                JSONArray bars = new JSONArray(data);
                values = new ArrayList();
                for (int i = 0; i < bars.length(); ++i) {
                    JSONArray bar = bars.getJSONArray(i);
                    // Element 0 is read as epoch milliseconds; elements 1 to 5 are handed to
                    // PriceBar in the order 1, 3, 4, 2, 5.
                    Date time = new Date(bar.getLong(0));
                    PriceBar quote = new PriceBar(bar.getDouble(1),
                            bar.getDouble(3), bar.getDouble(4),
                            bar.getDouble(2), bar.getDouble(5),
                            time);
                    // Inserted at the front, reversing the order received
                    values.add(0, quote);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The list exists as soon as the outer array parses, so a failure on a later row still
        // returns the rows read before it, while a malformed outer array returns null.
        if (values != null) {
            quotes = ((PriceBar[]) values.toArray(new PriceBar[values.size()]));
        }

        return quotes;
    }

    /**
     * Builds formatted quotes only for rows that match a requested symbol; unmatched rows are
     * logged and skipped, so the result can be shorter than requestSymbols.
     */
    private SymbolQuote[] parseTickers(String tickersData, SymbolDetails[] requestSymbols) {
        SymbolQuote[] quotes = null;
        ArrayList values = null;
        // Pair, Bid, Size, Ask, Size, Daily Change, Daily Change Perc, Last Price, Volume, High, Low

        try {
            if (tickersData != null) {
                JSONArray tickersArr = new JSONArray(tickersData);
                values = new ArrayList();
                for (int i = 0; i < tickersArr.length(); ++i) {
                    JSONArray tickerArr = tickersArr.getJSONArray(i);
                    // Field 0 holds the prefixed pair, which is stripped before matching against
                    // the requested symbols for this provider name.
                    SymbolDetails symbol = NetworkUtils.findByField(requestSymbols,
                            stripPrefix(tickerArr.getString(0)), getName());
                    if (symbol == null) {
                        Log.d(this.getClass().getName(), "No symbol for quote: " + tickerArr.getString(0));
                    }
                    else {
                        String change = percentFormat.format(tickerArr.getDouble(6) * 100); // 0.0015 -> 0.15%

                        // Prices use the symbol's own fraction digits with US grouping, so with 2
                        // digits 6543.217 becomes 6,543.22.
                        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
                        numberFormat.setMaximumFractionDigits(symbol.getFraction());
                        String lastPrice = numberFormat.format(tickerArr.getDouble(7));
                        String changePrice = numberFormat.format(tickerArr.getDouble(5));
                        String bidPrice = numberFormat.format(tickerArr.getDouble(1));
                        String askPrice = numberFormat.format(tickerArr.getDouble(3));
                        String maxPrice = numberFormat.format(tickerArr.getDouble(9));
                        String minPrice = numberFormat.format(tickerArr.getDouble(10));
                        // The quote is keyed by the app's symbol code, not by the exchange pair.
                        SymbolQuote quote = new SymbolQuote(symbol.getCode(), lastPrice, changePrice, change,
                                bidPrice, askPrice, maxPrice, minPrice);
                        values.add(quote);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // As in parseCandles, rows parsed before a failure are kept.
        if (values != null) {
            quotes = ((SymbolQuote[]) values.toArray(new SymbolQuote[values.size()]));
        }

        return quotes;
    }

    @Override
    public Timeframe[] getSupportedIntervals(SymbolDetails symbolCode) {
        return intervals;
    }

    @Override
    public TimeRange[] getSupportedRanges(SymbolDetails symbol) {
        return chartRanges;
    }

    @Override
    public String getName() {
        // Constant provider name used to match symbols and build search results; getApiName
        // returns the name given to the constructor instead.
        return "Bitfinex";
    }

    @Override
    public String getApiName() {
        return name;
    }

    @Override
    public boolean supportsSearch() {
        return true;
    }

    @Override
    public Result getDividends(String symbolCode) {
        return null;
    }

    @Override
    public Result getQuoteInfo(OrderRecord order) {
        return null;
    }

    @Override
    public Result getAccountBalance(String account) {
        return null;
    }

    @Override
    public ChartType[] getChartStyles(SymbolDetails symbol) {
        // Every chart type is offered whatever the symbol.
        return ChartType.values();
    }

    @Override
    public boolean requiresLogin() {
        return false;
    }

    @Override
    public boolean isAccountCompatible(DataCategory dataCategory) {
        return false;
    }

    @Override
    public void addListener(CandleListener listener) { }

    @Override
    public void subscribe(CandleListener listener, List subscribedToSymbols) {

    }

    @Override
    public void runOnUpdate(Runnable onDataUpdatedAction) {

    }

    @Override
    public void unsubscribe(CandleListener listener, List subscribedToSymbols) {

    }

    @Override
    public boolean supportsStreaming() {
        return false;
    }

    @Override
    public AccountState getAccountState() {
        return null;
    }

    @Override
    public SymbolDetails getBaseSymbol(SymbolDetails symbol) {
        return null;
    }

    @Override
    public Result getHistoricalQuote(String symbolCode, Date startTime, Date endTime) {
        return null;
    }

    @Override
    public Result getMarketInfo() {
        return null;
    }

    @Override
    public boolean isRealtime() {
        return false;
    }

    @Override
    public boolean isDelayed() {
        return false;
    }

    @Override
    public Result getFundamentals(CloseOrderRequest codeRequest) {
        return null;
    }

    @Override
    public boolean hasHistory(SymbolDetails symbol) {
        return true;
    }

    @Override
    public void setFilter(DataCategory filter) {

    }

    @Override
    public Result getQuoteFor(OrderRecord order) {
        return null;
    }
    @Override
    public Result getSnapshot(String exchange, String interval) {
        return null;
    }

    @Override
    public Result lookupTicker(String ticker) {
        return null;
    }

    @Override
    public boolean isSameSymbol(SymbolDetails symbol1, SymbolDetails symbol2) {
        return false;
    }

    @Override
    public String getSearchKey(SearchInfo searchResult) {
        return searchResult.getSymbolCode();
    }

    @Override
    public boolean supportsCandles(SymbolDetails symbol) {
        return true;
    }

    @Override
    public void setApiKey(String apiKey) {

    }

    @Override
    public Result getCandles(SymbolDetails symbol, Date start, Date end, Timeframe interval, boolean showAll) {
        Result result;
        long candleCount = countIntervals(start, end, interval);
        long effectiveCount = Math.min(1000, candleCount);

        result = getLatestCandles(symbol, (int) effectiveCount, interval);

        return result;
    }

    @Override
    public Result getLatestCandles(SymbolDetails symbol, int count, Timeframe interval) {
        Result result = null;
        PriceBar[] quotes = null;
        Hashtable query = new Hashtable();
        query.put("limit", count);

        String candlesUrl = buildCandlesUrl(symbol, interval).replace("{sec}", "hist");
        String tickersData = null;
        try {
            tickersData = NetworkUtils.downloadWithRetry(this, candlesUrl,
                    query, false, true, null, false);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        quotes = parseCandles(tickersData);
        if (quotes != null) {
            result = new Result(quotes);
        }
        else {
            result = new Result(0);
        }

        return result;
    }

    @Override
    public Result getLastPrice(SymbolDetails symbol) {
        Result result;
        result = getLatestCandles(symbol,1, Timeframe.Daily);
        if (!result.isError()) {
            if (((PriceBar[]) result.getValue()).length > 0) {
                result = new Result(((PriceBar[]) result.getValue())[((PriceBar[]) result.getValue()).length - 1]);
            } else {
                result = new Result(3);
            }
        }
        else {
            result = new Result(result.getCode());
        }

        return result;
    }

    @Override
    public Result getTickers(SymbolDetails[] symbols) {
        Result result;
        SymbolQuote[] quotes = null;
        Hashtable query = new Hashtable();
        query.put("symbols", joinKeys(symbols));
        String tickersData = null;
        try {
            tickersData = NetworkUtils.downloadWithRetry(this, tickersUrl,
                    query, false, true, null, false);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        quotes = parseTickers(tickersData, symbols);
        if (quotes != null) {
            result = new Result(quotes);
        }
        else {
            result = new Result(0);
        }

        return result;
    }

    @Override
    public Result findSymbol(String symbolKey) {
        return null;
    }

    @Override
    public SearchInfo createSearchInfo(String symbolCode) {
        return new SearchInfo(symbolCode.toUpperCase(Locale.US), "", "",
                InstrumentType.Coin.getLabel(), null, getName());
    }

    @Override
    public Result getSymbolByName(String symbolKey) {
        return null;
    }

    @Override
    public Result getAlerts(SymbolDetails symbol) {
        return new Result(new NewsItem[0]);
    }

    @Override
    public Result searchSymbols(String symbolCode) {
        refreshSymbols();

        ArrayList programInfos = new ArrayList();
        if (symbolCode != null) {
            symbolCode = symbolCode.toUpperCase(Locale.US);
        }
        if (symbolCode != null) {
            for (int i = 0; i < symbolInfos.size(); ++ i) {
                SearchInfo info = (SearchInfo) symbolInfos.get(i);
                if (info.getSymbolCode().indexOf(symbolCode) >= 0 ||
                        info.getSymbolDescription().toUpperCase(Locale.US).indexOf(symbolCode) >= 0) {
                    programInfos.add(info);
                }
            }
        }
        return new Result(programInfos.toArray(new SearchInfo[programInfos.size()]));
    }

    protected void refreshSymbols() {
        // Refetches when the list is empty or at least half a day old. symbolsFetchedAt is set
        // even after a failure, so a non-empty list keeps its old entries for another half day,
        // while an empty list is retried on the next call.
        if (symbolInfos.size() == 0 || (new Date().getTime() - symbolsFetchedAt.getTime() >= halfDayMillis)) {
            try {
                String data = NetworkUtils.downloadWithRetry(this, symbolsUrl, null,
                        false, true, null, false);
                // Parse JSON
                JSONArray symbolsJson = new JSONArray(data);
                // Cleared only after the response parses as a JSON array, so a failed download
                // leaves the previous list in place.
                symbolInfos.clear();
                for (int i = 0; i < symbolsJson.length(); i++) {
                    String sym = symbolsJson.getString(i);
                    sym = sym.toUpperCase(Locale.US);
                    String description = "";
                    for (Object code : symbolNames.keySet()) {
                        String strCode = (String)code;
                        // Every map key is three letters, so at most one matches, e.g. ETCUSD
                        // gives ETC and Ethereum Classic; pairs with no matching prefix keep an
                        // empty description.
                        if (strCode.compareTo(sym.substring(0, strCode.length())) == 0) {
                            description = (String) symbolNames.get(strCode);
                            break;
                        }
                    }
                    SearchInfo info = new SearchInfo(sym, description, "",
                            InstrumentType.Coin.getLabel(), null, "Bitfinex");
                    symbolInfos.add(info);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            symbolsFetchedAt = new Date();
        }
    }

    @Override
    public boolean isSymbolValid(SymbolDetails symbol) {
        return !ChartUtils.isEmpty(symbol.getDescription());
    }

    @Override
    public boolean belongsToExchange(SymbolDetails symbol) {
        return symbol.getDataProvider().compareTo("Bitfinex") == 0;

    }

    @Override
    public String toExchangeFormat(String symbolCode) {
        return symbolCode;
    }

    @Override
    public String normalizeSymbol(String symbolCode) {
        return null;
    }

    @Override
    public List getDefaultSymbols() {
        List defaultSymbols = new ArrayList();
        defaultSymbols.add(buildSymbolCode("BTCUSD", ""));
        defaultSymbols.add(buildSymbolCode("ETHUSD", ""));
        defaultSymbols.add(buildSymbolCode("LTCUSD", ""));
        defaultSymbols.add(buildSymbolCode("XRPUSD", ""));
        defaultSymbols.add(buildSymbolCode("EOSUSD", ""));
        defaultSymbols.add(buildSymbolCode("IOTUSD", ""));
        defaultSymbols.add(buildSymbolCode("XMRUSD", ""));

        return defaultSymbols;
    }

    @Override
    public void prefetch(SymbolDetails symbol, Timeframe interval) {
    }

    @Override
    public boolean isCacheable(SymbolDetails symbol) {
        return true;
    }

    @Override
    public InstrumentType[] getAssetTypes() {
        return assetTypes;
    }

    @Override
    public Result getRetryLimit(SymbolDetails symbol) {
        return new Result(3);
    }

    @Override
    public String buildSymbolCode(String base, String quote) {
        return SymbolDetails.buildKey(getName(), base, quote);
    }

    @Override
    public String getCategory(SymbolDetails symbol) {
        String price = null;
        if (symbol.getDataProvider().compareTo(getName()) == 0) {
            price = "Crypto";
        }
        return price;
    }

    @Override
    public int getDecimals(int precision) {
        return -1;
    }

    @Override
    public String resolveSymbol(String name, String description, String exchange) {
        String symbolKey;
        if (exchange.compareTo(getName()) == 0) {
            symbolKey = name;
        } else {
            symbolKey = null;
        }
        return symbolKey;
    }

}
