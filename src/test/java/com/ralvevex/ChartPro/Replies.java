/*
 * Collects the replies of the request and subscription callbacks into one blocking queue, so a
 * test on its own thread can read them in arrival order. Each callback adds its payload: a results
 * array, a bar, a string, the settings, Boolean.TRUE for a save, or a Failure for an error. next()
 * takes the head and asserts its type. more() only checks whether anything else arrives.
 */
package com.ralvevex.ChartPro;

import com.ralvevex.ChartProCommon.Service.AdsResponseHandler;
import com.ralvevex.ChartProCommon.Service.AdvertismentData;
import com.ralvevex.ChartProCommon.Service.ApiCredentials;
import com.ralvevex.ChartProCommon.Service.DailyInfoResponseHandler;
import com.ralvevex.ChartProCommon.Service.HistoryResponseHandler;
import com.ralvevex.ChartProCommon.Service.NewsItem;
import com.ralvevex.ChartProCommon.Service.NewsResponseHandler;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.QuoteResponseHandler;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.SearchResponseHandler;
import com.ralvevex.ChartProCommon.Service.SettingsResponseHandler;
import com.ralvevex.ChartProCommon.Service.SymbolFundamentals;
import com.ralvevex.ChartProCommon.Service.SymbolInfoResponseHandler;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;
import com.ralvevex.ChartProCommon.Service.WorkspaceLoadHandler;
import com.ralvevex.ChartProCommon.Service.WorkspaceSaveHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Takes the callbacks of ServiceRequestQueue and SubscriptionHub, in the order they come, for a test to read. */
public class Replies implements SearchResponseHandler, QuoteResponseHandler, DailyInfoResponseHandler,
        HistoryResponseHandler, NewsResponseHandler, SymbolInfoResponseHandler, WorkspaceLoadHandler,
        WorkspaceSaveHandler, AdsResponseHandler, SettingsResponseHandler {

    /** An onError callback. */
    public static final class Failure {
        /**
         * This is the error code from onError; the request id and message are not kept.
         */
        public final int code;
        Failure(int code) { this.code = code; }
        /**
         * Used in the type-check message, so a stray error reads as the word error followed by its
         * code.
         */
        @Override public String toString() { return "error " + code; }
    }

    /**
     * A LinkedBlockingQueue can be added to from callback threads while the test thread polls it.
     */
    private final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();

    /** The next reply, which must be of the given type; waits up to 20 s for it. */
    public <T> T next(Class<T> type) throws InterruptedException {
        // Blocks for up to 20 seconds. poll returns null on a timeout, which the next line turns
        // into a failure.
        Object reply = replies.poll(20, TimeUnit.SECONDS);
        assertNotNull("no reply", reply);
        assertTrue("reply " + reply + " is no " + type.getSimpleName(), type.isInstance(reply));
        return type.cast(reply);
    }

    /** Whether another reply comes within the given time. */
    public boolean more(long millis) throws InterruptedException {
        // A reply that does arrive is taken off the queue, so a later next() will not see it.
        return replies.poll(millis, TimeUnit.MILLISECONDS) != null;
    }

    /** Checks that the bars are whole (low <= open, close <= high) and follow each other at the given step. */
    public static void assertBars(PriceBar[] bars, int count, long stepMillis) {
        // Example with count 3 and step 60000: bars at 0, 60000 and 120000 ms with open 10, close
        // 12, low 9 and high 13 pass. A low of 0 fails, and so does a second bar at 30000.
        assertEquals(count, bars.length);
        for (int i = 0; i < bars.length; i++) {
            PriceBar b = bars[i];
            assertTrue("bar " + i, b.low <= Math.min(b.open, b.close) && Math.max(b.open, b.close) <= b.high && b.low > 0);
            if (i > 0)
                assertEquals("step after bar " + (i - 1), stepMillis, b.time.getTime() - bars[i - 1].time.getTime());
        }
    }

    /**
     * Every kind of request reports failure through this one method.
     */
    @Override public void onError(int requestId, int errorCode, String message) { replies.add(new Failure(errorCode)); }
    @Override public void onSearchResults(int requestId, SearchInfo[] results) { replies.add(results); }
    @Override public void onQuotes(SymbolQuote[] quotes) { replies.add(quotes); }
    @Override public void onDailyInfo(int requestId, PriceBar bar) { replies.add(bar); }
    @Override public void onHistory(int requestId, PriceBar[] bars) { replies.add(bars); }
    @Override public void onNews(NewsItem[] items) { replies.add(items); }
    @Override public void onSymbolInfo(int requestId, SymbolFundamentals info) { replies.add(info); }
    @Override public void onWorkspaceLoaded(int requestId, String workspace) { replies.add(workspace); }
    /**
     * A save has no payload, so TRUE marks that it happened.
     */
    @Override public void onSaved(int requestId) { replies.add(Boolean.TRUE); }
    @Override public void onAdsData(int requestId, AdvertismentData data) { replies.add(data); }
    @Override public void onSettings(int requestId, ApiCredentials settings) { replies.add(settings); }
}
