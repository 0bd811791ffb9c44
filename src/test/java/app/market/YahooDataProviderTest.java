/*
 * Sends each Yahoo job through the shared ServiceRequestQueue, or through a SubscriptionHub for
 * quotes and news, and blocks on Replies for the typed reply. It covers search, quotes, daily
 * info, history, last bars, news and fundamentals. It also checks failures: one code after retries
 * for an unknown symbol, and code 4 for a provider that is not registered.
 */
package app.market;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.Replies;
import com.ralvevex.ChartProCommon.Service.ChartSetting;
import com.ralvevex.ChartProCommon.Service.NewsItem;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.SubscriptionHub;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolFundamentals;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import app.chart.Timeframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The market-data jobs served by Yahoo, from the request queue (or a screen's hub) to the callback. */
@RunWith(RobolectricTestRunner.class)
public class YahooDataProviderTest {
    static final long DAY = 86400000L;
    private final ServiceRequestQueue queue = ServiceRequestQueue.getInstance();
    private final Replies replies = new Replies();
    private final SymbolDetails goog = SymbolDetails.parseKey("Yahoo:NASDAQ:GOOG");
    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn(null);

    @Test
    public void searchFindsNamesWithSpacesAndNothingForUnknownNames() throws Exception {
        // A multi-word company name must match, and the result names the code, exchange and
        // provider.
        queue.symbolSearch("alphabet inc", "Yahoo", replies);
        SearchInfo[] found = replies.next(SearchInfo[].class);
        assertEquals(1, found.length);
        assertEquals("GOOG NASDAQ Yahoo", found[0].getSymbolCode() + " " + found[0].getStockExchange() + " " + found[0].getDataProvider());
        queue.symbolSearch("apple pie company", "Yahoo", replies);
        // An unknown name yields an empty array, not a failure reply.
        assertEquals(0, replies.next(SearchInfo[].class).length);
    }

    @Test
    public void watchlistQuotesArePolledPerQuoteProvider() throws Exception {
        SubscriptionHub hub = new SubscriptionHub(queue);
        hub.setQuoteListener(replies);
        // A stock and a currency pair are polled together and must arrive in one reply of two
        // quotes.
        hub.subscribeQuotes(new SymbolDetails[] { goog, SymbolDetails.parseKey("Yahoo:CURRENCY:EURUSD=X") });
        hub.startRefreshThread();
        SymbolQuote[] quotes = replies.next(SymbolQuote[].class);
        assertEquals(2, quotes.length);
        for (SymbolQuote q : quotes) {
            // (code, last, change, change %, bid, ask, high, low)
            double last = Double.parseDouble(q.getName());
            assertTrue(q.getSymbol(), Double.parseDouble(q.getCountry()) <= last && last <= Double.parseDouble(q.getIndustry()));
            // A strict less-than, so the two values must differ.
            assertTrue(q.getSymbol(), Double.parseDouble(q.getType()) < Double.parseDouble(q.getSector()));
        }
    }

    @Test
    public void dailyInfoKeepsPricesOver100000() throws Exception {
        queue.dailyInfo(SymbolDetails.parseKey("Yahoo:NYSE:BRK-A"), replies);
        PriceBar bar = replies.next(PriceBar.class);
        // A close above 100000 shows that large prices keep all their digits.
        assertTrue(bar.close > 100000 && bar.low <= bar.close && bar.close <= bar.high);
        // Four days leave room for a weekend or holiday between the last session and the run.
        assertTrue(System.currentTimeMillis() - bar.time.getTime() < 4 * DAY);
    }

    @Test
    public void historyGivesTheDailyBarsOfTheRange() throws Exception {
        Date monday = new Date(1740960000000L); // 2025-03-03 UTC
        queue.history(new ChartSetting(goog, monday, new Date(monday.getTime() + 4 * DAY), Timeframe.Daily, false), replies);
        PriceBar[] bars = replies.next(PriceBar[].class);
        // Monday to Friday makes five daily bars, one day apart, with the first exactly at the
        // range start.
        Replies.assertBars(bars, 5, DAY);
        assertEquals(monday, bars[0].time);
    }

    @Test
    public void lastBarsEndWithTheCurrentWeek() throws Exception {
        queue.lastBars(goog, 10, Timeframe.Weekly, replies);
        PriceBar[] bars = replies.next(PriceBar[].class);
        Replies.assertBars(bars, 10, 7 * DAY);
        // the newest bar is of this week, or of the last one before this week's first session
        assertTrue(System.currentTimeMillis() - bars[9].time.getTime() < 8 * DAY);
    }

    @Test
    public void newsOfTheSymbolIsPolledForTheNewsPanel() throws Exception {
        SubscriptionHub hub = new SubscriptionHub(queue);
        // News reaches Replies through the order listener once the symbol is subscribed with
        // subscribeTrade. The refresh thread is started only after both are set.
        hub.setOrderListener(replies);
        hub.subscribeTrade(goog);
        hub.startRefreshThread();
        NewsItem[] news = replies.next(NewsItem[].class);
        // Exactly five items are expected, and the first title starts with the company name.
        assertEquals(5, news.length);
        assertTrue(news[0].getTitle(), news[0].getTitle().startsWith("Alphabet Inc "));
    }

    @Test
    public void fundamentalsGiveTheYearRangeAndMarketCap() throws Exception {
        queue.symbolInfo(goog, replies);
        SymbolFundamentals info = replies.next(SymbolFundamentals.class);
        assertTrue(Double.parseDouble(info.low) < Double.parseDouble(info.lowerPrice));
        // Long.parseLong requires the market cap text to be a plain integer.
        assertTrue(Long.parseLong(info.marketCap) > 0);
    }

    @Test
    public void historyOfAnUnknownSymbolFailsOnceAfterItsRetries() throws Exception {
        Date now = new Date();
        queue.history(new ChartSetting(SymbolDetails.parseKey("Yahoo:NASDAQ:NOSUCH"), new Date(now.getTime() - 30 * DAY), now,
                Timeframe.Daily, false), replies);
        // The failure code is -1.
        assertEquals(-1, replies.next(Replies.Failure.class).code);
        // No second reply within 500, so the failure is reported once and not once per retry.
        assertFalse(replies.more(500));
    }

    @Test
    public void requestsToAProviderNotSetUpFailWithCode4() throws Exception {
        // TradeStation is registered only while it is enabled
        SymbolDetails symbol = SymbolDetails.parseKey("TradeStation:NASDAQ:GOOG");
        // Setting the intraday provider routes the 15-minute bars request to TradeStation too.
        symbol.setIntradayDataProvider("TradeStation");
        queue.lastBars(symbol, 10, Timeframe.Intraday15Minutes, replies);
        assertEquals(4, replies.next(Replies.Failure.class).code);
        queue.dailyInfo(symbol, replies);
        // Daily info fails with the same code 4, so both kinds of request to this provider are
        // refused alike.
        assertEquals(4, replies.next(Replies.Failure.class).code);
    }
}
