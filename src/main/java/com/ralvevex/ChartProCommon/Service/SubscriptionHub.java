/*
 * Keeps per-provider registries of quote, trade, chart and order subscriptions, polls a
 * ServiceRequestQueue for them on its own thread, and forwards every response to a single
 * registered listener. Each registry map doubles as its own lock. processLoop wakes every second
 * and runs refreshCharts each time. Once refreshInterval ms have built up, it also runs
 * refreshQuotes, refreshTrades and refreshOrders. refreshQuotes and refreshOrders queue no request
 * for a provider whose MarketService reports the category account-compatible; they call setFilter
 * on it instead. Candle bars go to the TickListeners stored in pendingRequests under their
 * ChartSetting key.
 */
package com.ralvevex.ChartProCommon.Service;

import app.chart.Timeframe;
import app.market.CandleListener;
import app.market.MarketService;
import com.ralvevex.ChartProCommon.Portfolio.Order;
import com.ralvevex.ChartProCommon.Portfolio.PortfolioRow;
import com.ralvevex.ChartProCommon.Portfolio.Position;
import com.ralvevex.ChartProCommon.SymbolDataCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SubscriptionHub extends ServiceThread implements CandleListener, NewsResponseHandler, OrderResponseHandler, QuoteResponseHandler {
    /**
     * Both fields are static and shared by every instance; refreshCounter holds the milliseconds
     * built up toward the next full refresh.
     */
    private static long refreshInterval = 30000;
    private static int refreshCounter = 0;

    private ServiceRequestQueue connection;
    /**
     * Time of the last trade refresh in ms; refreshTrades(false) does nothing until 120000 ms have
     * passed since it.
     */
    private long lastRefreshTime = 0;
    /**
     * Maps a symbol's quote provider to its List of SymbolDetails.
     */
    private HashMap quoteSubscriptions = new HashMap();
    /**
     * Trade lists hold SymbolDetails keyed by history provider, chart lists hold QuoteKeys keyed
     * by first, and order lists hold StringPairs keyed by first.
     */
    private HashMap tradeSubscriptions = new HashMap();
    private HashMap chartSubscriptions = new HashMap();
    private HashMap orderSubscriptions = new HashMap();
    /**
     * Maps a ChartSetting key to the ArrayList of TickListeners that onCandle calls;
     * unsubscribeAll decodes these keys back into ChartSettings.
     */
    private HashMap pendingRequests = new HashMap();
    private QuoteResponseHandler quoteListener;
    /**
     * onNews forwards to orderListener, and portfolioListener receives both the order arrays and
     * the portfolio rows.
     */
    private NewsResponseHandler orderListener;
    private OrderResponseHandler portfolioListener;

    public SubscriptionHub(ServiceRequestQueue connection) {
        this.connection = connection;
    }

    /**
     * Always 30000, whatever setRefreshInterval has set.
     */
    public static long getDefaultRefreshInterval() {
        return 30000;
    }

    public static long getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * Intraday timeframes resolve to the symbol's intraday provider and all others to its history
     * provider.
     */
    private String providerFor(SymbolDetails symbol, Timeframe timeframe) {
        String providerId = Timeframe.isIntraday(timeframe)? symbol.getIntradayDataProvider() : symbol.getHistoryDataProvider();

        return providerId;
    }

    /**
     * For each id with a known portfolio that is not AccountBalance-compatible, one accountBalance
     * request is queued per stored pair, passing the pair's second string. A compatible portfolio
     * gets setFilter instead. The map lock is held while queueing, so subscription changes wait
     * until every request is queued.
     */
    private void refreshOrders() {
        synchronized (orderSubscriptions) {
            Set keys = orderSubscriptions.keySet();
            Iterator i = keys.iterator();

            while (i.hasNext()) {
                String id = (String) i.next();
                MarketService portfolio = ChartManager.getInstance().findPortfolio(id);
                List subscriptions;
                StringPair subscription;
                Iterator j;

                if (portfolio == null) continue;

                if (!portfolio.isAccountCompatible(DataCategory.AccountBalance)) {
                    subscriptions = (List) orderSubscriptions.get(id);
                    j = subscriptions.iterator();

                    while (j.hasNext()) {
                        subscription = (StringPair) j.next();
                        connection.accountBalance(id, subscription.second, this);
                    }
                } else {
                    portfolio.setFilter(DataCategory.AccountBalance);
                }
            }
        }
    }

    /**
     * immediate skips the 120000 ms gate. Example: with lastRefreshTime at 100000 and now at
     * 200000, only 100000 ms have passed and nothing is sent. Once the gate opens, every stored
     * symbol gets one news request and lastRefreshTime is set, even if no symbols are stored.
     */
    private void refreshTrades(boolean immediate) {
        long now = Calendar.getInstance().getTime().getTime();

        if ((immediate)|| ((now - lastRefreshTime) >= 1000 * 120)) {
            synchronized (tradeSubscriptions) {
                Set keys = tradeSubscriptions.keySet();
                Iterator i = keys.iterator();

                while (i.hasNext()) {
                    String key = (String) i.next();
                    List symbols = (List) tradeSubscriptions.get(key);
                    Iterator j = symbols.iterator();

                    while (j.hasNext()) {
                        SymbolDetails symbol = (SymbolDetails) j.next();

                        connection.news(symbol, this);
                    }
                }
            }
            lastRefreshTime = now;
        }
    }

    /**
     * Called every second regardless of refreshInterval; it queues one orderStatus request for
     * each stored QuoteKey.
     */
    private void refreshCharts() {
        synchronized (chartSubscriptions) {
            Set keys = chartSubscriptions.keySet();
            Iterator i = keys.iterator();

            while (i.hasNext()) {
                String key = (String) i.next();
                List orders = (List) chartSubscriptions.get(key);
                Iterator j = orders.iterator();

                while (j.hasNext()) {
                    QuoteKey order = (QuoteKey) j.next();
                    connection.orderStatus(order, this);
                }
            }
        }
    }

    /**
     * A provider's whole list goes out in one quotes request, and the stored list itself is passed
     * rather than a copy.
     */
    private void refreshQuotes() {
        synchronized (quoteSubscriptions) {
            Set keys = quoteSubscriptions.keySet();
            Iterator i = keys.iterator();

            while (i.hasNext()) {
                String id = (String) i.next();
                MarketService portfolio = ChartManager.getInstance().findPortfolio(id);
                List<SymbolDetails> symbols;

                if (portfolio == null) continue;
                if (!portfolio.isAccountCompatible(DataCategory.Quotes)) {
                    symbols = (List<SymbolDetails>) quoteSubscriptions.get(id);
                    connection.quotes(symbols, this);
                } else {
                    portfolio.setFilter(DataCategory.Quotes);
                }
            }
        }
    }

    /**
     * Rebuilds each id's list, in the same order, from what SymbolDataCache returns for each
     * symbol code. Putting a new value under an existing key is not a structural change, so the
     * key iterator stays valid.
     */
    private void replaceWithCached(HashMap subscriptions) {
        synchronized (subscriptions) {
            Set keys = subscriptions.keySet();
            Iterator i = keys.iterator();

            while (i.hasNext()) {
                String id = (String) i.next();
                List symbols = (ArrayList) subscriptions.get(id);
                List refreshed = new ArrayList();
                Iterator j = symbols.iterator();

                while (j.hasNext()) {
                    SymbolDetails symbol = (SymbolDetails) j.next();
                    Object sym = SymbolDataCache.getInstance().get(symbol.getCode());

                    refreshed.add(sym);
                }
                subscriptions.put(id, refreshed);
            }
        }
    }

    /**
     * Takes effect on the next one-second tick. A value of zero or less stops the periodic quote,
     * trade and order refresh, but refreshCharts still runs.
     */
    public static void setRefreshInterval(long value) {
        refreshInterval = value;
        refreshCounter = 0;
    }

    /**
     * Adds this hub as a listener on the provider that providerFor picks for the setting's symbol
     * and period; nothing happens if no portfolio matches.
     */
    private void subscribeBroker(ChartSetting item) {
        String symbolProvider = providerFor(item.target, item.period);
        MarketService portfolio = ChartManager.getInstance().findPortfolio(symbolProvider);

        if (portfolio != null) {
            portfolio.addListener(this);
        }
    }

    /**
     * Resolves the same provider as subscribeBroker and calls prefetch on it with the setting's
     * symbol and period.
     */
    private void unsubscribeBroker(ChartSetting item) {
        String symbolProvider = providerFor(item.target, item.period);
        MarketService connection = ChartManager.getInstance().findPortfolio(symbolProvider);

        if (connection != null) {
            connection.prefetch(item.target, item.period);
        }
    }

    /**
     * Every element must be a SymbolQuote, or toArray throws ArrayStoreException; the array then
     * takes the same path as a direct onQuotes call.
     */
    @Override
    public void onBatch(List quotes) {
        onQuotes((SymbolQuote[]) quotes.toArray(new SymbolQuote[quotes.size()]));
    }

    public void clearTrades() {
        synchronized (tradeSubscriptions) {
            tradeSubscriptions.clear();
        }
    }

    /**
     * This callback, like onSend, onError, onPositions, onPreview, onCancel, onClose and
     * onOrders(Order[]), has an empty body, so those responses are dropped.
     */
    @Override
    public void onUserAccounts(int code, String[] ids) {

    }

    /**
     * Quote ids are copied and cleared under the lock, and subscribe is then called with null on
     * each provider outside it. Pending chart keys are decoded and cleared the same way before
     * unsubscribeBroker runs for each, so no provider call is made while a map lock is held.
     */
    public void unsubscribeAll() {
        ArrayList<String> ids;

        synchronized (quoteSubscriptions) {
            ids = new ArrayList(quoteSubscriptions.keySet());
            quoteSubscriptions.clear();
        }

        Iterator<String> i = ids.iterator();

        while (i.hasNext()) {
            String id = i.next();
            MarketService connection = ChartManager.getInstance().findPortfolio(id);

            if (connection != null) {
                connection.subscribe(this, null);
            }
        }

        ArrayList<ChartSetting> fetched = new ArrayList();

        synchronized (pendingRequests) {
            Iterator keys = pendingRequests.keySet().iterator();

            while (keys.hasNext()) {
                String encoded = (String) keys.next();

                fetched.add(ChartSetting.fromString(encoded));
            }
            pendingRequests.clear();
        }

        for (ChartSetting item : fetched) {
            unsubscribeBroker(item);
        }
    }

    /**
     * Only quote and trade lists are rebuilt, because replaceWithCached casts each entry to
     * SymbolDetails and the chart and order maps hold QuoteKeys and StringPairs.
     */
    public void reloadCaches() {
        replaceWithCached(quoteSubscriptions);
        replaceWithCached(tradeSubscriptions);
    }

    @Override
    public void onSend(int i, String s) {

    }

    @Override
    public void onOrders(Order[] rows) {

    }

    /**
     * Runs one full refresh on a new thread, bypassing the refreshInterval counter and the 120000
     * ms trade gate. The counter is not reset, so the periodic schedule is unchanged.
     */
    public void startRefreshThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshQuotes();
                    refreshTrades(true);
                    refreshCharts();
                    refreshOrders();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

        thread.start();
    }

    @Override
    public void onError(int i, int i1, String s) {

    }

    /**
     * Forwards only the rows, dropping the id; exceptions from the listener are printed, not
     * rethrown.
     */
    @Override
    public synchronized void onOrders(int id, Order[] rows) {
        OrderResponseHandler handler = null;

        try {
            if (portfolioListener != null) {
                handler = portfolioListener;

                handler.onOrders(rows);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A listener is stored once per setting key, but subscribeBroker runs on every call, even when
     * the key already had listeners.
     */
    public void subscribeOrderBook(ChartSetting setting, TickListener listener) {
        String encoded = setting.getKey();

        synchronized (pendingRequests) {
            ArrayList listeners = (ArrayList) pendingRequests.get(encoded);

            if (listeners == null) {
                listeners = new ArrayList();
                pendingRequests.put(encoded, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        subscribeBroker(setting);
    }

    /**
     * Pairs are grouped by first and deduplicated with contains, so duplicate detection follows
     * StringPair.equals; refreshOrders queues an accountBalance request for each stored pair.
     */
    public void addOrderSubscription(StringPair pair) {
        String id = pair.first;

        synchronized (orderSubscriptions) {
            ArrayList pairs = (ArrayList) orderSubscriptions.get(id);

            if (pairs == null) {
                pairs = new ArrayList();
                orderSubscriptions.put(id, pairs);
            }
            if (!pairs.contains(pair)) {
                pairs.add(pair);
            }
        }
    }

    @Override
    public void onAccountBalance(int i, PortfolioRow portfolioRow) {
        PortfolioRow rows[] = new PortfolioRow[] {portfolioRow};

        onPortfolioRows(rows);
    }

    /**
     * Keyed by the history provider, whereas quotes use the quote provider; refreshTrades queues a
     * news request for each stored symbol.
     */
    public void subscribeTrade(SymbolDetails symbol) {
        String id = symbol.getHistoryDataProvider();

        synchronized (tradeSubscriptions) {
            ArrayList subscriptions = (ArrayList) tradeSubscriptions.get(id);

            if (subscriptions == null) {
                subscriptions = new ArrayList();
                tradeSubscriptions.put(id, subscriptions);
            }
            if (!subscriptions.contains(symbol)) {
                subscriptions.add(symbol);
            }
        }
    }



    /**
     * Because QuoteKey.equals also compares scope, the same pair under two scopes is stored twice.
     */
    public void subscribeChart(QuoteKey symbol) {
        String brokerId = symbol.first;

        synchronized (chartSubscriptions) {
            List symbols = (ArrayList) chartSubscriptions.get(brokerId);

            if (symbols == null) {
                symbols = new ArrayList();
                chartSubscriptions.put(brokerId, symbols);
            }
            if (!symbols.contains(symbol)) {
                symbols.add(symbol);
            }
        }
    }

    /**
     * Symbols already subscribed, or repeated within the array, are skipped. For the first new
     * symbol of an id, unsubscribe gets that id's list as it stands before this call's additions,
     * and temp starts as a copy of it. Example: the stored list is [A] and the call passes [B, C].
     * unsubscribe sees [A], then temp and the stored list both become [A, B, C]. After the lock is
     * released, subscribe gets [A, B, C].
     */
    public void subscribeQuotes(SymbolDetails[] symbols) {
        Hashtable toSubscribe = new Hashtable();

        synchronized (quoteSubscriptions) {
            for (SymbolDetails nextSymbol : symbols) {
                String brokerId = nextSymbol.getQuoteDataProvider();
                ArrayList subscriptions = (ArrayList) quoteSubscriptions.get(brokerId);

                if (subscriptions == null) {
                    subscriptions = new ArrayList();
                    quoteSubscriptions.put(brokerId, subscriptions);
                }
                if (!subscriptions.contains(nextSymbol)) {
                    List temp = (ArrayList) toSubscribe.get(brokerId);

                    if (temp == null) {
                        temp = new ArrayList();
                        toSubscribe.put(brokerId, temp);

                        MarketService connection = ChartManager.getInstance().findPortfolio(brokerId);

                        if (connection != null) {
                            connection.unsubscribe(this, subscriptions);
                        }
                        temp.addAll(subscriptions);
                    }
                    temp.add(nextSymbol);
                    subscriptions.add(nextSymbol);
                }
            }
        }

        Iterator i = toSubscribe.keySet().iterator();

        while (i.hasNext()) {
            String key = (String) i.next();
            MarketService connection = ChartManager.getInstance().findPortfolio(key);

            if (connection != null) {
                connection.subscribe(this, (List) toSubscribe.get(key));
            }
        }
    }

    /**
     * A pair with a null second clears every pair for that id; otherwise only equal pairs are
     * removed. An emptied list drops the id, so refreshOrders stops querying it.
     */
    public void unsubscribeOrder(StringPair order) {
        String id = order.first;

        synchronized (orderSubscriptions) {
            ArrayList orders = (ArrayList) orderSubscriptions.get(id);

            if (orders != null) {
                if (order.second != null) {
                    orders.remove(order);
                } else {
                    orders.clear();
                }
                if (orders.size() == 0) {
                    orderSubscriptions.remove(id);
                }
            }
        }
    }

    /**
     * The id is dropped only when this call empties its list; a symbol that is not present leaves
     * the map unchanged.
     */
    public void unsubscribeChart(QuoteKey symbol) {
        String brokerId = symbol.first;

        synchronized (chartSubscriptions) {
            ArrayList symbols = (ArrayList) chartSubscriptions.get(brokerId);

            if (symbols != null) {
                if (symbols.remove(symbol)) {
                    if (symbols.size() == 0) {
                        chartSubscriptions.remove(brokerId);
                    }
                }
            }
        }
    }

    /**
     * Only removing a provider's last symbol reaches the provider: the entry is dropped and
     * subscribe is called with null while the lock is still held. Removing one of several symbols
     * makes no provider call.
     */
    public void unsubscribeQuote(SymbolDetails symbol) {
        String brokerId = symbol.getQuoteDataProvider();

        synchronized (quoteSubscriptions) {
            ArrayList subscriptions = (ArrayList) quoteSubscriptions.get(brokerId);

            if (subscriptions != null) {
                if (subscriptions.remove(symbol)) {
                    if (subscriptions.size() == 0) {
                        quoteSubscriptions.remove(brokerId);

                        MarketService connection = ChartManager.getInstance().findPortfolio(brokerId);

                        if (connection != null) {
                            connection.subscribe(this, null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCandle(SymbolDetails symbol, Timeframe period, PriceBar bar) {
        // Listeners are copied under the lock and called after it is released, so pendingRequests
        // may change during the callbacks without disturbing this loop.
        String encoded = ChartSetting.makeKey(symbol, period);
        List listeners = null;

        synchronized (pendingRequests) {
            List temp = (ArrayList) pendingRequests.get(encoded);

            if (temp != null) {
                listeners = new ArrayList(temp);
            }
        }

        // Candles whose key has no pending request are discarded.
        if (listeners == null) return;

        for (Object temp2 : listeners) {
            TickListener listener = (TickListener) temp2;

            listener.onTick(symbol, period, bar);
        }
    }

    @Override
    public void onPositions(int id, Position[] rows) {

    }

    public synchronized void setOrderListener(NewsResponseHandler listener) {
        orderListener = listener;
    }

    public synchronized void setQuoteListener(QuoteResponseHandler listener) {
        quoteListener = listener;
    }

    public synchronized void setPortfolioListener(OrderResponseHandler listener) {
        portfolioListener = listener;
    }

    // Wakes every second; the full refresh runs once refreshInterval ms have accumulated.
    @Override
    protected void processLoop() {
        while (isRunning()) {
            Thread thread = getThread();

            // wait needs the monitor of the object waited on, hence the block on the thread. The
            // interrupt from wakeUp raises InterruptedException here, which ends the loop.
            synchronized (thread) {
                try {
                    getThread().wait(1000);
                } catch (InterruptedException ex) {
                    break;
                }
            }

            try {
                if (refreshInterval > 0) {
                    if (isRunning()) {
                        // Each tick adds 1000 until the counter reaches refreshInterval. Example
                        // with 30000: ticks 1 to 30 bring the counter from 0 to 30000, and tick 31
                        // refreshes and resets it, so a full refresh runs every 31 seconds.
                        if (refreshCounter >= refreshInterval) {
                            refreshCounter = 0;

                            refreshQuotes();
                            refreshTrades(false);
                            refreshOrders();
                        } else {
                            refreshCounter += 1000;
                        }
                    }
                }
                if (isRunning()) {
                    refreshCharts();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onPreview(int id, OrderPreview details) {

    }

    /**
     * Interrupting the hub's thread ends the one-second wait in processLoop and with it the loop.
     */
    @Override
    protected void wakeUp() {
        getThread().interrupt();
    }

    @Override
    public void onCancel(int id, boolean flag) {

    }

    /**
     * Synchronized like the setters, so the listener cannot be swapped during delivery; its
     * exceptions are printed and swallowed.
     */
    @Override
    public synchronized void onQuotes(SymbolQuote[] quotes) {
        QuoteResponseHandler handler = null;

        try {
            if (quoteListener != null) {
                handler = quoteListener;

                quoteListener.onQuotes(quotes);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClose(int id, boolean result) {

    }

    /**
     * Same pattern as onQuotes: news items go to orderListener, and any failure is printed.
     */
    @Override
    public synchronized void onNews(NewsItem[] items) {
        NewsResponseHandler handler = null;

        try {
            if (orderListener != null) {
                handler = orderListener;

                handler.onNews(items);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Also reached through onAccountBalance, which wraps a single row in a one-element array.
     * Listener exceptions are printed and swallowed.
     */
    @Override
    public void onPortfolioRows(PortfolioRow[] rows) {
        OrderResponseHandler handler = null;

        try {
            if (portfolioListener != null) {
                handler = portfolioListener;

                handler.onPortfolioRows(rows);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

}
