/*
 * Implements MarketService on top of the finance service's HTTP endpoints: chart JSON for candles,
 * quote JSON for last price, tickers and fundamentals, search JSON for symbol lookup, and an RSS
 * headline feed for alerts. Most request methods fill a parameter Hashtable, download through
 * NetworkUtils with a fixed browser User-Agent and Cookie header, then hand the text to a parser
 * that turns JSON nodes into PriceBar, SymbolQuote, SymbolFundamentals or SearchInfo objects.
 * Quote requests share one cached crumb: fetchCrumb fills crumbHolder on demand, and
 * clearCrumbIfInvalid drops it after an empty reply so the next quote call fetches a new one. Many
 * of the interface methods return null, false or do nothing.
 */
package app.market;

import android.util.Log;

import app.chart.Timeframe;

import com.ralvevex.ChartProCommon.Chart.ChartType;
import com.ralvevex.ChartProCommon.Chart.TimeRange;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Service.Checkable;
import com.ralvevex.ChartProCommon.Service.CloseOrderRequest;
import com.ralvevex.ChartProCommon.Service.DataCategory;
import com.ralvevex.ChartProCommon.Service.ErrorResult;
import com.ralvevex.ChartProCommon.Service.InstrumentType;
import com.ralvevex.ChartProCommon.Service.NetworkUtils;
import com.ralvevex.ChartProCommon.Service.OrderRecord;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolFundamentals;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;
import com.ralvevex.ChartProCommon.Service.TextResult;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YahooDataProvider implements MarketService {

	/**
	 * chartBaseUrl ends with a slash because getCandles appends the provider symbol code as the
	 * last path segment; the other endpoints carry the symbol in query parameters.
	 */
	private final String chartBaseUrl = "https://query1.finance.yahoo.com/v8/finance/chart/";
	private final String quoteUrl = "https://query2.finance.yahoo.com/v7/finance/quote";
	private final String searchUrl = "https://query2.finance.yahoo.com/v1/finance/search";
	private final String headlinesUrl = "https://feeds.finance.yahoo.com/rss/2.0/headline";
	private final String crumbUrl = "https://query2.finance.yahoo.com/v1/test/getcrumb";

	/**
	 * These two header values are sent on the chart, quote, search and crumb requests, so the
	 * crumb is always fetched under the same Cookie that later quote requests send.
	 */
	private final String userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:47.0) Gecko/20100101 Firefox/47.0";

	private final String cookie = "A1=COOKIE_PLACEHOLDER; A3=COOKIE_PLACEHOLDER; A1S=COOKIE_PLACEHOLDER; PRF=t%3DMSFT";

	/**
	 * getAssetTypes returns this shared static array itself, so a caller that writes into it
	 * changes the result for every instance.
	 */
	private final static InstrumentType[] supportedTypes = new InstrumentType[] { InstrumentType.General };

	/**
	 * Set only by the constructor and returned by getApiName; setApiKey leaves it unchanged.
	 */
	private String sourceKey;

	/**
	 * Returned as-is by getSupportedRanges for every symbol, since the symbol argument is ignored
	 * there.
	 */
	private static final TimeRange[] supportedRanges = new TimeRange[] {
			TimeRange.FiveDays, TimeRange.FiveYears, TimeRange.Month, TimeRange.OneDay, TimeRange.SixMonths, TimeRange.TenDays, TimeRange.TwoYears, TimeRange.Week, TimeRange.Year, TimeRange.Max
	};

	/**
	 * Must stay in step with the interval switch in getCandles: only these three Timeframe values
	 * map to an interval parameter, and any other value would leave that parameter unset.
	 */
	private static final Timeframe[] supportedIntervals = new Timeframe[] {
		Timeframe.Daily, Timeframe.Weekly, Timeframe.Monthly
	};

	/**
	 * getTickers, getLastPrice and getRetryLimit pass these three strings as the format argument
	 * of requestQuotes.
	 */
	private final static String quickQuoteFields = "sl1c1p2vt1d1bahg";

	private final static String shortQuoteFields = "d1ohgl1v";

	private final static String fullQuoteFields = "jkj1j4b4e7e8rp6r5p5yqr1d";

	/**
	 * getTickers sends at most this many symbols per quote request; for example, 45 symbols give
	 * three requests of 20, 20 and 5.
	 */
	private static int batchSize = 20;

	/**
	 * Null until the first non-empty crumb download, and reset to null whenever a quote response
	 * comes back empty.
	 */
	private CachedValue crumbHolder;

	private static SimpleDateFormat usDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	public YahooDataProvider(String key) {
		sourceKey = key;
	}

	@Override
	public Result getSymbolByName(String name) {
		return null;
	}

	@Override
	public AccountState getAccountState() {
		return null;
	}

	@Override
	public void setApiKey(String key) {
	}

	@Override
	public boolean isDelayed() {
		return false;
	}

	/**
	 * Joins each symbol's provider code for this provider, passed through urlEncodeIf, with commas
	 * and no trailing separator; for example, codes MSFT and IBM give "MSFT,IBM", and an empty
	 * array gives an empty string.
	 */
	protected String buildSymbolList(SymbolDetails[] symbols) {
		StringBuilder builder = new StringBuilder();
		for(int i=0; i<symbols.length; i++) {
			if(i != 0)
				builder.append(",");
			builder.append(NetworkUtils.urlEncodeIf(symbols[i].getProviderCode(getName()), true));
		}
		return builder.toString();
	}

	@Override
	public Result getRetryLimit(SymbolDetails symbol) {
		Checkable result = requestQuotes(new SymbolDetails[] { symbol }, fullQuoteFields);
		if (!result.isError()) {
			SymbolFundamentals fundamentals = parseFundamentals((TextResult) result);
			return new Result(fundamentals);
		} else {
			return new Result(((ErrorResult) result).getErrorCode());
		}
	}

	/**
	 * fetchCrumb runs before the download and may make its own network request when no unexpired
	 * crumb is cached. A download exception is printed and leaves responseText null, and
	 * parseResponseWithFormat then decides whether the caller receives an ErrorResult or a
	 * TextResult; callers branch on isError and cast to match.
	 */
	protected Checkable requestQuotes(SymbolDetails[] symbols, String format) {
		String list = buildSymbolList(symbols);

		Hashtable params = new Hashtable();
			params.put("symbols", list);
			params.put("corsDomain", "finance.yahoo.com");
			params.put(".tsrc", "finance");
			params.put("region", "US");
			params.put("lang", "en-US");
			params.put("crumb", fetchCrumb());

			String responseText = null;
			Hashtable headers = new Hashtable();
			headers.put("User-Agent", userAgent);
			headers.put("Cookie", cookie);
			try {
				responseText = NetworkUtils.downloadWithHeaders(this, quoteUrl, params, false, false, headers);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// An empty reply discards the cached crumb, so the next quote request starts by
			// downloading a fresh one.
			clearCrumbIfInvalid(responseText);

			return NetworkUtils.parseResponseWithFormat(responseText, 2, false, null);
	}

	@Override
	public Result findSymbol(String symbol) {
		return null;
	}

	@Override
	public Result getDividends(String symbol) {
		return null;
	}

	@Override
	public String getName() {
		// This key selects provider codes through getProviderCode, builds keys in buildSymbolCode
		// and is compared in getCategory and resolveSymbol, so changing it changes how every
		// symbol is looked up.
		return "Yahoo";
	}

	@Override
	public String getApiName() {
		return sourceKey;
	}

	@Override
	public Result lookupTicker(String symbolCode) {
		return new Result(Boolean.FALSE);
	}

	/**
	 * Converts both dates to Unix seconds for period1 and period2, maps the interval, and
	 * downloads from the chart endpoint with the symbol code both in the path and in the
	 * parameters. A download exception is only printed; any exception while parsing, including on
	 * a missing response, is caught and reported as Result(-1).
	 */
	@Override
	public Result getCandles(SymbolDetails symbol, Date dayFrom, Date dayTo, Timeframe interval, boolean fetchAdjusted) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dayFrom);
		cal = Calendar.getInstance();
		cal.setTime(dayTo);

		String symbolCode = symbol.getProviderCode(getName());

		Hashtable parameters = new Hashtable();
		parameters.put("events", "split");
		parameters.put("symbol", symbolCode);
		parameters.put("formatted", "true");
		parameters.put("includeAdjustedClose", "true");
		parameters.put("userYfid", "true");
		parameters.put("period1", toUnixSeconds(dayFrom));
		parameters.put("period2", toUnixSeconds(dayTo));
		parameters.put("region", "US");
		parameters.put("lang", "en-US");
		// For example, Weekly sends interval=1wk; a Timeframe outside these three cases adds no
		// interval parameter.
		switch (interval) {
			case Daily:
				parameters.put("interval", "1d");
				break;
			case Monthly:
				parameters.put("interval", "1mo");
				break;
			case Weekly:
				parameters.put("interval", "1wk");
				break;
		}

		String link = chartBaseUrl + symbolCode;
		String responseText = null;
		Hashtable headers = new Hashtable();
		headers.put("User-Agent", userAgent);
		headers.put("Cookie", cookie);
		try {
			responseText = NetworkUtils.downloadWithHeaders(YahooDataProvider.this, link, parameters, false, false, headers);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try {
			PriceBar[] candles = parseChartBars(responseText, fetchAdjusted);
			return new Result(candles);
		} catch (Throwable e) {
			e.printStackTrace();
			return new Result(-1);
		}
	}

	/**
	 * Reads only the first entry of chart.result and its first quote object, throwing a
	 * RuntimeException when either array is empty. The timestamp array drives the loop, and each
	 * OHLCV array is read at the same index; a missing array or a null entry becomes NaN. Bars
	 * whose close is NaN are dropped, so the result can be shorter than the timestamp array.
	 */
	protected PriceBar[] parseChartBars(String responseText, boolean fetchAdjusted) throws JSONException {
		JSONObject jsonResponse = new JSONObject(responseText);
		JSONArray chartList = jsonResponse.getJSONObject("chart").getJSONArray("result");
		if (chartList.length() == 0) {
			throw new RuntimeException("Data error: there are no results");
		}
		JSONObject firstResult = chartList.getJSONObject(0);
		JSONObject indicators = firstResult.getJSONObject("indicators");
		JSONArray quotes = indicators.getJSONArray("quote");
		if (quotes.length() == 0) {
			throw new RuntimeException("Data error: there are no quotes");
		}
		JSONObject quote = quotes.getJSONObject(0);
		JSONArray adjQuoteList;
		// Without an adjclose node the list stays empty, adjQuote is null and every adjClose reads
		// as NaN, so createBar keeps a coefficient of 1 even when adjusted prices were requested.
		if (!indicators.has("adjclose")) {
			adjQuoteList = new JSONArray();
		} else {
			adjQuoteList = indicators.getJSONArray("adjclose");
		}
		//nulls are allowed
		JSONObject adjQuote = adjQuoteList.length() > 0 ? adjQuoteList.getJSONObject(0) : null;
		JSONArray dateList = firstResult.getJSONArray("timestamp");
		//indexes corresponds to date
		JSONArray volumeList = getJsonArrayOrNull(quote, "volume");
		JSONArray lowList = getJsonArrayOrNull(quote, "low");
		JSONArray openList = getJsonArrayOrNull(quote, "open");
		JSONArray highList = getJsonArrayOrNull(quote, "high");
		JSONArray closeList = getJsonArrayOrNull(quote, "close");
		JSONArray adjCloseList = getJsonArrayOrNull(adjQuote, "adjclose");
		List<PriceBar> bars = new LinkedList<PriceBar>();

		for (int i = 0; i < dateList.length(); i++) {
			long dateLong = dateList.getLong(i);
			// Timestamps arrive in seconds and Date takes milliseconds; for example, 1700000000
			// becomes 1700000000000.
			Date date = new Date(dateLong * 1000);
			double volume = getNumberOrNaN(volumeList, i);
			double low = getNumberOrNaN(lowList, i);
			double open = getNumberOrNaN(openList, i);
			double high = getNumberOrNaN(highList, i);
			double close = getNumberOrNaN(closeList, i);
			double adjClose = getNumberOrNaN(adjCloseList, i);
			// Only the close decides whether a bar is kept; a bar with a NaN open, high, low or
			// volume is still added.
			if (!Double.isNaN(close)) {
				bars.add(createBar(date, open, high, low, close, volume, adjClose, fetchAdjusted));
			} else {
				Log.w(getClass().getName(), "Received bar with null close value, skipping");
			}


		}
		return bars.toArray(new PriceBar[bars.size()]);
	}

	/**
	 * When fetchAdjusted is set and both closes are positive, every price is scaled by adjClose /
	 * close and volume is divided by the same factor: close 100 with adjClose 50 gives a factor of
	 * 0.5, so prices halve and volume doubles. High and low are then widened to contain open and
	 * close. If open is NaN, Math.max and Math.min return NaN, so high and low become NaN as well.
	 */
	private static PriceBar createBar(Date date, double open, double high, double low, double close, double volume, double adjClose, boolean fetchAdjusted) {
		// scale prices by the adjusted close ratio when requested
		double adjCoeff = 1;
		if (fetchAdjusted) {
			if (!Double.isNaN(adjClose) && close > 0 && adjClose > 0) {
				adjCoeff = adjClose / close;
			}
		}
		close *= adjCoeff;
		open *= adjCoeff;
		high *= adjCoeff;
		low *= adjCoeff;
		volume /= adjCoeff;
		//adjust OHLC
		high = Math.max(high, Math.max(open, close));
		low = Math.min(low, Math.min(open, close));
		return new PriceBar(open, high, low, close, volume, date);
	}

	/**
	 * Returns NaN for a null array or a JSON null entry; in org.json an index past the end of a
	 * shorter array also counts as null, so arrays of unequal length do not throw here.
	 */
	private static double getNumberOrNaN(JSONArray adjCloseList, int i) throws JSONException {
		double adjClose;
		if (adjCloseList == null || adjCloseList.isNull(i)) {
			adjClose = Double.NaN;
		} else {
			adjClose = adjCloseList.getDouble(i);
		}
		return adjClose;
	}


	/**
	 * Returns null when the object is null or lacks the key; a key whose value is not an array
	 * still throws JSONException.
	 */
	private static JSONArray getJsonArrayOrNull(JSONObject object, String name) throws JSONException {
		return object != null && object.has(name) ? object.getJSONArray(name) : null;
	}

	@Override
	public boolean requiresLogin() {
		return false;
	}

	@Override
	public boolean isRealtime() {
		return false;
	}

	@Override
	public boolean supportsStreaming() {
		return false;
	}

	@Override
	public Result getLastPrice(SymbolDetails symbol) {
		// parseQuote returns null on any parse problem, and that null is wrapped in a successful
		// Result.
		Checkable result = requestQuotes(new SymbolDetails[] { symbol }, shortQuoteFields);
		if (!result.isError()) {
			PriceBar bar = parseQuote((TextResult) result);
			return new Result(bar);
		} else {
			return new Result(((ErrorResult) result).getErrorCode());
		}
	}

	/**
	 * Requires exactly one result node and returns null otherwise. The regular market price is
	 * used as the bar's close, and regularMarketTime is converted from seconds to milliseconds. A
	 * missing field makes getDouble throw, which is caught and also yields null.
	 */
	protected PriceBar parseQuote(TextResult result) {
		try {
			JSONArray jsonArr = getQuoteResultArray(result);
			if (jsonArr.length() == 1) {
				JSONObject node = jsonArr.getJSONObject(0);
				Date date = new Date(node.getLong("regularMarketTime") * 1000);
				PriceBar bar = new PriceBar(node.getDouble("regularMarketOpen"), node.getDouble("regularMarketDayHigh"), node.getDouble("regularMarketDayLow"), node.getDouble("regularMarketPrice"), node.getDouble("regularMarketVolume"), date, false);
				return bar;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Result getMarketInfo() {
		return null;
	}

	@Override
	public Result getQuoteFor(OrderRecord order) {
		return null;
	}

	@Override
	public Result getFundamentals(CloseOrderRequest order) {
		return null;
	}

	@Override
	public void setFilter(DataCategory dataCategory) {
	}

	@Override
	public InstrumentType[] getAssetTypes() {
		return supportedTypes;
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
	public void addListener(CandleListener listener) {

	}

	@Override
	public void subscribe(CandleListener listener, List symbols) {

	}

	@Override
	public void unsubscribe(CandleListener listener, List symbols) {

	}

	/**
	 * Answers only for symbols whose data provider is this one and returns null for others. Codes
	 * containing '.' or '=' (for example ADS.DE or EURUSD=X) get an empty category, while plain
	 * codes such as MSFT get "US".
	 */
	@Override
	public String getCategory(SymbolDetails symbol) {
		if (symbol.getDataProvider().compareTo(getName()) == 0) {
			String code = symbol.getDefaultProviderCode();
			if (code.indexOf('.') >= 0 || code.indexOf('=') >= 0) {
				return "";
			} else {
				return "US";
			}
		} else {
			return null;
		}
	}

	@Override
	public boolean isAccountCompatible(DataCategory category) {
		return false;
	}

	/**
	 * Passes the code through unchanged when the provider name matches; exchCode is ignored.
	 */
	@Override
	public String resolveSymbol(String symbolCode, String exchCode, String symbolProvider) {
		if (symbolProvider.compareTo(getName()) != 0) {
			return null;
		}
		return symbolCode;
	}

	@Override
	public Timeframe[] getSupportedIntervals(SymbolDetails symbol) {
		return supportedIntervals;
	}

	@Override
	public TimeRange[] getSupportedRanges(SymbolDetails symbol) {
		return supportedRanges;
	}

	/**
	 * Falls back to the symbol's generic code when no code exists for this provider. Only codes
	 * ending in "=x" in any case count: EURUSD=X is true and MSFT is false. isCacheable returns
	 * the opposite.
	 */
	@Override
	public boolean supportsCandles(SymbolDetails symbol) {
		String code = symbol.getProviderCode(getName());
		if (code == null) {
			code = symbol.getCode();
		}
        return isCurrencyPair(code);
    }

    /**
     * Lower-casing with Locale.US keeps the result independent of the device locale; a null code
     * throws NullPointerException.
     */
    public static boolean isCurrencyPair(String symbolCode) {
        return symbolCode.toLowerCase(Locale.US).endsWith("=x");
    }

    @Override
	public boolean belongsToExchange(SymbolDetails symbol) {
		return true;
	}

	@Override
	public boolean isSymbolValid(SymbolDetails symbol) {
		return !ChartUtils.isEmpty(symbol.getDescription()) && !ChartUtils.isEmpty(symbol.getExchange());
	}

	/**
	 * Integer division truncates sub-second milliseconds; for example, 1500 ms becomes "1".
	 */
	protected String toUnixSeconds(Date date) {
		return Long.toString(date.getTime() / 1000);
	}

	/**
	 * Splits the symbols into ceil(n / batchSize) requests, and the last batch takes the
	 * remainder: 45 symbols give batches = 3, and the third holds min(20, 45 - 40) = 5 symbols.
	 * The first failing batch ends the call with its error code, and quotes from earlier batches
	 * are discarded. An empty array makes no request and returns an empty array.
	 */
	@Override
	public Result getTickers(SymbolDetails[] symbols) {
		// request quotes in batches of batchSize symbols
		int batches = (int) Math.ceil((double) symbols.length / batchSize);
		List<SymbolQuote> allQuotes = new ArrayList<SymbolQuote>();
		for (int i = 0; i < batches; i++) {
			int currentBatchSize = Math.min(batchSize, symbols.length - i * batchSize);
			SymbolDetails[] batch = new SymbolDetails[currentBatchSize];
			for (int j = 0; j < batch.length; j++) {
				batch[j] = symbols[i * batchSize + j];
			}
			Checkable result = requestQuotes(batch, quickQuoteFields);
			if (!result.isError()) {
				List parsedQuotes = parseQuotes(batch, (TextResult) result);
				allQuotes.addAll(parsedQuotes);
				Log.d(getClass().getName(), "Get quote request: " + currentBatchSize + " response: " + parsedQuotes.size());
			} else {
				Log.d(getClass().getName(), "Get quote request: " + currentBatchSize + " response error: " + ((ErrorResult) result).getErrorCode());
				return new Result(((ErrorResult) result).getErrorCode());
			}
		}
		return new Result(allQuotes.toArray(new SymbolQuote[allQuotes.size()]));
	}

	/**
	 * Matches each result node back to a requested symbol through findByField and skips nodes with
	 * no match. Each node is parsed inside its own try, so one malformed node drops only itself; a
	 * root that fails to parse gives an empty list.
	 */
	protected List<SymbolQuote> parseQuotes(SymbolDetails[] symbols, TextResult quoteResult) {
		List<SymbolQuote> result = new ArrayList<>();
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		JSONArray quoteNodes = null;
		try {
			quoteNodes = getQuoteResultArray(quoteResult);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (quoteNodes != null) {
			for (int i = 0; i < quoteNodes.length(); i++) {
				try {
					JSONObject quoteNode = quoteNodes.getJSONObject(i);
					String quoteCode = quoteNode.getString("symbol");
					SymbolDetails symbol = NetworkUtils.findByField(symbols, quoteCode, getName());
					if (symbol == null) {
						Log.d(getClass().getName(), "No symbol for quote: " + quoteCode);
						continue;
					}

					// The shared NumberFormat is reset for every node: the change uses the
					// symbol's own fraction digits, and the percent then uses 2. With US grouping
					// and the default half-even rounding, a change of 1234.5678 with fraction 2
					// becomes "1,234.57".
					format.setMaximumFractionDigits(symbol.getFraction());

					// A missing change becomes an empty string, but a missing change percent
					// becomes null, so SymbolQuote receives different empty values for the two.
					String neutralChange = quoteNode.has("regularMarketChange") ? format.format(quoteNode.getDouble("regularMarketChange")) : "";
					format.setMaximumFractionDigits(2);
					String neutralChangePercent = quoteNode.has("regularMarketChangePercent") ? format.format(quoteNode.getDouble("regularMarketChangePercent")) : null;

					SymbolQuote quote = new SymbolQuote(symbol.getCode(),
							quoteNode.has("regularMarketPrice") ? quoteNode.getString("regularMarketPrice") : "",
							neutralChange,
							neutralChangePercent,
							quoteNode.has("bid") ? quoteNode.getString("bid") : "",
							quoteNode.has("ask") ? quoteNode.getString("ask") : "",
							quoteNode.has("regularMarketDayHigh") ? quoteNode.getString("regularMarketDayHigh") : "",
							quoteNode.has("regularMarketDayLow") ? quoteNode.getString("regularMarketDayLow") : "");
					result.add(quote);
				} catch(Throwable e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Fetches the RSS headline feed with the symbol in the "s" parameter and no extra headers.
	 * Items are extracted by NetworkUtils.parseXmlItems, and a failed download is reported through
	 * the ErrorResult's code.
	 */
	@Override
	public Result getAlerts(SymbolDetails symbol) {

		Hashtable parameters = new Hashtable();
		parameters.put("s", symbol.getProviderCode(getName()));
		parameters.put("region", "US");
		parameters.put("lang", "en-US");

		String responseText = null;
		try {
			responseText = NetworkUtils.downloadWithHeaders(this, headlinesUrl, parameters, false, false, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		Checkable result = NetworkUtils.parseResponseWithFormat(responseText, 2, false, null);
		if(!result.isError()) {
			TextResult tr = (TextResult) result;
			return new Result(NetworkUtils.parseXmlItems(symbol, tr.getText()));
		} else {
			return new Result(((ErrorResult) result).getErrorCode());
		}
	}

	@Override
	public boolean hasHistory(SymbolDetails symbol) {
		return false;
	}

	@Override
	public Result getHistoricalQuote(String format, Date day, Date dayTo) {
		return null;
	}

	@Override
	public boolean isCacheable(SymbolDetails symbol) {
		return !supportsCandles(symbol);
	}

	@Override
	public String getSearchKey(SearchInfo search) {
		return search.getSymbolCode();
	}

	@Override
	public SearchInfo createSearchInfo(String symbolCode) {
		return new SearchInfo(symbolCode.toUpperCase(Locale.US), "", "", null, null, getName());
	}

	@Override
	public int getDecimals(int tradingCentre) {
		return -1;
	}

	@Override
	public ChartType[] getChartStyles(SymbolDetails symbol) {
		return ChartType.values();
	}

	@Override
	public void runOnUpdate(Runnable action) {

	}

	@Override
	public boolean supportsSearch() {
		return true;
	}

	/**
	 * The query is URL-encoded through urlEncodeIf before it goes into the parameters. A response
	 * that parses as text but holds no usable quotes returns an empty or partial array rather than
	 * an error.
	 */
	@Override
	public Result searchSymbols(String searchString) {
		Hashtable parameters = new Hashtable();
		parameters.put("q", NetworkUtils.urlEncodeIf(searchString, true));
		parameters.put("region", "US");
		parameters.put("lang", "en-US");

		String responseText = null;
		Hashtable headers = new Hashtable();
		headers.put("User-Agent", userAgent);
		headers.put("Cookie", cookie);

		try {
			responseText = NetworkUtils.downloadWithHeaders(this, searchUrl, parameters, false, false, headers);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		Checkable result = NetworkUtils.parseResponseWithFormat(responseText, 2, false, null);
		if (!result.isError()) {
			SearchInfo[] found = parseSearchResults((TextResult) result);
			return new Result(found);
		} else {
			return new Result(((ErrorResult) result).getErrorCode());
		}
	}

	@Override
	public Result getSnapshot(String callback, String title) {
        return null;
    }

    /**
     * Builds one SearchInfo per entry of the quotes array and uses empty strings for missing
     * shortname, exchange and quoteType. Because the try wraps the whole loop, an entry without a
     * symbol stops the parsing there, and the entries already collected are still returned.
     */
    protected SearchInfo[] parseSearchResults(TextResult result) {
		List<SearchInfo> symbols = new ArrayList<SearchInfo>();
		try {
			JSONObject json = new JSONObject(result.getText());
			if(json.has("quotes")) {
				JSONArray quotesList = json.getJSONArray("quotes");
				for(int i=0; i< quotesList.length(); i++) {
					JSONObject ticker = quotesList.getJSONObject(i);
					String exchangeCode = ticker.getString("symbol");
					String symbolName = ticker.has("shortname") ? ticker.getString("shortname") : "";
					String exch = ticker.has("exchange") ? ticker.getString("exchange") : "";
					String baseExchange = ticker.has("quoteType") ? ticker.getString("quoteType") : "";
					symbols.add(new SearchInfo(exchangeCode, symbolName, exch, baseExchange, null, getName(), exchangeCode, null));
				}
			} else {
				Log.e(getClass().getName(), "There is no search result node ");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return symbols.toArray(new SearchInfo[symbols.size()]);
	}

	/**
	 * Throws JSONException when either quoteResponse or its result array is missing; callers rely
	 * on this to fall back to null or an empty list.
	 */
	protected JSONArray getQuoteResultArray(TextResult quoteResult) throws JSONException {
		JSONArray quoteNodes;
		JSONObject rootNode = new JSONObject(quoteResult.getText());
		rootNode = rootNode.getJSONObject("quoteResponse");
		quoteNodes = rootNode.getJSONArray("result");
		return quoteNodes;
	}

	/**
	 * Fills fundamentals only when the response holds exactly one node and otherwise returns null.
	 * Fields the response lacks become empty strings. Because the object exists before its fields
	 * are read, an exception partway through returns it partly filled rather than null.
	 */
	protected SymbolFundamentals parseFundamentals(TextResult result) {
		SymbolFundamentals symbol = null;

			try {
				JSONArray jsonArr = getQuoteResultArray(result);
				if (jsonArr.length() == 1) {
					JSONObject node = jsonArr.getJSONObject(0);
					symbol = new SymbolFundamentals();
					symbol.low = node.has("fiftyTwoWeekLow") ? node.getString("fiftyTwoWeekLow") : ""; // 52 week low
					symbol.lowerPrice = node.has("fiftyTwoWeekHigh") ? node.getString("fiftyTwoWeekHigh") : ""; // 52 week high

					symbol.marketCap = node.has("marketCap") ? node.getString("marketCap") : ""; // Market capitalization
					symbol.founded = "";
					symbol.bookValue = node.has("bookValue") ? node.getString("bookValue") : ""; // Book value per share
					symbol.eps = node.has("epsTrailingTwelveMonths") ? node.getString("epsTrailingTwelveMonths") : ""; // EPS
					symbol.lowest = node.has("epsForward") ? node.getString("epsForward") : ""; // EPS forward
					symbol.ceo = "";
					symbol.pe = node.has("priceToBook") ? node.getString("priceToBook") : ""; // Price to book
					symbol.headquarters = "";
					symbol.sharesOutstanding = "";
					symbol.yield = node.has("trailingAnnualDividendYield") ? node.getString("trailingAnnualDividendYield") : ""; // Dividend yield
					symbol.revenue = "";

					symbol.name = "";
					symbol.exchange = "";
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}



		return symbol;
	}

	@Override
	public String normalizeSymbol(String providerCode) {
		return providerCode;
	}

	@Override
	public Result getLatestCandles(SymbolDetails symbol, int count, Timeframe timeframe) {
		return CandleFetcher.fetchCandles(symbol, count, timeframe, true, this);
	}

	/**
	 * The six default keys mix plain US codes, suffixed foreign codes and one currency pair, so
	 * getCategory returns "US" for the first three and an empty category for the rest, and only
	 * EURUSD=X passes supportsCandles.
	 */
	@Override
	public List getDefaultSymbols() {
		List tickers = new ArrayList();
		tickers.add(buildSymbolCode("GOOG", "NASDAQ"));
		tickers.add(buildSymbolCode("MSFT", "NASDAQ"));
		tickers.add(buildSymbolCode("IBM", "NYSE"));
		tickers.add(buildSymbolCode("ADS.DE", "ETR"));
		tickers.add(buildSymbolCode("BARC.L", "LON"));
		tickers.add(buildSymbolCode("EURUSD=X", "CURRENCY"));
		return tickers;
	}

	@Override
	public String buildSymbolCode(String code, String exchange) {
		return SymbolDetails.buildKey(getName(), code, exchange);
	}

	@Override
	public boolean isSameSymbol(SymbolDetails oldSymbol, SymbolDetails newSymbol) {
		return false;
	}

	@Override
	public SymbolDetails getBaseSymbol(SymbolDetails symbol) {
		return null;
	}

	@Override
	public String toExchangeFormat(String symbol) {
		return null;
	}

	@Override
	public void prefetch(SymbolDetails instance, Timeframe timeframe) {

	}

	/**
	 * Called after every quote download; when ChartUtils.isEmpty reports the response empty, the
	 * crumb is dropped so the next quote request fetches a new one.
	 */
	private void clearCrumbIfInvalid(String responseText) {
		if(ChartUtils.isEmpty(responseText)) {
			this.crumbHolder = null;
		}
	}

	/**
	 * Reuses the cached crumb until CachedValue reports it expired; otherwise downloads a new one
	 * with the shared headers and no parameters. On an exception the method returns an empty
	 * string without caching it, so that quote request goes out with an empty crumb and the next
	 * call tries again.
	 */
	protected String fetchCrumb() {
		// reuse the cached crumb until it expires
		if(crumbHolder != null && !crumbHolder.isExpired()) {
			return crumbHolder.getValue();
		} else {
			String responseText = null;
			Hashtable headers = new Hashtable();
			headers.put("User-Agent", userAgent);
			headers.put("Cookie", cookie);
			try {
				responseText = NetworkUtils.downloadWithHeaders(this, crumbUrl, null, false, false, headers);
			} catch (Throwable e) {
				e.printStackTrace();
				responseText = "";
			}
			// Only a non-empty response is cached, and the raw response text is stored as the
			// crumb.
			if(!ChartUtils.isEmpty(responseText)) {
				this.crumbHolder = new CachedValue(responseText);
			}
			return responseText;
		}
	}
}
