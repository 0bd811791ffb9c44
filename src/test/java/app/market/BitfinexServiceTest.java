/*
 * Sends each Bitfinex job through the shared ServiceRequestQueue, or through a SubscriptionHub for
 * polled quotes, with one Replies object as the callback. Each test then blocks on replies.next
 * for a reply of the expected type. The StandIn rule is set up around every test, and the checks
 * stay loose on prices and times so live-looking values pass.
 */
package app.market;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.Replies;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.ChartSetting;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.chart.Timeframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The market-data jobs served by Bitfinex, from the request queue (or a screen's hub) to the callback. */
@RunWith(RobolectricTestRunner.class)
public class BitfinexServiceTest {
    /**
     * HOUR is a long, so 24 * HOUR is computed in long arithmetic.
     */
    static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private final ServiceRequestQueue queue = ServiceRequestQueue.getInstance();
    private final Replies replies = new Replies();
    private final SymbolDetails btc = SymbolDetails.parseKey("Bitfinex::BTCUSD");
    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn(null);

    /**
     * Parses with US NumberFormat, which accepts grouping commas such as "1,234.5", where
     * Double.parseDouble would throw.
     */
    private static double num(String text) throws Exception {
        return NumberFormat.getInstance(Locale.US).parse(text).doubleValue();
    }

    @Test
    public void searchMatchesTheCoinNamesOfTheServedPairs() throws Exception {
        // Searching by coin name rather than pair code must return exactly one pair.
        queue.symbolSearch("monero", "Bitfinex", replies);
        SearchInfo[] found = replies.next(SearchInfo[].class);
        assertEquals(1, found.length);
        assertEquals("XMRUSD Monero", found[0].getSymbolCode() + " " + found[0].getSymbolDescription());
    }

    @Test
    public void quotesOfAllDefaultSymbolsComeInOneRequest() throws Exception {
        List<SymbolDetails> symbols = new ArrayList<>();
        // The provider's default keys are plain Strings that must be parsed back into
        // SymbolDetails.
        for (Object key : ChartManager.getInstance().getItems("Bitfinex"))
            symbols.add(SymbolDetails.parseKey((String) key));
        SubscriptionHub hub = new SubscriptionHub(queue);
        hub.setQuoteListener(replies);
        hub.subscribeQuotes(symbols.toArray(new SymbolDetails[0]));
        // The refresh thread starts only after the listener and subscriptions are set. A single
        // reply must then cover every symbol.
        hub.startRefreshThread();
        SymbolQuote[] quotes = replies.next(SymbolQuote[].class);
        assertEquals(symbols.size(), quotes.length);
        for (SymbolQuote q : quotes) {
            // (code, last, change, change %, bid, ask, high, low)
            double last = num(q.getName());
            // The last price must lie between the values of getCountry and getIndustry, and
            // between getType and getSector. The symbol is the assertion message, so a failure
            // names the pair.
            assertTrue(q.getSymbol(), num(q.getCountry()) <= last && last <= num(q.getIndustry()));
            assertTrue(q.getSymbol(), num(q.getType()) <= last && last <= num(q.getSector()));
        }
    }

    @Test
    public void singleQuoteAnswersForItsSymbol() throws Exception {
        queue.singleQuote(btc, replies);
        SymbolQuote[] quotes = replies.next(SymbolQuote[].class);
        assertEquals(1, quotes.length);
        assertEquals("Bitfinex::BTCUSD", quotes[0].getSymbol());
    }

    @Test
    public void dailyInfoIsTheBarOfToday() throws Exception {
        long before = System.currentTimeMillis();
        queue.dailyInfo(btc, replies);
        PriceBar bar = replies.next(PriceBar.class);
        // before − before % DAY is UTC midnight of the day the request started; for example, 1.5
        // days of epoch time gives 1 day. The bar's time must fall between that midnight and now.
        assertTrue(before - before % DAY <= bar.time.getTime() && bar.time.getTime() <= System.currentTimeMillis());
        assertTrue(bar.low <= bar.close && bar.close <= bar.high);
    }

    @Test
    public void weeklyHistoryAsksForTheWeeksOfTheRange() throws Exception {
        Date now = new Date();
        // A 70-day range must produce 10 bars spaced 7 days apart.
        queue.history(new ChartSetting(btc, new Date(now.getTime() - 70 * DAY), now, Timeframe.Weekly, false), replies);
        Replies.assertBars(replies.next(PriceBar[].class), 10, 7 * DAY);
    }

    @Test
    public void lastBarsEndWithTheCurrentHour() throws Exception {
        long before = System.currentTimeMillis();
        queue.lastBars(btc, 5, Timeframe.Intraday1Hour, replies);
        PriceBar[] bars = replies.next(PriceBar[].class);
        Replies.assertBars(bars, 5, HOUR);
        // The newest of the five bars, bars[4], must start within the UTC hour the request was
        // made in.
        assertTrue(before - before % HOUR <= bars[4].time.getTime() && bars[4].time.getTime() <= System.currentTimeMillis());
    }
}
