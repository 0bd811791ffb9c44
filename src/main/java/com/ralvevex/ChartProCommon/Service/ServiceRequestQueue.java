/*
 * Serialises market, order, settings and workspace requests from callers onto one blocking queue
 * and runs them against a broker or the web service client. Each public request method calls
 * enqueue, which stamps a shared increasing id, wraps type, payload and callback in a
 * ServiceRequest and returns the id. The loop thread inherited from ServiceThread takes requests
 * in order and hands each to dispatch, which routes by type to one handler. Most types run on a
 * fresh thread, while History and the wake-up NoRequest run on the loop thread itself. Handlers
 * pick a MarketService by portfolio or data-provider name and answer only through the request's
 * callback.
 */
package com.ralvevex.ChartProCommon.Service;

import android.util.Log;

import com.ralvevex.ChartProCommon.Service.AdsResponseHandler;
import com.ralvevex.ChartProCommon.Service.DailyInfoResponseHandler;
import com.ralvevex.ChartProCommon.Service.HistoryResponseHandler;
import com.ralvevex.ChartProCommon.Service.NewsResponseHandler;
import com.ralvevex.ChartProCommon.Service.OrderResponseHandler;
import com.ralvevex.ChartProCommon.Service.QuoteResponseHandler;
import com.ralvevex.ChartProCommon.Service.ResponseHandler;
import com.ralvevex.ChartProCommon.Service.SearchResponseHandler;
import com.ralvevex.ChartProCommon.Service.SettingsResponseHandler;
import com.ralvevex.ChartProCommon.Service.SymbolInfoResponseHandler;
import com.ralvevex.ChartProCommon.Service.WorkspaceLoadHandler;
import com.ralvevex.ChartProCommon.Service.WorkspaceSaveHandler;
import app.chart.Timeframe;
import app.market.MarketService;
import app.market.Result;

import com.ralvevex.ChartProCommon.Portfolio.Order;
import com.ralvevex.ChartProCommon.Portfolio.PortfolioRow;
import com.ralvevex.ChartProCommon.Portfolio.Position;
import com.ralvevex.ChartProCommon.Service.ServiceRequest.RequestType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class ServiceRequestQueue extends ServiceThread {
	/**
	 * Backs the ads, settings and workspace requests; broker requests never touch it.
	 */
	private WebServiceClient dataStore;
	/**
	 * Holds ServiceRequest objects in arrival order with no set capacity; enqueue fills it from
	 * any thread, only processLoop takes from it, and stop empties it.
	 */
	private LinkedBlockingQueue requestQueue;
	
	
	// methods
	public ServiceRequestQueue() {
		super();
		requestQueue = new LinkedBlockingQueue();
		dataStore = new WebServiceClient();
	}
	
	
	/**
	 * Rejects NaN. Negative values pass.
	 */
	private boolean isPriceValid(double price) {
		return !Double.isNaN(price);
	}
	
	/**
	 * Used for volume: NaN and anything below zero fail, zero passes, and -0.0 also passes because
	 * it compares equal to 0.
	 */
	private boolean isNonNegative(double value) {
		return !Double.isNaN(value) && value >= 0;
	}
	
	/**
	 * Counts this failed attempt and, while the new count stays below 3, runs the request again at
	 * once through dispatch on the current thread rather than re-queuing it. If attempts start at
	 * zero, a request that keeps failing is tried three times: counts 1 and 2 retry, and count 3
	 * returns false so the caller reports the error. The nested dispatch reports its own outcome,
	 * so a true return means the caller must stay silent.
	 */
	private boolean shouldRetry(ServiceRequest request) {
		int MAX_RETRY_COUNT = 3;
		request.incrementAttempts();
		boolean result = request.getAttempts() < MAX_RETRY_COUNT;
		if (result)
			dispatch(request);
		return result;
	}
	
	
	/**
	 * Chooses which portfolio serves a symbol for a request type: DailyInfo and the quote types
	 * use the quote provider, History, LastBars and News the history provider, SymbolInfo the
	 * fundamental provider, and any other type falls back to the selected portfolio. A null symbol
	 * always uses the selected portfolio. The name is resolved with findPortfolio, and callers
	 * treat a null broker as a failure.
	 */
	private MarketService brokerFor(SymbolDetails symDet, RequestType rType) {
		String portfolioName = "";
		if (symDet != null) {
			// select broker
			switch(rType) {
			case DailyInfo:	
				portfolioName = symDet.getQuoteDataProvider();
				break;
			case History: case LastBars: case News:
				portfolioName = symDet.getHistoryDataProvider();
				break;
			case Quotes: case SingleQuote: 
				portfolioName = symDet.getQuoteDataProvider();
				break;
			case SymbolInfo:
				portfolioName = symDet.getFundamentalDataProvider();
				break;
			default:
				portfolioName = ChartManager.getInstance().getSelectedName();
				break;
			}
			
			// find the portfolio by name
			return ChartManager.getInstance().findPortfolio(portfolioName);

		} else {
			// use the selected portfolio
			portfolioName = ChartManager.getInstance().getSelectedName();
			return ChartManager.getInstance().findPortfolio(portfolioName);
		}
		
	}
	
	/**
	 * Routes one request to its handler by type and logs before and after. Handlers report results
	 * and errors only through the request's callback; anything they throw, such as a
	 * ClassCastException from a payload of the wrong type, is caught below and only printed, so
	 * that callback hears nothing.
	 */
	private void dispatch(ServiceRequest request) {
		try {
			switch(request.getType()) {
			case AccountBalance:
				Log.d("SERVICE", "Get account balance");
				getAccountBalance(request);
				Log.d("SERVICE", "Finished getting account balance");
				break;
			case AccountBalanceReg:
				Log.d("SERVICE", "Register for account balance");
				registerAccountBalance(request);
				Log.d("SERVICE", "Finished registering for account balance");
				break;
			case AccountBalanceUnReg:
				Log.d("SERVICE", "Un-register for account balance");
				unregisterAccountBalance(request);
				Log.d("SERVICE", "Finished un-registering for account balance");
				break;
			case AdsData:
				Log.d("SERVICE", "Get ads data");
				getAdsData(request);
				Log.d("SERVICE", "Finished ads data");
				break;				
			case AppSettings:
				Log.d("SERVICE", "Get settings");
				getAppSettings(request);
				Log.d("SERVICE", "Finished get settings");
				break;
			case Orders:
				Log.d("SERVICE", "Get orders");
				getOrders(request);
				Log.d("SERVICE", "Finished getting orders");
				break;										
			case CancelOrder:
				Log.d("SERVICE", "Cancel order");
				cancelOrder(request);
				Log.d("SERVICE", "Finished order cancel");
				break;
			case CloseOrder:
				Log.d("SERVICE", "Close order");
				closeOrder(request);
				Log.d("SERVICE", "Finished closing order");
				break;				
			case DailyInfo:
				Log.d("SERVICE", "Daily info");
				getDailyInfo(request);
				Log.d("SERVICE", "Finished daily info");
				break;					
			case History: case LastBars:
				Log.d("SERVICE", "History");
				getHistory(request);
				Log.d("SERVICE", "Finished history");
				break;								
			case LoadWorkspace:
				Log.d("SERVICE", "Load workspace");
				loadWorkspace(request);
				Log.d("SERVICE", "Finished load workspace");
				break;
			case News:
				Log.d("SERVICE", "Get news");
				getNews(request);
				Log.d("SERVICE", "Finished getting news");
				break;
			case OrderHistory:
				Log.d("SERVICE", "Get order history");
				getOrderHistory(request);
				Log.d("SERVICE", "Finished getting order history");
				break;
			case OrderStatus:
				Log.d("SERVICE", "Get order status");
				getOrderStatus(request);
				Log.d("SERVICE", "Finished getting order status");
				break;								
			case Positions:
				Log.d("SERVICE", "Get positions");
				getPositions(request);
				Log.d("SERVICE", "Finished getting positions");
				break;
			case PreviewOrder:
				Log.d("SERVICE", "Order preview");
				previewOrder(request);
				Log.d("SERVICE", "Finished order preview");
				break;				
			case Quotes: case SingleQuote:
				Log.d("SERVICE", "Get quote(s)");
				getQuotes(request);
				Log.d("SERVICE", "Finished getting quote(s)");
				break;
			case SaveWorkspace:
				Log.d("SERVICE", "Save workspace");
				saveWorkspace(request);
				Log.d("SERVICE", "Finished save workspace");
				break;					
			case SendOrder:
				Log.d("SERVICE", "Send order");
				sendOrder(request);
				Log.d("SERVICE", "Finished sending order");
				break;	
			case SymbolInfo:
				Log.d("SERVICE", "Get symbol info");
				getSymbolInfo(request);
				Log.d("SERVICE", "Finished get symbol info");
				break;
			case SymbolSearch:
				Log.d("SERVICE", "Search request");
				searchSymbols(request);
				Log.d("SERVICE", "Finished search request");
				break;
			case UserAccounts:
				Log.d("SERVICE", "Get user accounts");
				getUserAccounts(request);
				Log.d("SERVICE", "Finished getting user accounts");
				break;
			// The wake-up marker sent by wakeUp carries no payload or callback, so it does nothing
			// here.
			case NoRequest:
				break;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * History requests and wake-up markers run on the loop thread; every other type, LastBars
	 * included, gets its own thread. A History request therefore holds up later requests until it
	 * and any retries finish.
	 */
	private boolean runsAsync(ServiceRequest request) {
		return request.getType() != RequestType.NoRequest && request.getType() != RequestType.History;

	}

	/**
	 * Builds a map from broker to the symbols it serves, resolving each symbol as a SingleQuote so
	 * the quote provider decides. Symbols with no matching portfolio land in no group and so get
	 * no quote and no error. Example: A and B on provider P and C on provider Q give {P: [A, B],
	 * Q: [C]}, keeping input order within each list.
	 */
	private Hashtable groupByBroker(List symbols) {
		Hashtable result = new Hashtable();
		for (int i=0; i<symbols.size(); ++i) {
			
			// get our broker system
			MarketService broker = brokerFor((SymbolDetails)symbols.get(i), RequestType.SingleQuote);
			
			// place it in the group
			if (broker != null) {
				if (!result.containsKey(broker))
					result.put(broker, new ArrayList());
				
				((List)result.get(broker)).add(symbols.get(i));
			}
		}
		return result;
	}
	
	/**
	 * Intraday timeframes use the symbol's intraday provider directly, which needs a non-null
	 * symbol; other timeframes go through brokerFor as History, which reads the history provider
	 * or, for a null symbol, the selected portfolio.
	 */
	private MarketService brokerForBars(SymbolDetails symbolDetails, Timeframe timeframe) {
		return Timeframe.isIntraday(timeframe) ? ChartManager.getInstance().findPortfolio(symbolDetails.getIntradayDataProvider()) : brokerFor(symbolDetails, RequestType.History);
	}
	
	/**
	 * The first call loads the holder class, which builds the queue and starts its loop thread;
	 * later calls return that same running instance.
	 */
	public static ServiceRequestQueue getInstance() {
        return SingletonHolder.instance;
    }
	/**
	 * JVM class initialisation runs once and is thread-safe, so the instance is created and
	 * started exactly once even when several threads make the first call together.
	 */
	private abstract static class SingletonHolder { 
        public static ServiceRequestQueue instance = new ServiceRequestQueue();
        static { instance.start(); }
    }

	//////////////////////////
	// request processing
	private void cancelOrder(final ServiceRequest request) {
		// The payload is the StringPair built by cancelOrderRequest: first is the portfolio name,
		// second the order id passed to lookupTicker; the Boolean value of the result goes to
		// onCancel.
		StringPair cancelRequest = (StringPair)request.getPayload();
		OrderResponseHandler callback = (OrderResponseHandler)request.getCallback();
		MarketService broker = ChartManager.getInstance().findPortfolio(cancelRequest.first);
		Result result = broker != null ? broker.lookupTicker(cancelRequest.second) : null;
		
		// check the result
		if (result == null || result.isError())
			reportFailure(request.getRequestId(), callback, result);
		else
			callback.onCancel(request.getRequestId(), (Boolean)result.getValue());
	}
	
	/**
	 * Resolves the broker from the request's portfolio field and passes the whole close request to
	 * getFundamentals, forwarding its Boolean value to onClose.
	 */
	private void closeOrder(final ServiceRequest request) {
		CloseOrderRequest closeRequest = (CloseOrderRequest)request.getPayload();
		OrderResponseHandler callback = (OrderResponseHandler)request.getCallback();
		MarketService broker = ChartManager.getInstance().findPortfolio(closeRequest.portfolio);
		Result result = broker != null ? broker.getFundamentals(closeRequest) : null;
		
		// check the result
		if (result == null || result.isError())
			reportFailure(request.getRequestId(), callback, result);
		else			
			callback.onClose(request.getRequestId(), (Boolean)result.getValue());
	}
	
	/**
	 * Shared error path for broker requests. A null result means no broker was found, so none was
	 * asked, and is reported as code 4 with no message; otherwise the result's own code and
	 * message are passed on. Example: an unknown portfolio name in getPositions yields onError(id,
	 * 4, null).
	 */
	private void reportFailure(int requestId, ResponseHandler callback, Result result) {
		if (result == null)
			// no result from a broker
			callback.onError(requestId, 4, null);
		else
			callback.onError(requestId, result.getCode(), result.getMessage());
	}
	
	/**
	 * Payload is the StringPair from accountBalance, first the portfolio name and second the
	 * account number; the result value must be a PortfolioRow.
	 */
	private void getAccountBalance(final ServiceRequest request) {
		StringPair cancelRequest = (StringPair)request.getPayload();
		OrderResponseHandler callback = (OrderResponseHandler)request.getCallback();
		MarketService broker = ChartManager.getInstance().findPortfolio(cancelRequest.first);
		Result result = broker != null ? broker.getAccountBalance(cancelRequest.second) : null;
		
		// check the result
		if (result == null || result.isError())
			reportFailure(request.getRequestId(), callback, result);
		else			
			callback.onAccountBalance(request.getRequestId(), (PortfolioRow)result.getValue());
	}
	
	/**
	 * The payload is the row count given to adsData and goes to the web service unchanged; a
	 * successful text reply is split on CRLF into the lines handed to AdvertismentData.
	 */
	private void getAdsData(final ServiceRequest request) {
		
		// get request details
		int size = (Integer)request.getPayload();
		AdsResponseHandler callback = (AdsResponseHandler)request.getCallback();
		
		// get the ads data
		Checkable result = dataStore.getAds(size);
		
		ErrorResult error = null;
		AdvertismentData adsData = null;
		
		// are the results fine?
		if (!result.isError()) {
			// extract the ads
			String resultText = ((TextResult)result).getText();			
			// String.split drops trailing empty strings, so a text made only of CRLF pairs gives
			// an empty array and error code -1.
			String[] ads = resultText.split("\r\n");
			
			// extract the settings
			if (ads.length > 0)
				adsData = new AdvertismentData(ads);
			else
				error = new ErrorResult(-1);
						
		} else {
			error = (ErrorResult) result;
		}
		
		// report back
		if (error == null)
			callback.onAdsData(request.getRequestId(), adsData);
		else
			callback.onError(request.getRequestId(), error.getErrorCode(), null);
	}
	
	/**
	 * The settings name is sent to the web service; the reply is split on CRLF and needs at least
	 * two lines to become ApiCredentials, so a one-line reply is reported as error -1. A failed
	 * call reports its ErrorResult code with no message.
	 */
	private void getAppSettings(final ServiceRequest request) {
		
		// get request details
		String settingsName = (String)request.getPayload();
		SettingsResponseHandler callback = (SettingsResponseHandler)request.getCallback();
		
		// get the application settings
		Checkable result = dataStore.getChartProSettings(settingsName);
		
		ErrorResult error = null;
		ApiCredentials credentials = null;
		
		// are the results fine?
		if (!result.isError()) {
			// extract the settings
			String resultText = ((TextResult)result).getText();			
			String[] settings = resultText.split("\r\n");
			
			// extract the settings
			ArrayList settingsList = new ArrayList();
			for (int i=0; i<settings.length; ++i)
				settingsList.add(settings[i]);
			
			// extract the settings
			if (settingsList.size() >= 2)
				credentials = new ApiCredentials(settingsList.toArray());
			else
				error = new ErrorResult(-1);
						
		} else {
			error = (ErrorResult) result;
		}
		
		// report back
		if (error == null)
			callback.onSettings(request.getRequestId(), credentials);
		else
			callback.onError(request.getRequestId(), error.getErrorCode(), null);
	}	
	
	/**
	 * Fetches the last price bar from the symbol's quote provider. A broker failure goes through
	 * reportFailure; a null bar, or one that isQuoteValid rejects for a NaN price or a negative or
	 * NaN volume, is reported as error -1.
	 */
	private void getDailyInfo(final ServiceRequest request) {
		SymbolDetails symDet = (SymbolDetails)request.getPayload();
		DailyInfoResponseHandler callback = (DailyInfoResponseHandler)request.getCallback(); 
		MarketService broker = brokerFor(symDet, request.getType());

		// get the data
		Result barsResult = broker != null ? broker.getLastPrice(symDet) : null;

		// check the result
		if (barsResult == null || barsResult.isError()) {
			reportFailure(request.getRequestId(), callback, barsResult);
		}
		else {
			PriceBar result = (PriceBar)barsResult.getValue();
			
			// is the result ok?
			if (result == null || !isQuoteValid(result))
				callback.onError(request.getRequestId(), -1, null);
			else
				// use the data
				callback.onDailyInfo(request.getRequestId(), result);
		}		
	}	
	
	/**
	 * Serves both History and LastBars. Returns true only when this call's broker fetch succeeded;
	 * a missing broker reports code 4 and returns false before any fetch.
	 */
	private boolean getHistory(final ServiceRequest request) {
		
		HistoryResponseHandler callback = (HistoryResponseHandler)request.getCallback(); 
		ChartSetting chartSetting = (ChartSetting)request.getPayload();
		
		// get the broker
		MarketService broker = brokerForBars(chartSetting.target, chartSetting.period);
		if (broker == null) {
			reportFailure(request.getRequestId(), callback, null);
			return false;
		}
		
		// History asks for the date range in the ChartSetting, while LastBars asks for the latest
		// bars using the setting's index.
		Result barsResult = null;
		// get the data
		if (request.getType() == ServiceRequest.RequestType.History)
			barsResult = broker.getCandles(chartSetting.target, chartSetting.startDate, chartSetting.endDate, chartSetting.period, chartSetting.active);
		else
			barsResult = broker.getLatestCandles(chartSetting.target, chartSetting.index, chartSetting.period);
		
		// check the result
		if (barsResult.isError()) {

			// codes other than 0 and -1 are reported without a retry
			final boolean SAVE_COMPILE_OVERHEAD = barsResult.getCode() != 0 && barsResult.getCode() != -1;
			// A non-retryable code short-circuits before shouldRetry, so the attempt count is left
			// unchanged. When a retry happens the nested dispatch reports its own result and this
			// call stays silent. Example: code -1 three times in a row, with attempts starting at
			// zero, gives two nested calls and only the innermost calls onError.
			if (SAVE_COMPILE_OVERHEAD || !shouldRetry(request))
				reportFailure(request.getRequestId(), callback, barsResult);
		}
		else {
			PriceBar[] result = (PriceBar[])barsResult.getValue();				
				// use the data
				callback.onHistory(request.getRequestId(), result);
		}
		return !barsResult.isError();		
	}
	
	/**
	 * Uses the symbol's history provider, as brokerFor maps News; onNews receives only the items,
	 * without the request id.
	 */
	private void getNews(final ServiceRequest request) {
		SymbolDetails symDet = (SymbolDetails)request.getPayload();
		NewsResponseHandler callback = (NewsResponseHandler)request.getCallback(); 
		MarketService broker = brokerFor(symDet, request.getType());

		// get the data
		Result newsResult = broker != null ? broker.getAlerts(symDet) : null;

		// check the result
		if (newsResult == null || newsResult.isError())
			reportFailure(request.getRequestId(), callback, newsResult);		
		else				
			callback.onNews((NewsItem[])newsResult.getValue());
	}
	
	/**
	 * The broker is found by using the request's symbol field as a portfolio name, and interval,
	 * from and to are passed to getHistoricalQuote; the value must be an Order array.
	 */
	private void getOrderHistory(final ServiceRequest request) {
		HistoryRequest historyRequest = (HistoryRequest)request.getPayload();
		OrderResponseHandler callback = (OrderResponseHandler)request.getCallback();
		MarketService broker = ChartManager.getInstance().findPortfolio(historyRequest.symbol);
		Result result = broker != null ? broker.getHistoricalQuote(historyRequest.interval, historyRequest.from, historyRequest.to) : null;
		
		// check the result
		if (result == null || result.isError())
			reportFailure(request.getRequestId(), callback, result);
		else			
			callback.onOrders(request.getRequestId(), (Order[])result.getValue());
	}
	
	/**
	 * The portfolio comes from the key's first field, symbol and scope go to getSnapshot, and the
	 * single Order returned is wrapped in a one-element array so onOrders serves this and the list
	 * requests alike.
	 */
	private void getOrderStatus(final ServiceRequest request) {
		QuoteKey quoteKey = (QuoteKey)request.getPayload();
		OrderResponseHandler callback = (OrderResponseHandler)request.getCallback();
		MarketService broker = ChartManager.getInstance().findPortfolio(quoteKey.first);
		Result result = broker != null ? broker.getSnapshot(quoteKey.getSymbol(), quoteKey.getScope()) : null;
		
		// check the result
		if (result == null || result.isError())
			reportFailure(request.getRequestId(), callback, result);
		else			
			callback.onOrders(request.getRequestId(), new Order[] { (Order)result.getValue() });
	}
	
	/**
	 * Payload from orders: first the portfolio name, second the order filter passed to
	 * getDividends, whose value must be an Order array.
	 */
	private void getOrders(final ServiceRequest request) {
		StringPair ordersRequest = (StringPair)request.getPayload();
		OrderResponseHandler callback = (OrderResponseHandler)request.getCallback();
		MarketService broker = ChartManager.getInstance().findPortfolio(ordersRequest.first);
		Result result = broker != null ? broker.getDividends(ordersRequest.second) : null;
		
		// check the result
		if (result == null || result.isError())
			reportFailure(request.getRequestId(), callback, result);
		else			
			callback.onOrders(request.getRequestId(), (Order[])result.getValue());
	}
	
	/**
	 * Payload from positions: first the portfolio name, second the account number passed to
	 * getSymbolByName, whose value must be a Position array.
	 */
	private void getPositions(final ServiceRequest request) {
		StringPair positionRequest = (StringPair)request.getPayload();
		OrderResponseHandler callback = (OrderResponseHandler)request.getCallback();
		MarketService broker = ChartManager.getInstance().findPortfolio(positionRequest.first);
		Result result = broker != null ? broker.getSymbolByName(positionRequest.second) : null;
		
		// check the result
		if (result == null || result.isError())
			reportFailure(request.getRequestId(), callback, result);
		else			
			callback.onPositions(request.getRequestId(), (Position[])result.getValue());
	}	

	/**
	 * Fans one request out to every broker that serves the symbols, one getTickers call per
	 * broker, all on the current thread.
	 */
	private void getQuotes(final ServiceRequest request) {
		List symbols = null;
		// A single symbol is wrapped in a one-element list so both quote types share the grouping
		// path.
		if (request.getType() == ServiceRequest.RequestType.SingleQuote) {
			symbols = new ArrayList();
			symbols.add(request.getPayload());
		} else {
			symbols = (List)request.getPayload();
		}
		QuoteResponseHandler callback = (QuoteResponseHandler)request.getCallback(); 
		
		// group the symbols by broker
		Hashtable groups = groupByBroker(symbols);
		Hashtable results = new Hashtable();

		// get quote for each broker
		Enumeration brokers = groups.keys();
		while (brokers.hasMoreElements()) {
			MarketService broker = (MarketService)brokers.nextElement();
			List brokerSymbols = (List)groups.get(broker);
			SymbolDetails[] symbolArray = new SymbolDetails[brokerSymbols.size()];
			brokerSymbols.toArray(symbolArray);
			Result result = broker.getTickers(symbolArray);
			results.put(broker.getName(), result);
		}
		
		// parse the response
		Enumeration quoteResults = results.keys();
		// Each successful broker gets its own onQuotes call, without the request id, as results
		// are read; errors only set flags, so just the code and message of the last failing broker
		// in the table's enumeration order are reported, once, after all results. Example: P
		// succeeding and Q failing give onQuotes for P and then one onError with Q's code.
		boolean hasError = false;
		String errorMessage = null;
		int errorCode = 0;
		while (quoteResults.hasMoreElements()) {
			String name = (String)quoteResults.nextElement();
			Result result = (Result)results.get(name);
			
			// check the result
			if (result.isError()) {
				// an error occured
				hasError = true;
				errorCode = result.getCode();
				errorMessage = result.getMessage();
			}
			else
				// new quotes
				callback.onQuotes((SymbolQuote[]) result.getValue());	
		}
		
		// does the quote have an error
		if (hasError)
			callback.onError(request.getRequestId(), errorCode, errorMessage);
	}
	
	/**
	 * Fetches fundamentals from the symbol's fundamental provider via getRetryLimit. Returns true
	 * whenever the broker call succeeded, even if the value was null and error -1 was reported.
	 */
	private boolean getSymbolInfo(final ServiceRequest request) {
		SymbolDetails symDet = (SymbolDetails)request.getPayload();
		SymbolInfoResponseHandler callback = (SymbolInfoResponseHandler)request.getCallback(); 
		MarketService broker = brokerFor(symDet, request.getType());

		// get the data
		Result barsResult = broker != null ? broker.getRetryLimit(symDet) : null;

		// check the result
		if (barsResult == null || barsResult.isError()) {
			reportFailure(request.getRequestId(), callback, barsResult);
		}
		else {
			SymbolFundamentals result = (SymbolFundamentals)barsResult.getValue();
			
			// is the result ok?
			if (result == null)
				callback.onError(request.getRequestId(), -1, null);
			else			
				// use the data
				callback.onSymbolInfo(request.getRequestId(), result);
		}
		return barsResult != null && !barsResult.isError();
	}
	
	/**
	 * Asks the named portfolio for its account list with getMarketInfo; the value must be a String
	 * array, passed to onUserAccounts.
	 */
	private void getUserAccounts(final ServiceRequest request) {
		String portfolioName = (String)request.getPayload(); 
		OrderResponseHandler callback = (OrderResponseHandler)request.getCallback(); 
		MarketService broker = ChartManager.getInstance().findPortfolio(portfolioName);
		Result result = broker != null ? broker.getMarketInfo() : null;
		
		// check the result
		if (result == null || result.isError()) {
			reportFailure(request.getRequestId(), callback, result);
		}
		else {
			String[] symbols = (String[])result.getValue();			
			// inform the caller of the accounts
			callback.onUserAccounts(request.getRequestId(), symbols);
		}
	}	
	
	/**
	 * Reads a saved workspace by name from the web service. A Checkable that reports an error is
	 * cast to ErrorResult and any other to TextResult, whose text goes to onWorkspaceLoaded; a
	 * reply of another type makes the cast throw, which dispatch only prints.
	 */
	private void loadWorkspace(final ServiceRequest request) {
		String workspaceName = (String)request.getPayload();
		WorkspaceLoadHandler callback = (WorkspaceLoadHandler)request.getCallback();		
		Checkable data = dataStore.loadWorkspace(workspaceName);		
		ErrorResult errorResult = data.isError() ? (ErrorResult)data : null;
		String workspaceData = errorResult == null ? ((TextResult)data).getText() : null;
		
		// was there an error
		if (errorResult != null)
			// an error was reported
			callback.onError(request.getRequestId(), errorResult.getErrorCode(), null);
		else 
			// data read ok
			callback.onWorkspaceLoaded(request.getRequestId(), workspaceData);		
	}	
	
	/**
	 * The order's account names the portfolio; getQuoteFor must return an OrderPreview, which is
	 * passed to onPreview.
	 */
	private void previewOrder(final ServiceRequest request) {
		OrderRecord orderRecord = (OrderRecord)request.getPayload(); 
		OrderResponseHandler callback = (OrderResponseHandler)request.getCallback(); 
		MarketService broker = ChartManager.getInstance().findPortfolio(orderRecord.getAccount());
		Result result = broker != null ? broker.getQuoteFor(orderRecord) : null;
		
		// check the result
		if (result == null || result.isError()) {
			reportFailure(request.getRequestId(), callback, result);
		} else {
			OrderPreview orderQuote = (OrderPreview)result.getValue();		
			// inform the caller 
			callback.onPreview(request.getRequestId(), orderQuote);
		}
	}

	private void registerAccountBalance(final ServiceRequest request) {
		// not implemented
	}
	
	
	/**
	 * Sends the snapshot to the web service; success carries no data, so only the id goes to
	 * onSaved.
	 */
	private void saveWorkspace(final ServiceRequest request) {
		WorkspaceSnapshot snapshot = (WorkspaceSnapshot)request.getPayload();				
		WorkspaceSaveHandler callback = (WorkspaceSaveHandler)request.getCallback();		
		Checkable data = dataStore.saveWorkspace(snapshot);		
		ErrorResult errorResult = data.isError() ? (ErrorResult)data : null;
		
		// was there an error
		if (errorResult != null)
			// an error was reported
			callback.onError(request.getRequestId(), errorResult.getErrorCode(), null);
		else 
			// data saved ok
			callback.onSaved(request.getRequestId());
				
	}	

	/**
	 * Same routing as previewOrder, but calls getQuoteInfo and expects a String value, handed to
	 * onSend.
	 */
	private void sendOrder(final ServiceRequest request) {
		OrderRecord orderRecord = (OrderRecord)request.getPayload(); 
		OrderResponseHandler callback = (OrderResponseHandler)request.getCallback(); 
		MarketService broker = ChartManager.getInstance().findPortfolio(orderRecord.getAccount());
		Result result = broker != null ? broker.getQuoteInfo(orderRecord) : null; 
		
		// check the result
		if (result == null || result.isError()) {
			reportFailure(request.getRequestId(), callback, result);
		} else {
			String orderQuote = (String)result.getValue();		
			// inform the caller 
			callback.onSend(request.getRequestId(), orderQuote);
		}
	}	

	/**
	 * Searches within the named portfolio; query and portfolio come from the SearchRequest built
	 * by symbolSearch, and the value must be a SearchInfo array.
	 */
	private void searchSymbols(final ServiceRequest request) {
		SearchResponseHandler callback = (SearchResponseHandler)request.getCallback();
		SearchRequest searchRequest = (SearchRequest)request.getPayload();
		MarketService broker = ChartManager.getInstance().findPortfolio(searchRequest.portfolio);
		Result result = broker != null ? broker.searchSymbols(searchRequest.query) : null;
		
		// check the result
		if (result == null || result.isError())
			reportFailure(request.getRequestId(), callback, result);
		else
			callback.onSearchResults(request.getRequestId(), (SearchInfo[])result.getValue());
	}	

	private void unregisterAccountBalance(final ServiceRequest request) {
		// not implemented
	}	
	

	//////////////
	// validators
	private boolean isQuoteValid(PriceBar quote) {
		// Each check runs only while the earlier ones passed. Prices must be non-NaN, with no
		// bound. Volume must be non-NaN and zero or more.
		boolean result = isPriceValid(quote.close);
		if (result)
			result &= isPriceValid(quote.high);
		if (result)
			result &= isPriceValid(quote.low);
		if (result)
			result &= isPriceValid(quote.open);
		if (result)
			result &= isNonNegative(quote.volume);
		
		return result;
	}
	
	//////////////
	// send request

	private static Object counterLock = new Object();
	/**
	 * Static together with counterLock, so ids are unique across every instance and rise by one
	 * per enqueue; the first id handed out is 1.
	 */
	private static int requestCounter = 0;

	/**
	 * Every public request method only queues work and returns the id that the handler later
	 * passes to most callbacks; none waits for the result. This one packs the portfolio name and
	 * account number into a StringPair for getAccountBalance.
	 */
	public int accountBalance(String firmAccount, String acctNumber, OrderResponseHandler callbacks) {
		return enqueue(RequestType.AccountBalance, new StringPair(firmAccount, acctNumber), callbacks);
	}
	
	public int adsData(int rowCount, AdsResponseHandler callbacks) {
		return enqueue(RequestType.AdsData, rowCount, callbacks);
	}
	
	public int appSettings(SettingsResponseHandler callback, String settingsName) {
		return enqueue(RequestType.AppSettings, settingsName, callback);
	}

	public int loadWorkspaceRequest(String workspaceName, WorkspaceLoadHandler callback) {
		return enqueue(RequestType.LoadWorkspace, workspaceName, callback);	
	}
	
	public int dailyInfo(SymbolDetails symbol, DailyInfoResponseHandler callback) {
		return enqueue(RequestType.DailyInfo, symbol, callback);
	}
	
	public int previewOrderRequest(OrderRecord order, OrderResponseHandler callback) {
		return enqueue(RequestType.PreviewOrder, order, callback);
	}
	
	public int saveWorkspaceRequest(WorkspaceSnapshot data, WorkspaceSaveHandler callback) {
		return enqueue(RequestType.SaveWorkspace, data, callback);	
	}

	public int sendOrderRequest(OrderRecord order, OrderResponseHandler callback) {
		return enqueue(RequestType.SendOrder, order, callback);
	}
	
	public int symbolSearch(String term, String portfolio, SearchResponseHandler callback) {
		return enqueue(RequestType.SymbolSearch, new SearchRequest(term, portfolio), callback);
	}
	
	public int history(ChartSetting chartSetting, HistoryResponseHandler callback) {
		return enqueue(RequestType.History, chartSetting, callback);
	}
	
	/**
	 * Asks for the newest bars with the active-data flag set to true.
	 */
	public int lastBars(SymbolDetails symbolDetails, int rows, Timeframe timeframe, HistoryResponseHandler callback) {
		return lastBarsRequest(symbolDetails, rows, timeframe, true, callback);
	}

	public int lastBarsRequest(SymbolDetails symbolDetails, int rows, Timeframe timeframe, boolean isActiveData, HistoryResponseHandler callback) {
		return enqueue(RequestType.LastBars, new ChartSetting(symbolDetails, rows, timeframe, isActiveData), callback);
	}
	
	public int news(SymbolDetails symbol, NewsResponseHandler callback) {
		return enqueue(RequestType.News, symbol, callback);
	}
	
	public int orderHistory(HistoryRequest historyRequest, OrderResponseHandler callback) {
		return enqueue(RequestType.OrderHistory, historyRequest, callback);
	}
	
	public int orderStatus(QuoteKey quoteKey, OrderResponseHandler callback) {
		return enqueue(RequestType.OrderStatus, quoteKey, callback);
	}
	
	public int cancelOrderRequest(String portfolio, String orderId, OrderResponseHandler callback) {
		return enqueue(RequestType.CancelOrder, new StringPair(portfolio, orderId), callback);
	}
	
	public int closeOrderRequest(CloseOrderRequest closeRequest, OrderResponseHandler callback) {
		return enqueue(RequestType.CloseOrder, closeRequest, callback);
	}
	
	public int orders(String firmAccount, String orderFilter, OrderResponseHandler callback) {
		return enqueue(RequestType.Orders, new StringPair(firmAccount, orderFilter), callback);
	}
	
	public int positions(String firmAccount, String acctNumber, OrderResponseHandler callback) {
		return enqueue(RequestType.Positions, new StringPair(firmAccount, acctNumber), callback);
	}
	public int singleQuote(SymbolDetails symbol, QuoteResponseHandler callback) {
		return enqueue(RequestType.SingleQuote, symbol, callback);
	}
	
	public int quotes(List symbols, QuoteResponseHandler callback) {
		return enqueue(RequestType.Quotes, symbols, callback);
	}
	
	public int symbolInfo(SymbolDetails symbol, SymbolInfoResponseHandler callback) {
		return enqueue(RequestType.SymbolInfo, symbol, callback);
	}
	
	public int userAccounts(String portfolio, OrderResponseHandler callback) {
		return enqueue(RequestType.UserAccounts, portfolio, callback);
	}
	
	/**
	 * Blocks on take until a request arrives. An interrupted or failed take leaves the request
	 * null, and the running flag is checked again after each take, so nothing taken after stop is
	 * run.
	 */
	@Override
	protected void processLoop() {		
		while(isRunning()) {
			
			// get the request
			ServiceRequest request = null;
			try {	
				request = (ServiceRequest)requestQueue.take();
			} catch (Throwable e) {
				e.printStackTrace();
			}

			if (request != null && isRunning()) {
				// run in the background so the loop is not blocked
				if (runsAsync(request)) {	
					// Each async request gets a new, unpooled thread, so its callbacks run on that
					// thread and requests can complete in any order.
					final ServiceRequest asyncRequest = request;
					(new Thread(new Runnable() {

						@Override
						public void run() {
							dispatch(asyncRequest);
							
						}
					})).start();
				} else {
					dispatch(request);
				}
			} 
		}
	}

	
	/**
	 * After the loop is told to stop, requests still waiting in the queue are discarded and their
	 * callbacks never fire.
	 */
	@Override
	public void stop() {
		super.stop();
		requestQueue.clear();
	}
	
	/**
	 * Queues a NoRequest so a loop blocked in take wakes up and sees that running is false; it
	 * uses up a request id like any other.
	 */
	@Override
	protected void wakeUp() {
		enqueue(ServiceRequest.RequestType.NoRequest, null, null);
	}
	
	/////////////
	// internal
	protected int enqueue(RequestType type, Object payload, ResponseHandler callbacks) {
		// The counter is bumped and read under the lock so two callers never get the same id; past
		// Integer.MAX_VALUE the int wraps to negative values.
		int requestId;
		synchronized (counterLock) {
			++requestCounter;
			requestId = requestCounter;
		}
		ServiceRequest request = new ServiceRequest(requestId, type, payload, callbacks);
		try {
			// The queue has no set capacity, so put does not wait in practice; if it throws, the
			// error is printed and the returned id never gets a callback.
			requestQueue.put(request);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return requestId;
	}
}
