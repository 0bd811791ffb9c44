/*
 * Tests the AlphaVantage jobs run through ServiceRequestQueue, or through a SubscriptionHub
 * polling thread. Each reply is read from the shared Replies object with next, by type. A quote or
 * news hub gets Replies as its listener, then subscribes, then starts its refresh thread, and the
 * first batch is read. Error tests read a Replies.Failure and check its code.
 */
package provider;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.Replies;
import com.ralvevex.ChartProCommon.Service.ChartSetting;
import com.ralvevex.ChartProCommon.Service.NewsItem;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.SubscriptionHub;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import app.chart.Timeframe;
import standin.MarketDataServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The market-data jobs served by AlphaVantage (search, quotes and news through Google), from the request queue (or
 * a screen's hub) to the callback, and the errors its replies carry.
 */
@RunWith(RobolectricTestRunner.class)
public class AlphaVantageProviderTest {
    /**
     * DAY is 1440 × 60,000 = 86,400,000 ms.
     */
    static final long MINUTE = 60000L, DAY = 1440 * MINUTE;
    private final ServiceRequestQueue queue = ServiceRequestQueue.getInstance();
    private final Replies replies = new Replies();
    /**
     * IBM, used by several tests, is built from a key with no Google id.
     */
    private final SymbolDetails ibm = SymbolDetails.parseKey("AlphaVantage:NYSE:IBM");
    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn(null);

    private SearchInfo search(String text) throws Exception {
        queue.symbolSearch(text, "AlphaVantage", replies);
        SearchInfo[] found = replies.next(SearchInfo[].class);
        // Each search used here must give exactly one match.
        assertEquals(1, found.length);
        return found[0];
    }

    private ChartSetting lastTenWeeks(SymbolDetails symbol) {
        Date now = new Date();
        // Seventy days back from now spans ten weeks of weekly bars.
        return new ChartSetting(symbol, new Date(now.getTime() - 70 * DAY), now, Timeframe.Weekly, true);
    }

    @Test
    public void searchGivesTheGoogleIdOfEachSymbol() throws Exception {
        SearchInfo msft = search("microsoft");
        assertEquals("MSFT NASDAQ /m/07zln_9 AlphaVantage", msft.getSymbolCode() + " " + msft.getStockExchange() + " "
                + msft.getInternalId() + " " + msft.getDataProvider());
    }

    @Test
    public void quotesComeByGoogleIdOrElseFromTheBars() throws Exception {
        SubscriptionHub hub = new SubscriptionHub(queue);
        hub.setQuoteListener(replies);
        // One symbol comes from a search, so it carries the Google id; IBM, from a key, does not,
        // so both quote paths are exercised.
        hub.subscribeQuotes(new SymbolDetails[] { new SymbolDetails(search("microsoft")), ibm });
        hub.startRefreshThread();
        // One reply holds the quotes of both symbols.
        SymbolQuote[] quotes = replies.next(SymbolQuote[].class);
        assertEquals(2, quotes.length);
        for (SymbolQuote q : quotes) {
            // (code, last, change, change %); IBM has no Google id, so its quote is built from its bars
            NumberFormat us = NumberFormat.getInstance(Locale.US);
            // The name field holds the last price and must parse as a positive US-format number.
            assertTrue(q.getSymbol(), us.parse(q.getName()).doubleValue() > 0);
            // The exchange field holds the change; a leading "+" is removed because NumberFormat
            // does not accept it, and a field that is not a number fails the test with a
            // ParseException.
            us.parse(q.getExchange().replace("+", ""));
        }
    }

    @Test
    public void dailyInfoIsTheLastDailyBar() throws Exception {
        queue.dailyInfo(SymbolDetails.parseKey("AlphaVantage:LON:BARC"), replies);
        PriceBar bar = replies.next(PriceBar.class);
        assertTrue(bar.low <= bar.close && bar.close <= bar.high);
        // Four days, 345,600,000 ms, leaves room for days without trading, such as a Friday bar
        // read on a Monday.
        assertTrue(System.currentTimeMillis() - bar.time.getTime() < 4 * DAY);
    }

    @Test
    public void adjustedWeeklyHistoryIsRead() throws Exception {
        queue.history(lastTenWeeks(ibm), replies);
        PriceBar[] bars = replies.next(PriceBar[].class);
        // Ten weeks of weekly history must give at least ten bars.
        assertTrue(bars.length >= 10);
        // The spacing passed is a week, 7 × 86,400,000 ms.
        Replies.assertBars(bars, bars.length, 7 * DAY);
    }

    @Test
    public void lastBarsAreTheNewestIntradayBars() throws Exception {
        queue.lastBars(SymbolDetails.parseKey("AlphaVantage:CURRENCY:EURUSD"), 5, Timeframe.Intraday15Minutes, replies);
        // Five bars are asked for, with 15-minute spacing of 900,000 ms.
        Replies.assertBars(replies.next(PriceBar[].class), 5, 15 * MINUTE);
    }

    @Test
    public void newsOfTheSymbolIsPolledForTheNewsPanel() throws Exception {
        SubscriptionHub hub = new SubscriptionHub(queue);
        hub.setOrderListener(replies);
        // Subscribing to trade on a symbol with the order listener set is what makes the hub poll
        // its news.
        hub.subscribeTrade(ibm);
        hub.startRefreshThread();
        NewsItem[] news = replies.next(NewsItem[].class);
        // The first poll must bring exactly five items, titled with the company's full name.
        assertEquals(5, news.length);
        assertTrue(news[0].getTitle(), news[0].getTitle().startsWith("International Business Machines Corporation "));
    }

    @Test
    public void invalidApiCallIsReportedAsCode8WithoutRetry() throws Exception {
        queue.history(lastTenWeeks(SymbolDetails.parseKey("AlphaVantage:NYSE:NOSUCH")), replies);
        // An unknown symbol gives failure code 8.
        assertEquals(8, replies.next(Replies.Failure.class).code);
        // No further reply arrives within the 500 given to more, so the failing call is not
        // retried.
        assertFalse(replies.more(500));
    }

    @Test
    public void callVolumeOverTheKeysLimitIsReportedAsCode9() throws Exception {
        // The rule's server is stopped before the server with a limit of 1 is started.
        standIn.server().stop();
        MarketDataServer limited = AppRun.startServer(1);
        try {
            queue.history(lastTenWeeks(ibm), replies);
            // The first call fits within the limit and gets bars.
            replies.next(PriceBar[].class);
            queue.history(lastTenWeeks(ibm), replies);
            // The second call goes over the limit and gets code 9.
            assertEquals(9, replies.next(Replies.Failure.class).code);
        } finally {
            limited.stop();
        }
    }
}
