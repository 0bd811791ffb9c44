/*
 * Fetches symbol search results, live quotes, price history and news feeds from Google web
 * endpoints, and leaves getLatestCandles and getName to subclasses. A symbol becomes a (code,
 * exchange) pair through resolveGoogleSymbol and resolveSymbolCode, which fall back to
 * resolveSymbol to map codes stored for other providers. buildUrl then fills those values into URL
 * templates. Every request goes through httpGet, which adds host, user-agent and a static cookie
 * shared by all instances. Quotes come from one QuoteDownloadTask per symbol, run in parallel by
 * fetchQuotesParallel, and may fall back to fetchQuoteFromHistory. History text is decoded by
 * parseHistoricalData and then reduced by mergeBars or compressBars.
 */
package app.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.Chart.TimeRange;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Service.CloseOrderRequest;
import com.ralvevex.ChartProCommon.Service.DataCategory;
import com.ralvevex.ChartProCommon.Service.Checkable;
import com.ralvevex.ChartProCommon.Service.ErrorResult;
import com.ralvevex.ChartProCommon.Service.InstrumentType;
import com.ralvevex.ChartProCommon.Service.KeyValue;
import com.ralvevex.ChartProCommon.Service.NetworkUtils;
import com.ralvevex.ChartProCommon.Service.OrderRecord;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;
import com.ralvevex.ChartProCommon.Service.TextResult;

import app.chart.Timeframe;
import app.chart.TimeframeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GoogleFinanceSource implements MarketService {

	/**
	 * Marks the start of the bar rows in history text, and also marks a time cell that holds an
	 * absolute epoch-seconds value rather than an offset.
	 */
	protected final String tag = "a";
	/**
	 * Once parsing has started, history lines that begin with this prefix are skipped rather than
	 * read as bars.
	 */
	protected final String timezonePrefix = "TIMEZONE_OFFSET=";
	/**
	 * The {q} placeholder is replaced by the URL-encoded search text in searchSymbols.
	 */
	protected final String searchUrl = "https://www.google.com/complete/search?client=finance-immersive&hl=en&gs_rn=64&gs_ri=finance-immersive&pq=finance&cp=1&gs_id=11o&q={q}&xhr=t";
	/**
	 * The {q} placeholder is replaced by the symbol's internal id, encoded as ASCII, in
	 * QuoteDownloadTask.
	 */
	protected final String quoteUrl = "https://www.google.com/async/finance_price_updates?ei=hgusWoCRF5LLsAHUmbyQDw&dcr=0&yv=2&dfsl=1&async=lang:en,country:us,rmids:{q},_fmt:json";
	protected final String quoteRefreshUrl = quoteUrl;
	/**
	 * buildUrl fills {e} with the resolved exchange and {s} with the encoded code.
	 */
	protected final String newsUrl = "https://news.google.com/news?q={e}:{s}&output=rss";
	protected final String host = "www.google.com";
	protected final String userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:47.0) Gecko/20100101 Firefox/47.0";
	private final int status = 0;
	/**
	 * This field is static, so a value set through setApiKey on one instance is sent by all
	 * instances; while it is null, no Cookie header is added.
	 */
	private static String cookie = null;
	/**
	 * Shown in place of the change and percent when fetchQuoteFromHistory cannot find a reference
	 * close.
	 */
	private final String naValue = "N/A";
	private final int maxRetries = 10;

	/**
	 * The constructor may replace this template from preferences, and because it is static the
	 * change applies to every instance. buildUrl fills {s} and {e}, and fetchPriceHistory fills
	 * {p} and {i}. The column order in f matches the cells that parseHistoricalData reads (1
	 * close, 2 high, 3 low, 4 open, 5 volume).
	 */
	public static String historyUrl = "https://www.google.com/finance/getprices?q={s}&x={e}&i={i}&p={p}&f=d,c,h,l,o,v";

	private final static InstrumentType[] searchCategories = new InstrumentType[] { InstrumentType.General };

	private final static TimeRange[] chartRanges = new TimeRange[] { TimeRange.FiveDays, TimeRange.FiveYears, TimeRange.Month, TimeRange.OneDay, TimeRange.SixMonths, TimeRange.TenDays,
			TimeRange.TwoYears, TimeRange.Week, TimeRange.Year };

	
	/**
	 * Maps a lower-case symbol suffix to an exchange code. It is filled lazily on the first
	 * exchangeFromSuffix call, under the map's own lock.
	 */
	private static Hashtable exchangeCodes = new Hashtable();

	/**
	 * Lower-case codes for which resolveSymbol returns null, so these symbols never get a URL.
	 */
	private static ArrayList ignoredSymbols = new ArrayList(
			Arrays.asList("kosdaq-premier-i.kq", "^kqpremier", "k55101b71236.ks", "kr5225535875.ks", "ktop30.ks", "kr5102ab8355.ks", "k55306b26847.ks"));

	private String sourceName;

	/**
	 * Holds the numeric and the display form of one price field read from the quote JSON.
	 */
	private static class FormattedValue {

		public double value;
		public String formatted;

		public FormattedValue(double value, String formatted) {
			this.value = value;
			this.formatted = formatted;
		}
	}

	/**
	 * Fetches the quote for one symbol so that fetchQuotesParallel can run many of these tasks on
	 * a thread pool.
	 */
	class QuoteDownloadTask implements Callable {

		private SymbolDetails symbol;
		private GoogleFinanceSource owner;
		private boolean useFallback;

		public QuoteDownloadTask(GoogleFinanceSource Owner, SymbolDetails Symbol, boolean UseFallback) {
			this.owner = Owner;
			this.symbol = Symbol;
			this.useFallback = UseFallback;
		}

		/**
		 * Returns null when the symbol has no internal id and fallback is off, or when both the
		 * request and the fallback fail. fetchQuotesParallel drops null results.
		 */
		public SymbolQuote call() throws UnsupportedEncodingException {
			SymbolQuote quote = null;

			if (this.symbol.getInternalId() != null) {
				String _url;
				
				_url = GoogleFinanceSource.this.quoteRefreshUrl;
				_url = _url.replace("{q}", URLEncoder.encode(this.symbol.getInternalId(), "ASCII"));

				// httpGet returns an empty string on failure, so parseQuote fails to find JSON and
				// returns null, which lets the fallback below run.
				String data = owner.httpGet(_url, new Hashtable(), false);
				quote = owner.parseQuote(data, this.symbol.getCode());
			}
			// The fallback also covers symbols that have no internal id, since quote is still null
			// for them.
			if (quote == null && this.useFallback) {
				quote = owner.fetchQuoteFromHistory(symbol);
				Log.e("Google download", "Failed to download quotation");
			}

			return quote;
		}
	}

	/**
	 * Reads an optional override for the shared historyUrl under AppHelper.prefsLock. A missing or
	 * empty setting keeps the built-in template. Any failure, such as no application context, is
	 * printed and the default is kept.
	 */
	public GoogleFinanceSource(String ApiName) {
		super();
		this.sourceName = ApiName;

		try {
			Object lock;
			lock = AppHelper.prefsLock;
			synchronized (lock) {
				SharedPreferences preferences = ChartApplication.getAppContext().getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
				String newurl = preferences.getString("googleHistory", null);
				if (!ChartUtils.isEmpty(newurl))
					historyUrl = newurl;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * fetchQuoteFromHistory calls this with a limit of 1 and the 1-minute timeframe to get the
	 * latest price.
	 */
	@Override
	public abstract Result getLatestCandles(SymbolDetails market, int limit, Timeframe timeframe);

	/**
	 * Takes the last price from the newest 1-minute candle and the reference close from the newest
	 * daily bar stamped strictly before that candle. For example, closes of 105 and 100 give a net
	 * of 5 and a percent of 5. It returns null if either request reports an error or no minute
	 * candle came back.
	 */
	private SymbolQuote fetchQuoteFromHistory(SymbolDetails symbol) {
		SymbolQuote quote = null;

		Result bars = this.fetchBars(symbol, Timeframe.Daily, "2d");
		Result shortBars = this.getLatestCandles(symbol, 1, Timeframe.Intraday1Minute);

		if (!bars.isError() && !shortBars.isError()) {
			PriceBar[] barsArr = (PriceBar[]) bars.getValue();
			PriceBar[] shortBarsArr = (PriceBar[]) shortBars.getValue();

			if (shortBarsArr.length > 0) {
				PriceBar cBar = shortBarsArr[shortBarsArr.length - 1];

				PriceBar last = null;
				for (int i = barsArr.length - 1; i >= 0; i--) {
					// The comparison is strict, so a daily bar stamped at or after the latest
					// minute candle is never used as the reference close.
					if (barsArr[i].time.getTime() < cBar.time.getTime()) {
						last = barsArr[i];
						break;
					}
				}

				double net = Double.NaN;
				double netp = Double.NaN;

				if (last != null)
					net = cBar.close - last.close;

				// Without a reference bar, or when the reference close is not positive, the
				// percent stays NaN and is shown as naValue, which avoids dividing by zero.
				if (!Double.isNaN(net) && last.close > 0)
					netp = 100.0 * net / last.close;

				NumberFormat lformat = NumberFormat.getNumberInstance(Locale.US);
				NumberFormat pformat = NumberFormat.getNumberInstance(Locale.US);

				// The price and the net change use the symbol's own number of decimals, and the
				// percent is capped at 2 decimals.
				lformat.setMaximumFractionDigits(symbol.getFraction());
				pformat.setMaximumFractionDigits(2);

				quote = new SymbolQuote(symbol.getCode(), lformat.format(cBar.close), !Double.isNaN(net) ? lformat.format(net) : naValue, !Double.isNaN(netp) ? pformat.format(netp) : naValue);
			}
		}
		return quote;
	}

	/**
	 * Wraps the downloaded bars in a Result. A null download becomes Result(0) instead of a bar
	 * array, and callers check isError on it.
	 */
	private Result fetchBars(SymbolDetails symbol, Timeframe timeframe, String period) {
		PriceBar[] bars;
		bars = this.fetchPriceHistory(symbol, timeframe, period);
		Result result;

		if (bars != null)
			result = new Result(bars);
		else
			result = new Result(0);
		return result;
	}

	/**
	 * A missing double_value or formatted_value key throws JSONException, which parseQuote catches
	 * and turns into a null quote.
	 */
	private static FormattedValue parseFormattedValue(JSONObject itemsObj) throws JSONException {

		double value = itemsObj.getDouble("double_value");
		String formatted = itemsObj.getString("formatted_value");

		return new FormattedValue(value, formatted);

	}

	/**
	 * Resolves the symbol into the history URL and returns null if the symbol cannot be resolved.
	 * It then downloads the text, parses it and aggregates the bars to the requested timeframe.
	 * For example, range "1d" with Daily requests an interval of 3600, parses the rows as hourly
	 * bars, merges them into one bar, and compressBars leaves that bar as it is.
	 */
	private PriceBar[] fetchPriceHistory(SymbolDetails market, Timeframe timeframe, String range) {
		String _url;
		_url = buildUrl(historyUrl, market, null);
		if (_url == null)
			return null;

		long interval = this.intervalSeconds(range, timeframe);
		_url = _url.replace("{p}", "" + range).replace("{i}", Long.toString(interval));

		// A one-day request for a daily or longer timeframe can only return intraday rows, so they
		// are merged into a single bar for the day.
		boolean merge = (range.compareTo("1d") == 0) && (timeframe == Timeframe.Daily || timeframe == Timeframe.Weekly || timeframe == Timeframe.Monthly);

		Hashtable formData = new Hashtable();
		String data = this.httpGet(_url, formData, false);
		// The timeframe passed here sets how parseHistoricalData steps the offset rows. It must
		// agree with the interval set by intervalSeconds above.
		PriceBar[] result = this.parseHistoricalData(data, this.adjustInterval(range, timeframe));

		if (merge) {
			// mergeBars returns null for a null or empty input, and in that case the parsed result
			// is kept unchanged.
			PriceBar bar = mergeBars(result);
			if (bar != null) {
				result = new PriceBar[] { bar };
			}
		}

		return compressBars(result, timeframe);
	}

	/**
	 * 
	 * @param exchangeCode
	 * @return Exchange code for the symbol suffix, or null if unknown
	 */
	protected static String exchangeFromSuffix(String exchangeCode) {
		String value = null;

		// Filling the map and reading it happen under the same lock, so two threads making the
		// first call at the same time cannot read a half-filled map.
		synchronized (exchangeCodes) {
			if (exchangeCodes.size() == 0)
				initExchangeSuffixes();

			if (exchangeCodes.containsKey(exchangeCode.toLowerCase(Locale.US)))
				value = (String) exchangeCodes.get(exchangeCode.toLowerCase(Locale.US));
		}

		return value;
	}

	/**
	 * Callers must hold the exchangeCodes lock, as exchangeFromSuffix does.
	 */
	private static void initExchangeSuffixes() {
		exchangeCodes.put("ba", "BCBA");
		exchangeCodes.put("vi", "VIE");
		exchangeCodes.put("ax", "ASX");
		exchangeCodes.put("sa", "BVMF");
		exchangeCodes.put("to", "TSE");
		exchangeCodes.put("v", "CVE");
		exchangeCodes.put("ss", "SSE");
		exchangeCodes.put("co", "CPH");
		exchangeCodes.put("pa", "EPA");
		exchangeCodes.put("f", "FRA");
		exchangeCodes.put("de", "ETR");
		exchangeCodes.put("hk", "HKG");
		exchangeCodes.put("bo", "BOM");
		exchangeCodes.put("ns", "NSE");
		exchangeCodes.put("ta", "TLV");
		exchangeCodes.put("mi", "BIT");
		exchangeCodes.put("as", "AMS");
		exchangeCodes.put("nz", "NZE");
		exchangeCodes.put("si", "SGX");
		exchangeCodes.put("ks", "KRX");
		exchangeCodes.put("kq", "KOSDAQ");
		exchangeCodes.put("mc", "BME");
		exchangeCodes.put("st", "STO");
		exchangeCodes.put("sw", "SWX");
		exchangeCodes.put("tw", "TPE");
		exchangeCodes.put("l", "LON");
		exchangeCodes.put("me", "MCX");
		exchangeCodes.put("jk", "IDX");
	}

	/**
	 * Walks the JSON tree recursively. Arrays are walked element by element, and each object with
	 * a "t" key becomes one SearchInfo. Objects without "t" are skipped, and the values inside
	 * objects are not searched further. A matching object that lacks nq, x or m throws, which
	 * makes the whole search fail.
	 */
	private void parseSearchResults(Object json, ArrayList results) throws JSONException {

		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			for (int i = 0; i < array.length(); i++) {
				this.parseSearchResults(array.get(i), results);
			}
		} else if (json instanceof JSONObject) {
			JSONObject obj = (JSONObject) json;
			if (obj.has("t")) {
				// A normal object -- read in the symbol code
				String code = obj.getString("t");
				String name = obj.getString("nq");
				String exchange = obj.getString("x");
				String category = obj.getString("m");
				SearchInfo info = new SearchInfo(code, name, exchange, "", category, this.getName());
				results.add(info);
			}
		}
	}

	@Override
	public String getApiName() {
		return this.sourceName;
	}

	/**
	 * Returns only the code part of the resolved pair and drops the exchange.
	 */
	@Override
	public String normalizeSymbol(String key) {
		SymbolDetails symbol = SymbolDataCache.getInstance().get(key);
		return resolveSymbolCode(symbol.getProviderCode(this.getName()), symbol).key;
	}

	@Override
	public boolean isSameSymbol(SymbolDetails oldSymbol, SymbolDetails newSymbol) {
		// Returns true only when the old symbol lacks an internal id and the new one has one.
		return oldSymbol.getInternalId() == null && newSymbol.getInternalId() != null;
	}

	@Override
	public Result findSymbol(String symbol) {
		return null;
	}

	@Override
	public abstract String getName();

	/**
	 * Turns a code stored for another provider, plus an exchange name, into a (code, exchange)
	 * pair. It checks the ignore list first, then the fixed index table, then currency pairs, and
	 * otherwise strips any suffix and normalises the exchange. For example, "BARC.L" with no
	 * exchange gives (BARC, LON), and "IBM" with "nyse" gives (IBM, NYSE).
	 */
	protected static KeyValue resolveSymbol(String symbol, String exchange) {
		if (symbol == null)
			return null;

		if (ignoredSymbols.contains(symbol.toLowerCase(Locale.US)))
			return null;

		// resolve symbol
		KeyValue outValue;
		KeyValue indexValue = lookupIndexSymbol(symbol);
		if (indexValue != null) {
			symbol = indexValue.key;
			exchange = indexValue.value;
		} else if (YahooDataProvider.isCurrencyPair(symbol)) {
			exchange = "CURRENCY";
			symbol = symbol.split("=")[0];
		} else {
			// The regex escape matches a literal dot, so the code is split into its base and its
			// suffix.
			String[] arr = symbol.split("\\x2E");
			if (arr.length > 0)
				symbol = arr[0];
			if (exchange != null)
				exchange = exchange.toUpperCase(Locale.US);

			// Check valid exchange
			if (exchange != null && exchange.compareTo("OTC MARKETS") == 0)
				exchange = "OTCMKTS";
			else if (exchange != null && exchange.compareTo("KOREA") == 0)
				exchange = "KRX";
			else if (exchange != null && exchange.compareTo("NYSE MKT") == 0)
				exchange = "NYSEMKT";
			else if (exchange != null && (exchange.compareTo("NASDAQ") == 0 || exchange.compareTo("NYSE") == 0 || exchange.compareTo("AMEX") == 0 || exchange.compareTo("NYSEARCA") == 0 || exchange
					.compareTo("KOSDAQ") == 0)) {
				// Valid exchange
			} else if (arr.length > 1) {
				exchange = exchangeFromSuffix(arr[1]);
			} else {
				exchange = "NASDAQ";
			}
		}
		// The result is null when a suffix maps to no known exchange.
		if (symbol != null && exchange != null)
			outValue = new KeyValue(symbol, exchange);
		else
			outValue = null;
		return outValue;
	}

	/**
	 * A fixed, case-insensitive table of index codes and special codes. Codes that are not in the
	 * table give null, and resolveSymbol then goes on to its other rules.
	 */
	protected static KeyValue lookupIndexSymbol(String symbol) {
		KeyValue indexValue;
		if (symbol.toLowerCase(Locale.US).compareTo("^dji") == 0) {
			indexValue = new KeyValue(".DJI", "INDEXDJX");
		} else if (symbol.toLowerCase(Locale.US).compareTo("^ftse") == 0) {
			indexValue = new KeyValue("UKX", "INDEXFTSE");
		} else if (symbol.toLowerCase(Locale.US).compareTo("bse-realty.bo") == 0) {
			indexValue = new KeyValue("BSE-REALTY", "INDEXBOM");
		} else if (symbol.toLowerCase(Locale.US).compareTo("^nsei") == 0) {
			indexValue = new KeyValue("NIFTY", "NSE");
		} else if (symbol.toLowerCase(Locale.US).compareTo("^bsesn") == 0) {
			indexValue = new KeyValue("SENSEX", "INDEXBOM");
		} else if (symbol.toLowerCase(Locale.US).compareTo("^nsebank") == 0) {
			indexValue = new KeyValue("BANKNIFTY", "NSE");
		} else if (symbol.toLowerCase(Locale.US).compareTo("^kosdaq") == 0) {
			indexValue = new KeyValue("KOSDAQ", "KOSDAQ");
		} else if (symbol.toLowerCase(Locale.US).compareTo("^kq46") == 0) {
			indexValue = new KeyValue("KOSDAQ-158", "KOSDAQ");
		} else if (symbol.toLowerCase(Locale.US).compareTo("^kq100") == 0) {
			indexValue = new KeyValue("KOSDAQ-2", "KOSDAQ");
		} else if (symbol.toLowerCase(Locale.US).compareTo("a168300.kq") == 0) {
			indexValue = new KeyValue("122090", "KRX");
		} else if (symbol.toLowerCase(Locale.US).compareTo("^kospi") == 0) {
			indexValue = new KeyValue("KOSPI", "KRX");
		} else if (symbol.toLowerCase(Locale.US).compareTo("^ks11") == 0) {
			indexValue = new KeyValue("KOSPI", "KRX");
		} else if (symbol.toLowerCase(Locale.US).compareTo("^ks200") == 0) {
			indexValue = new KeyValue("KOSPI200", "KRX");
		} else if (symbol.toLowerCase(Locale.US).compareTo("^iddow") == 0) {
			indexValue = new KeyValue("IDDOW", "INDEXDJX");
		} else {
			indexValue = null;
		}
		return indexValue;
	}

	/**
	 * Returns true only when the exchange is CURRENCY or CCY, ignoring case. A null exchange gives
	 * false, and belongsToExchange returns the opposite of this result.
	 */
	@Override
	public boolean supportsCandles(SymbolDetails symbol) {
		boolean result = false;
		if (symbol.getExchange() != null) {
			String category = symbol.getExchange().toUpperCase(Locale.US);
			result = (category.compareTo("CURRENCY") == 0 || category.compareTo("CCY") == 0);

		}
		return result;
	}

	@Override
	public boolean isCacheable(SymbolDetails symbol) {
		return true;
	}

	/**
	 * Returns a format hint when the code has no colon, and null when it already has one.
	 */
	@Override
	public String toExchangeFormat(String code) {
		String result = null;
		int index = code.indexOf(':');
		if (index < 0)
			result = "EXCHANGE:CODE";
		return result;
	}

	@Override
	public boolean requiresLogin() {
		return false;
	}

	/**
	 * Produces "EXCHANGE:CODE", the form that createSearchInfo splits back into its parts.
	 */
	@Override
	public String getSearchKey(SearchInfo info) {
		return info.getStockExchange() + ":" + info.getSymbolCode();
	}

	@Override
	public boolean supportsSearch() {
		return true;
	}

	@Override
	public void setFilter(DataCategory service) {
	}

	@Override
	public AccountState getAccountState() {
		return null;
	}

	/**
	 * Returns null for symbols owned by other providers. For this provider's symbols it returns
	 * "US" when the resolved exchange is one of the listed codes, and an empty string otherwise.
	 */
	@Override
	public String getCategory(SymbolDetails symbol) {
		String result = null;
		boolean thisprovider = symbol.getDataProvider().compareTo(this.getName()) == 0;

		if (thisprovider) {
			KeyValue code = resolveSymbolCode(symbol.getDefaultProviderCode(), symbol);
			if (code.value != null && (code.value.compareTo("NASDAQ") == 0 || code.value.compareTo("NYSE") == 0 || code.value.compareTo("NYSEMKT") == 0 || code.value.compareTo("NYSEARCA") == 0
					|| code.value.compareTo("AMEX") == 0 || code.value.compareTo("OTCMKTS") == 0 || code.value.compareTo("INDEXDJX") == 0)) {
				result = "US";
			} else
				result = "";
		}

		return result;
	}

	@Override
	public Result lookupTicker(String tkr) {
		return new Result(false);
	}

	/**
	 * Expects the form "EXCHANGE:CODE". For example, "nasdaq:goog " gives the code GOOG on NASDAQ.
	 * Input without a colon throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public SearchInfo createSearchInfo(String code) {
		SearchInfo info;
		String[] arr = code.toUpperCase(Locale.US).split(":");
		info = new SearchInfo(arr[1].trim(), "", arr[0].trim(), null, null, getName());
		return info;
	}

	@Override
	public Result getHistoricalQuote(String symbol, Date date_start, Date date_end) {
		return null;
	}

	@Override
	public Result getDividends(String symbol) {
		return null;
	}

	@Override
	public Result searchSymbols(String text) {
		Result result;
		String url = this.searchUrl.replace("{q}", NetworkUtils.urlEncodeIf(text, true));

		// A failed download comes back as an empty string, which is not a valid JSON array, so
		// parseSearchResult returns Result(-1).
		String data = this.httpGet(url, null, false);

		result = this.parseSearchResult(data);
		
		return result;

	}

	@Override
	public void addListener(CandleListener listener) {
	}

	@Override
	public List getDefaultSymbols() {
		ArrayList symbols = new ArrayList();
		symbols.add(buildSymbolCode("GOOG", "NASDAQ"));
		symbols.add(buildSymbolCode("MSFT", "NASDAQ"));
		symbols.add(buildSymbolCode("IBM", "NYSE"));
		symbols.add(buildSymbolCode("ADS", "ETR"));
		symbols.add(buildSymbolCode("BARC", "LON"));
		symbols.add(buildSymbolCode(".DJI", "INDEXDJX"));
		return symbols;
	}

	/**
	 * Replaces {s} with the URL-encoded code, or with overrideSymbol when it is given, and {e}
	 * with the exchange as it is. Returns null when the symbol cannot be resolved.
	 */
	protected String buildUrl(String urlSkel, SymbolDetails market, String overrideSymbol) {
		String value;
		KeyValue code = resolveGoogleSymbol(market);
		if (code == null)
			value = null;
		else
			value = urlSkel.replace("{s}", NetworkUtils.urlEncodeIf(overrideSymbol != null ? overrideSymbol : code.key, true)).replace("{e}", code.value);

		return value;
	}

	public static KeyValue resolveGoogleSymbol(SymbolDetails market) {
		// The Google codes live under the name of the provider that serves them now
		String code = market.getProviderCode("AlphaVantage");
		return resolveSymbolCode(code, market);
	}

	/**
	 * Splits "EXCHANGE:CODE" into key CODE and value EXCHANGE, so "LON:BARC" gives key BARC and
	 * value LON. A code without a colon gets an empty exchange. A null or empty code falls back to
	 * resolveSymbol with the symbol's Yahoo code and its exchange, and that fallback may return
	 * null.
	 */
	protected static KeyValue resolveSymbolCode(String code, SymbolDetails market) {
		KeyValue result;
		if (code != null && code.length() != 0) {
			String[] arr = code.split(":");
			String c, x;
			if (arr.length > 1) {
				c = arr[1];
				x = arr[0];
			} else {
				x = "";
				c = arr[0];
			}

			result = new KeyValue(c, x);
		} else {
			String yc = market.getProviderCode("Yahoo");
			String xc = market.getExchange();
			result = resolveSymbol(yc, xc);
		}
		return result;
	}

	@Override
	public Result getSnapshot(String dataProvider, String code) {
		// N/A
		return null;
	}

	/**
	 * Groups bars into periods using TimeframeUtil.truncateToPeriod and assumes the bars are in
	 * ascending time order. Daily and 1-minute data, as well as null or empty input, are returned
	 * unchanged. If any exception occurs, the input is returned uncompressed.
	 */
	protected PriceBar[] compressBars(PriceBar[] data, Timeframe timeframe) {
		PriceBar[] result = data;
		if (data != null && data.length != 0 && timeframe != Timeframe.Daily && timeframe != Timeframe.Intraday1Minute) {
			ArrayList prices = new ArrayList();
			String lastDate = null;
			Date time = null;
			double open = Double.NaN, high = Double.NaN, low = Double.NaN, close = Double.NaN, volume = 0;
			try {
				for (int i = 0; i < data.length; i++) {
					PriceBar bar = data[i];
					Calendar hour = Calendar.getInstance();
					hour.setTime(bar.time);
					if (lastDate == null) {
						// Adjust the starting day
						if (timeframe == Timeframe.Weekly && hour.get(Calendar.DAY_OF_WEEK) != 2)
							continue;

						if (timeframe == Timeframe.Monthly && (hour.get(Calendar.DAY_OF_MONTH) != 1 && (hour.get(Calendar.DAY_OF_MONTH) > 3 || hour.get(Calendar.DAY_OF_WEEK) != 2)))
							continue;
					}
					boolean different = false;

					// The first accepted bar always opens a group. After that, a new group opens
					// only when the bar's truncated period differs from the current group's
					// period.
					if (lastDate == null || different)
						different = true;
					else
						different = !TimeframeUtil.truncateToPeriod(hour.getTime(), timeframe).equals(TimeframeUtil.truncateToPeriod(time, timeframe));

					if (different) {
						// The finished group is saved before the new one starts. Its open is the
						// open of its first bar.
						if (lastDate != null) {
							PriceBar bar_ = new PriceBar(open, high, low, close, volume, time);
							prices.add(bar_);
						}
						time = TimeframeUtil.truncateToPeriod(hour.getTime(), timeframe);

						// lastDate is only used as a marker that a group has started.
						lastDate = time.toString();

						open = bar.open;
						high = bar.high;
						low = bar.low;
						close = bar.close;
						volume = bar.volume;
					} else {
						// Within a group, high and low are widened, close follows the latest bar
						// and volume is summed.
						high = Math.max(high, bar.high);
						low = Math.min(low, bar.low);
						close = bar.close;
						volume += bar.volume;
					}

				}
			} catch (Throwable e) {
				Log.e(this.getClass().getName(), "compressBars", e);
				return data;
			}

			// The last group is still open when the loop ends, so it is added here.
			if (lastDate != null) {
				PriceBar bar_ = new PriceBar(open, high, low, close, volume, time);
				prices.add(bar_);
			}

			result = (PriceBar[]) prices.toArray(new PriceBar[prices.size()]);

		}
		return result;
	}

	@Override
	public Result getTickers(SymbolDetails[] markets) {
		return this.fetchQuotesParallel(markets, true);
	}

	/**
	 * Combines the bars into one bar that takes the first open, the highest high, the lowest low,
	 * the last close, the summed volume and the last bar's time. For example, (o10 h12 l9 c11
	 * v100) and (o11 h13 l10 c12 v50) give (10, 13, 9, 12, 150). Null or empty input gives null.
	 */
	protected PriceBar mergeBars(PriceBar[] data) {
		PriceBar bar = null;

		double open = Double.NaN, high = Double.NaN, low = Double.NaN, close = Double.NaN, volume = 0;
		Date time = new Date();

		if (data != null && data.length != 0) {
			for (int i = 0; i < data.length; i++) {
				bar = data[i];
				time = bar.time;

				if (i == 0)
					open = bar.open;

				if (Double.isNaN(high) || data[i].high > high)
					high = data[i].high;

				if (Double.isNaN(low) || data[i].low < low)
					low = data[i].low;

				close = data[i].close;
				volume += data[i].volume;
			}
			bar = new PriceBar(open, high, low, close, volume, time);
		}

		return bar;
	}

	/**
	 * Returns a SymbolDetails filled with a fixed id and name only for this provider's symbols
	 * whose default code matches one of the six built-in codes, and null otherwise.
	 */
	@Override
	public SymbolDetails getBaseSymbol(SymbolDetails market) {
		SymbolDetails symbol = null;

		int comp = market.getDataProvider().compareTo(this.getName());
		String mid = null;
		String name = null;

		if (comp == 0) {
			if (market.getDefaultProviderCode().compareTo("NYSE:IBM") == 0) {
				mid = "/m/07zlw9w";
				name = "International Business Machines Corporation";
			} else if (market.getDefaultProviderCode().compareTo("NASDAQ:GOOG") == 0) {
				mid = "/g/1q4t94b6p";
				name = "Alphabet Inc";
			} else if (market.getDefaultProviderCode().compareTo("INDEXDJX:.DJI") == 0) {
				mid = "/m/0cqyw";
				name = "Dow Jones Industrial Average";
			} else if (market.getDefaultProviderCode().compareTo("NASDAQ:MSFT") == 0) {
				mid = "/m/07zln_9";
				name = "Microsoft Corporation";
			} else if (market.getDefaultProviderCode().compareTo("ETR:ADS") == 0) {
				mid = "/g/1dv75vfd";
				name = "adidas AG";
			} else if (market.getDefaultProviderCode().compareTo("LON:BARC") == 0) {
				mid = "/m/0ckwxs1";
				name = "Barclays PLC";
			}
		}

		if (mid != null) {
			KeyValue code = resolveGoogleSymbol(market);
			symbol = new SymbolDetails(code.key, name, market.getFraction(), market.getExchange(), mid, this.getName(), null);
		}

		return symbol;
	}

	/**
	 * The cookie that the "not a robot" page got for this provider; sent with every later request.
	 */
	@Override
	public void setApiKey(String apiKey) {
		// Setting null stops the Cookie header from being sent.
		cookie = apiKey;
	}

	/**
	 * Adds the host, user-agent and optional cookie headers, then passes the form data through.
	 * Any failure returns an empty string, never null. An empty string makes parseHistoricalData
	 * return an empty array, and makes the quote and search parsers fail.
	 */
	protected String httpGet(String surl, Hashtable data, boolean nocache) {

		Hashtable headers = new Hashtable();
		headers.put("Host", this.host);
		headers.put("User-Agent", this.userAgent);
		if (cookie != null) {
			headers.put("Cookie", cookie);
		}

		try {
			return NetworkUtils.downloadWithHeaders(this, surl, data, nocache, true, headers);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public Result getQuoteFor(OrderRecord record) {
		return null;
	}

	/**
	 * Picks the timeframe used to step the offset rows. Daily and longer timeframes become
	 * Intraday1Hour for "1d" and Daily otherwise, the listed intraday timeframes stay as they are,
	 * and any other timeframe becomes Intraday1Minute.
	 */
	protected Timeframe adjustInterval(String period, Timeframe timeframe) {

		switch (timeframe) {
		case Monthly:
		case Weekly:
		case Daily:
			if (period.compareTo("1d") == 0) {
				timeframe = Timeframe.Intraday1Hour;
			} else {
				timeframe = Timeframe.Daily;
			}
			break;
		case Intraday1Minute:
		case Intraday5Minutes:
		case Intraday10Minutes:
		case Intraday15Minutes:
		case Intraday30Minutes:
		case Intraday1Hour:
		case Intraday2Hours:
		case Intraday4Hours:
			break;
		// Set to minimum 1 minute period
		default:
			timeframe = Timeframe.Intraday1Minute;
			break;
		}

		return timeframe;

	}

	@Override
	public boolean isSymbolValid(SymbolDetails symbol) {
		// A symbol is valid only when its description, exchange and internal id are all non-empty.
		return (!ChartUtils.isEmpty(symbol.getDescription()) && !ChartUtils.isEmpty(symbol.getExchange()) && !ChartUtils.isEmpty(symbol.getInternalId()));

	}

	/**
	 * Gives the step in seconds that is sent as {i}. Daily and longer timeframes give 3600 for
	 * "1d" and 86400 otherwise, intraday timeframes give Timeframe.minutesOf times 60, and any
	 * other timeframe gives 0.
	 */
	protected long intervalSeconds(String period, Timeframe timeframe) {
		long result = 0;
		switch (timeframe) {
		case Daily:
		case Weekly:
		case Monthly:
			if (period.compareTo("1d") == 0) {
				// 1 hour
				result = 60 * 60;
			} else {
				// 1 day
				result = 24 * 60 * 60;
			}
			break;
		case Intraday1Minute:
		case Intraday5Minutes:
		case Intraday10Minutes:
		case Intraday15Minutes:
		case Intraday30Minutes:
			result = Timeframe.minutesOf(timeframe) * 60;
			break;
		case Intraday1Hour:
		case Intraday2Hours:
		case Intraday4Hours:
			result = Timeframe.minutesOf(timeframe) * 60;
			break;
		}

		return result;
	}

	@Override
	public void subscribe(CandleListener consumer, List symbols) {

	}

	/**
	 * Moves the date forward by increment steps of the timeframe. Daily and longer timeframes step
	 * by days, and timeframes that are not listed leave the date unchanged. For example, 09:30
	 * plus 3 steps of Intraday5Minutes gives 09:45.
	 */
	protected Date addInterval(Date date, int increment, Timeframe timeframe) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		switch (timeframe) {
		case Daily:
		case Weekly:
		case Monthly:
			cal.add(Calendar.DAY_OF_YEAR, increment);
			break;
		case Intraday1Minute:
			cal.add(Calendar.MINUTE, increment);
			break;
		case Intraday5Minutes:
			cal.add(Calendar.MINUTE, increment * 5);
			break;
		case Intraday10Minutes:
			cal.add(Calendar.MINUTE, increment * 10);
			break;
		case Intraday15Minutes:
			cal.add(Calendar.MINUTE, increment * 15);
			break;
		case Intraday30Minutes:
			cal.add(Calendar.MINUTE, increment * 30);
			break;
		case Intraday1Hour:
			cal.add(Calendar.HOUR_OF_DAY, increment);
			break;
		case Intraday2Hours:
			cal.add(Calendar.HOUR_OF_DAY, increment * 2);
			break;
		case Intraday4Hours:
			cal.add(Calendar.HOUR_OF_DAY, increment * 4);
			break;
		}

		return cal.getTime();
	}

	@Override
	public Result getFundamentals(CloseOrderRequest input) {
		return null;
	}

	@Override
	public Result getMarketInfo() {
		return null;
	}

	@Override
	public boolean isDelayed() {
		return false;
	}

	@Override
	public boolean belongsToExchange(SymbolDetails symbol) {
		return !this.supportsCandles(symbol);
	}

	@Override
	public void unsubscribe(CandleListener callback, List symbols) {

	}

	@Override
	public void runOnUpdate(Runnable runnable) {

	}

	/**
	 * Creates one task per symbol. Two or more tasks run on a new pool of 10 threads and invokeAll
	 * waits for all of them, one task runs on the calling thread, and no tasks give an empty
	 * result. Null quotes are dropped, so the array can be shorter than the input. Any exception,
	 * including one thrown by a task and reported by get, discards all collected quotes and
	 * returns Result(0).
	 */
	protected Result fetchQuotesParallel(SymbolDetails[] markets, boolean fallback) {
		// Multi-thread enabled
		boolean error = false;
		Result result;
		ArrayList values = new ArrayList();
		QuoteDownloadTask task;
		ArrayList tasks = new ArrayList();
		for (int i = 0; i < markets.length; i++) {
			task = new QuoteDownloadTask(this, markets[i], fallback);
			tasks.add(task);
		}

		if (tasks.size() > 1) {
			
			ExecutorService executor = Executors.newFixedThreadPool(10);

			List<Future<SymbolQuote>> results;
			try {
				results = executor.invokeAll(tasks);

				for (Future<SymbolQuote> _result : results) {
					if (_result.isDone()) {
						SymbolQuote quote = _result.get();
						if (quote != null)
							values.add(quote);
					}
				}
			} catch (Throwable ie) {
				error = true;
				ie.printStackTrace();
			} finally {
				// The pool is created for each call, so it is shut down here even when a task
				// fails.
				executor.shutdown();
			}

		} else if (tasks.size() > 0) {
			SymbolQuote quote = null;
			try {
				quote = (SymbolQuote) ((Callable) tasks.get(0)).call();
			} catch (Throwable ie) {
				error = true;
				ie.printStackTrace();
			}
			if (quote != null)
				values.add(quote);
		}

		if (!error)
			result = new Result((SymbolQuote[]) values.toArray(new SymbolQuote[values.size()]));
		else
			result = new Result(0);

		return result;
	}

	@Override
	public boolean supportsStreaming() {
		return false;
	}

	@Override
	public boolean isAccountCompatible(DataCategory service) {
		return false;
	}

	@Override
	public Result getQuoteInfo(OrderRecord position) {
		return null;
	}

	@Override
	public Result getAccountBalance(String account) {
		return null;
	}

	@Override
	public boolean hasHistory(SymbolDetails market) {
		return true;
	}
	/**
	 * Skips every line before the first one that starts with the tag. Each later row holds a time
	 * cell followed by close, high, low, open and volume. A time cell that starts with the tag
	 * sets a new base time in epoch seconds, and a plain integer counts timeframe steps after that
	 * base; for example, "a1500000000" followed by "3" at 5 minutes places the second bar 15
	 * minutes later. Any malformed row makes the whole result null.
	 */
	protected PriceBar[] parseHistoricalData(String data, Timeframe timeframe) {
		PriceBar[] result = null;
		if (data == null)
			return null;

		ArrayList prices = new ArrayList();
		try {

			String delim = "\r\n";
			Date time = new Date();
			// Splits on CRLF when the text contains it, and on LF otherwise.
			String[] lines = data.split(data.indexOf(delim) >= 0 ? delim : "\n");
			boolean parse = false;

			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];

				if (!parse) {
					if (line.startsWith(this.tag))
						parse = true;
					else
						continue;
				}
				if (line.startsWith(this.timezonePrefix))
					continue;

				String[] info = NetworkUtils.splitCsvLine(line);
				// Offsets are relative to the last absolute timestamp
				Date barTime;
				if (info[0].startsWith(this.tag)) {
					time = new Date(NetworkUtils.parseLong(info[0].substring(1)) * 1000L);
					barTime = time;
				} else {
					int interval = NetworkUtils.parseInt(info[0]);
					barTime = this.addInterval(time, interval, timeframe);
				}
				// The PriceBar arguments are taken in the order open, high, low, close, volume,
				// time, so the cells are read from that column order and not from left to right.
				PriceBar bar = new PriceBar(NetworkUtils.parseDouble(info[4]), NetworkUtils.parseDouble(info[2]), NetworkUtils.parseDouble(info[3]), NetworkUtils.parseDouble(info[1]),
						NetworkUtils.parseDouble(info[5]), barTime);
				prices.add(bar);
			}
		} catch (Throwable e) {
			Log.e(this.getClass().getName(), "parseHistoricalData", e);
			prices = null;
		}
		if (prices != null) {
			result = (PriceBar[]) prices.toArray(new PriceBar[prices.size()]);
		}
		return result;
	}

	@Override
	public String buildSymbolCode(String symbol, String exchange) {
		return SymbolDetails.buildKey(this.getName(), symbol, exchange);
	}

	/**
	 * Skips any text before the first '{' and parses the rest as JSON. Input with no '{' leaves an
	 * empty string, which fails to parse and gives null. Only the first price_update entry is
	 * read.
	 */
	protected SymbolQuote parseQuote(String data, String symbolCode) {
		SymbolQuote quote = null;
		if (data == null)
			return null;

		try {
			int i;
			for (i = 0; i < data.length(); i++)
				if (data.charAt(i) == '{')
					break;

			data = data.substring(i);

			JSONObject obj = new JSONObject(data);
			JSONObject payload = obj.getJSONObject("PriceUpdates");
			JSONArray infoobj = payload.getJSONArray("price_update");
			JSONObject priceobj = infoobj.getJSONObject(0).getJSONObject("price");
			FormattedValue percent = parseFormattedValue(priceobj.getJSONObject("formatted_change_percent"));
			FormattedValue price = parseFormattedValue(priceobj.getJSONObject("formatted_price"));
			FormattedValue net = parseFormattedValue(priceobj.getJSONObject("formatted_price_change"));

			boolean sign = priceobj.getBoolean("is_price_change_non_negative");

			String perc = percent.formatted, change = net.formatted;
			// When the change is flagged as negative, a '-' is added to the formatted change and
			// percent if they lack one, so "1.25" becomes "-1.25".
			if (!sign) {
				if (!perc.startsWith("-"))
					perc = "-" + perc;

				if (!change.startsWith("-"))
					change = "-" + change;
			}

			quote = new SymbolQuote(symbolCode, price.formatted, change, perc);
		} catch (Throwable e) {
			Log.e(this.getClass().getName(), "parseQuoteData", e);
			quote = null;
		}

		return quote;
	}

	/**
	 * Null input gives Result(0), and any parse error gives Result(-1). Otherwise the result holds
	 * an array of matches, which may be empty.
	 */
	protected Result parseSearchResult(String data) {
		ArrayList tmpResult;
		if (data == null)
			return new Result(0);
		tmpResult = new ArrayList();

		try {
			JSONArray arobj = new JSONArray(data);
			this.parseSearchResults(arobj, tmpResult);
		} catch (Throwable e) {
			Log.e(this.getClass().getName(), "parseSymbolSearchData", e);
			tmpResult = null;
		}
		Result result;
		if (tmpResult != null)
			result = new Result((SearchInfo[]) tmpResult.toArray(new SearchInfo[tmpResult.size()]));
		else
			result = new Result(-1);

		return result;

	}

	@Override
	public Result getSymbolByName(String text) {
		return null;
	}

	@Override
	public Result getAlerts(SymbolDetails instrument) {
		// When the symbol cannot be resolved the URL is null, but httpGet catches the failure and
		// returns an empty string, so the error comes back through the result parsed below.
		String url = this.buildUrl(this.newsUrl, instrument, null);
		String data = httpGet(url, new Hashtable(), false);
		Result result;

		Checkable txt = NetworkUtils.parseResponseWithFormat(data, 2, false, null);
		if (!txt.isError()) {
			result = new Result(NetworkUtils.parseXmlItems(instrument, ((TextResult) txt).getText()));
		} else {
			result = new Result(((ErrorResult) txt).getErrorCode());
		}

		return result;
	}

}
