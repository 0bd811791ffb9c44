/*
 * Fetches price bars for a symbol from a JSON time-series web API and reuses the parent source for
 * search, tickers and symbol lookup. getCandles chooses an API function and a response section key
 * from the timeframe and the fill flag, queryApi adds the function, format and key parameters and
 * downloads the body, errorCode checks whether the expected section is present, and parseBars
 * turns that section into sorted bars scaled by the adjusted close. getLastPrice goes through
 * getLatestCandles, which hands this provider to CandleFetcher. The two static date formats are
 * shared by every instance and are locked while parsing.
 */
package provider;

import app.market.CandleFetcher;
import app.market.GoogleFinanceSource;
import app.market.Result;
import app.chart.Timeframe;
import app.chart.TimeframeUtil;

import com.ralvevex.ChartProCommon.Chart.ChartType;
import com.ralvevex.ChartProCommon.Chart.TimeRange;
import com.ralvevex.ChartProCommon.Service.InstrumentType;
import com.ralvevex.ChartProCommon.Service.KeyValue;
import com.ralvevex.ChartProCommon.Service.NetworkUtils;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class AlphaVantageProvider extends GoogleFinanceSource {
    /**
     * dateFormat parses the keys of daily, weekly and monthly series and dateTimeFormat the keys
     * of intraday series; getCandles picks one based on Timeframe.isIntraday.
     */
    protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    protected static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * toApiSymbol upper-cases the exchange before looking it up here, so "nyse" matches "NYSE".
     */
    private static final ArrayList usExchanges = new ArrayList(Arrays.asList("NASDAQ", "NYSE", "NYSEARCA", "NYSEAMERICAN", "OTCBB", "OTCMKTS"));
    private static final InstrumentType[] supportedTypes =  new InstrumentType[] { InstrumentType.General };
    /**
     * getSupportedRanges and getSupportedIntervals return these static arrays themselves, so a
     * caller that writes into one changes it for every instance.
     */
    private static final TimeRange[] chartLimits = new TimeRange[] { TimeRange.Limit100, TimeRange.Max };
    private static final Timeframe[] supportedIntervals = new Timeframe[] { Timeframe.Daily, Timeframe.Weekly, Timeframe.Monthly, Timeframe.Intraday1Minute, Timeframe.Intraday5Minutes,
        Timeframe.Intraday15Minutes, Timeframe.Intraday30Minutes, Timeframe.Intraday1Hour };

    /**
     * Sent as the "apikey" parameter on every query; setApiKey2 replaces it, while setApiKey only
     * forwards to the parent.
     */
    private String apiKey;

    public AlphaVantageProvider(String apiKey, String registrationKey) {
        super(registrationKey);
        this.apiKey = apiKey;
    }

    /**
     * s is the raw response body and str the section key; each key in that section is a timestamp
     * parsed with df. A null body, a missing section, a missing price field or an unparseable key
     * makes the whole result null rather than a partial array. With an adjusted close, the volume
     * is read from "6. volume", otherwise from "5. volume", and a missing volume becomes 0.
     */
    private PriceBar[] parseBars(String s, String str, DateFormat df) {
        ArrayList bars = null;
        if(s != null)
            try {
                JSONObject jObj = new JSONObject(s).getJSONObject(str);
                bars = new ArrayList<>();

                for(Iterator<String> it = jObj.keys(); it.hasNext(); ) {
                    String key = it.next();
                    JSONObject item = jObj.getJSONObject(key);
                    Date time;
                    // The format is static and shared between threads, and SimpleDateFormat keeps
                    // parse state, so each parse holds its lock.
                    synchronized(df) {
                        time = df.parse(key);
                    }
                    double price1 = item.getDouble("1. open");
                    double price2 = item.getDouble("2. high");
                    double price3 = item.getDouble("3. low");
                    double price4 = item.getDouble("4. close");

                    double adj = item.has("5. adjusted close")? item.getDouble("5. adjusted close") : Double.NaN;
                    long v = item.has("5. adjusted close")? (item.has("6. volume")? item.getLong("6. volume") : 0) : item.has("5. volume")? item.getLong("5. volume") : 0;
                    // Scale prices (and inversely the volume) by the adjusted/raw close ratio
                    double k = !Double.isNaN(adj) && price4 > 0 && adj > 0? adj/price4 : 1;
                    // Example: a raw close of 200 with an adjusted close of 100 gives k = 0.5, so
                    // an open of 190 becomes 95 and a volume of 1000 becomes 2000.
                    bars.add(0, new PriceBar(price1*k, price2*k, price3*k, price4*k, v/k, time));
                }

                // JSON key order is not guaranteed, so the bars are sorted by PriceBar's natural
                // ordering after every insertion.
                Collections.sort(bars);
            } catch(Throwable ex) {
                ex.printStackTrace();
                bars = null;
            }

        return bars != null? (PriceBar[])bars.toArray(new PriceBar[bars.size()]) : null;
    }

    // Integer.MIN_VALUE means the response contains the expected data section
    private int errorCode(String s, String responseKey) {
        // A null body also yields Integer.MIN_VALUE; parseBars then returns null and getCandles
        // reports code 0. When the key is absent, 8 or 9 is chosen by message text and -1 is
        // returned otherwise.
        return s != null && s.indexOf(responseKey) < 0? ( s.indexOf("Invalid API call") >= 0? 8 :
                                                        s.indexOf("API call volume") >= 0? 9 : -1) : Integer.MIN_VALUE;
    }

    /**
     * An unresolvable symbol gives code 4, a body that fails the section check gives its errorCode
     * value, and a null or unparseable body gives 0.
     */
    @Override
    public Result getCandles(SymbolDetails symbol, Date from, Date to, Timeframe interval, boolean fill) {
        Hashtable params = new Hashtable();
        KeyValue value = resolveSymbolCode(symbol.getProviderCode(getName()), symbol);
        if(value == null)
            return new Result(4);

        params.put("symbol", toApiSymbol(value));
        String apiFuncCode;
        String responseKey;

        // This must run before the switch, because the intraday branch builds its response key
        // from this value, e.g. 15 minutes gives "15min" and "Time Series (15min)".
        if(Timeframe.isIntraday(interval))
            params.put("interval", Timeframe.minutesOf(interval) + "min");

        switch(interval) {
            case Daily:
                // The daily response key is the same whether or not the adjusted function is used.
                apiFuncCode = fill? "TIME_SERIES_DAILY_ADJUSTED" : "TIME_SERIES_DAILY";
                responseKey = "Time Series (Daily)";
                break;
            case Weekly:
                apiFuncCode = fill? "TIME_SERIES_WEEKLY_ADJUSTED" : "TIME_SERIES_WEEKLY";
                responseKey = fill? "Weekly Adjusted Time Series" : "Weekly Time Series";
                break;
            case Monthly:
                apiFuncCode = fill? "TIME_SERIES_MONTHLY_ADJUSTED" : "TIME_SERIES_MONTHLY";
                responseKey = fill? "Monthly Adjusted Time Series" : "Monthly Time Series";
                break;
            default:
                apiFuncCode = "TIME_SERIES_INTRADAY";
                responseKey = "Time Series (" + params.get("interval") + ")";
                break;
        }

        long periodMillis = TimeframeUtil.periodMillis(interval);
        // Example: a daily range of 151 days divided by a one-day period gives 151, which is over
        // 100, so the full series is requested; at 100 or fewer periods the parameter is left out.
        if(Math.ceil((double)(to.getTime() - from.getTime())/periodMillis) > 100)
            params.put("outputsize", "full");

        String resp = queryApi(params, apiFuncCode);
        int errorCode = errorCode(resp, responseKey);
        PriceBar[] bars = errorCode == Integer.MIN_VALUE? parseBars(resp, responseKey, Timeframe.isIntraday(interval)? dateTimeFormat : dateFormat) : null;

        if(bars != null)
            return new Result(bars);
        else
            return new Result(errorCode != Integer.MIN_VALUE? errorCode : 0);
    }

    public void setApiKey2(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public InstrumentType[] getAssetTypes() {
        return supportedTypes;
    }

    @Override
    public void prefetch(SymbolDetails symbol, Timeframe interval) {
    }

    @Override
    public int getDecimals(int code) {
        // Only code 9, which errorCode returns for volume-limit messages, maps to a value; every
        // other code gives -1.
        return code == 9? 2131886172 : -1;
    }

    @Override
    public Timeframe[] getSupportedIntervals(SymbolDetails symbol) {
        return supportedIntervals;
    }

    @Override
    public TimeRange[] getSupportedRanges(SymbolDetails symbol) {
        return chartLimits;
    }

    @Override
    public Result getLastPrice(SymbolDetails symbolInfo) {
        // Asks for one daily candle and returns the last element; an empty array becomes code 3,
        // and an error code is passed through unchanged.
        Result<PriceBar[]> res = getLatestCandles(symbolInfo, 1, Timeframe.Daily);
        return !res.isError()? (res.getValue().length > 0? new Result<>(res.getValue()[res.getValue().length - 1]) : new Result(3))
                             : new Result<>(res.getCode());
    }

    @Override
    public void setApiKey(String apiKey) {
        super.setApiKey(apiKey);
    }

    @Override
    public String resolveSymbol(String symbol, String exchange, String providerKey) {
        // Example: ("ABC", "NASDAQ") gives "NASDAQ:ABC" when the key matches this provider's name
        // or "Google"; any other key gives an empty string, and a null key throws.
        return providerKey.compareTo(getName()) == 0 || providerKey.compareTo("Google") == 0? exchange + ":" + symbol : "";
    }

    @Override
    public Result searchSymbols(String query) {
        Result<SearchInfo[]> sres = super.searchSymbols(query);
        if(!sres.isError()) {
            SearchInfo[] infos = sres.getValue();
            SearchInfo[] updated = new SearchInfo[infos.length];
            // Each result is rebuilt with the provider field set to the same name getName returns;
            // errors from the parent are returned unchanged.
            for(int i = 0; i < infos.length; i++)
                updated[i] = new SearchInfo(infos[i].getSymbolCode(), infos[i].getSymbolDescription(), infos[i].getStockExchange(),
                        infos[i].getSymbolType(), infos[i].getInternalId(), "AlphaVantage");
            sres = new Result(updated);
        }
        return sres;
    }

    @Override
    public Result getTickers(SymbolDetails[] symbols) {
        return super.getTickers(symbols);
    }

    @Override
    public Result getLatestCandles(SymbolDetails symbol, int limit, Timeframe interval) {
        return CandleFetcher.fetchCandlesScaled(symbol, limit, interval, true, this, 1.0F);
    }

    @Override
    public String getName() {
        return "AlphaVantage";
    }

    @Override
    public boolean isRealtime() {
        return false;
    }

    @Override
    public ChartType[] getChartStyles(SymbolDetails symbol) {
        return ChartType.values();
    }

    @Override
    public Result getRetryLimit(SymbolDetails symbol) {
        return new Result(3);
    }

    /**
     * Writes function, datatype and apikey into the caller's table, so the table passed in is
     * changed. Any download failure returns null, which errorCode maps to Integer.MIN_VALUE and
     * getCandles then to code 0.
     */
    protected String queryApi(Hashtable params, String function) {
        params.put("function", function);
        params.put("datatype", "json");
        params.put("apikey", apiKey);

        try {
            return NetworkUtils.download(this, "https://www.alphavantage.co/query", params, false);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return null;
    }

    // Symbols of US exchanges are sent without an exchange prefix
    protected String toApiSymbol(KeyValue symbol) {
        // A key starting with "." is sent without the dot, e.g. ".ABC" gives "ABC". A null
        // exchange or one in usExchanges gives the bare key. Any other exchange is prefixed as
        // given, not upper-cased, e.g. "lon" and "ABC" give "lon:ABC".
        return symbol.key.startsWith(".")? symbol.key.substring(1)
                                         : (symbol.value != null && !usExchanges.contains(symbol.value.toUpperCase()))? symbol.value + ":" + symbol.key : symbol.key;
    }
}
