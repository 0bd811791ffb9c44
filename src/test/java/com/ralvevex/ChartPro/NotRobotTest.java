/*
 * Starts the local server by hand and stops it in finally. The test floods one provider's search
 * past the server's rate limit and follows the app through the check page. The confirm screen is
 * built from the queued intent, and the page's answer is fetched over plain HTTP. Its cookie is
 * put into the WebView cookie store before the page-finished callback, because the provider's next
 * search must carry it.
 */
package com.ralvevex.ChartPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralvevex.ChartProCommon.Misc.UrlConfirmNotRobot;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.SymbolView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.market.MarketService;
import app.market.Result;
import standin.MarketDataServer;

/** A provider's 503 reply opens the "not a robot" page, and the cookie it gets is sent by the provider afterwards. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class NotRobotTest {

    @Test
    public void a503OpensTheNotARobotPageAndItsCookieIsStoredForTheProvider() throws Exception {
        MarketDataServer server = AppRun.startServer();
        try {
            SymbolView main = Robolectric.buildActivity(SymbolView.class).setup().get();
            MarketService provider = ChartManager.getInstance().findPortfolio("AlphaVantage");
            // The <= runs SEARCHES_PER_MINUTE + 1 searches, so with a limit of N the call N + 1 is
            // the one turned away.
            for (int i = 0; i <= MarketDataServer.SEARCHES_PER_MINUTE; i++) provider.searchSymbols("IBM");
            assertEquals(main.getString(R.string.urlCheckMessage), ShadowToast.getTextOfLatestToast());
            Intent page = AppRun.started(UrlConfirmNotRobot.class);
            assertNotNull(page);
            assertEquals("AlphaVantage", page.getStringExtra("providerName"));
            String origUrl = page.getStringExtra("origUrl");
            // The URL is the failure message, so a wrong page shows in the report.
            assertTrue(page.getStringExtra("url"), page.getStringExtra("url").startsWith(server.getBaseUrl() + "/sorry/index?"));

            UrlConfirmNotRobot confirm = Robolectric.buildActivity(UrlConfirmNotRobot.class, page).setup().get();
            WebView web = confirm.findViewById(R.id.confirmWebView);
            assertEquals(page.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
            // The user answers the page: its form gets the cookie, which the WebView keeps, and goes back to the page asked for.
            HttpURLConnection answer = (HttpURLConnection) new URL(server.getBaseUrl() + "/sorry/verify?continue="
                    + URLEncoder.encode(origUrl, "UTF-8")).openConnection();
            // Redirects are off so the Location and Set-Cookie headers of the reply can be read
            // instead of followed.
            answer.setInstanceFollowRedirects(false);
            assertEquals(origUrl, answer.getHeaderField("Location"));
            // Does what the WebView would do with the reply's cookie.
            CookieManager.getInstance().setCookie(origUrl, answer.getHeaderField("Set-Cookie"));
            // Reporting the original page as finished is what makes the screen close.
            shadowOf(web).getWebViewClient().onPageFinished(web, origUrl);
            assertTrue(confirm.isFinishing());

            // The same query now passes the limit check with the stored cookie and finds one
            // match.
            Result found = provider.searchSymbols("IBM");
            assertFalse(found.isError());
            assertEquals(1, ((Object[]) found.getValue()).length);
        } finally {
            server.stop();
        }
    }
}
