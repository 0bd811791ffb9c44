/*
 * Drives broker trading from the main screen: start runs a market-data server and waits for the
 * watch list. login marks the purchase paid and walks through setup and sign-in, and each test
 * then places, lists, cancels or closes orders through the screens. Screens are built by hand from
 * the Intents AppRun records, and until and settle advance the main looper's clock while real time
 * passes, so background replies land. send tells a preview dialog from a refusal toast and returns
 * the toast's text, and stop clears the paid flag and stops the server.
 */
package com.ralvevex.ChartProCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.RealTabHost;
import com.ralvevex.ChartPro.PlatformCommon.Providers.TradeStationOAuth;
import com.ralvevex.ChartPro.PlatformCommon.TradeStationSetup;
import com.ralvevex.ChartProCommon.Misc.FeatureRegistry;
import com.ralvevex.ChartProCommon.Portfolio.AccountInfo;
import com.ralvevex.ChartProCommon.Portfolio.AddOrder;
import com.ralvevex.ChartProCommon.Portfolio.OrderDetails;
import com.ralvevex.ChartProCommon.Portfolio.OrderList;
import com.ralvevex.ChartProCommon.Portfolio.OrderSearch;
import com.ralvevex.ChartProCommon.Service.ChartManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.provider.ApiKeyStore;
import provider.TradeStationAuth;
import standin.MarketDataServer;

/** Trading through the broker, from the app's start with the TRADING purchase paid by the test, against the broker's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp", shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class TradingTest {
    // Started fresh for each test in start; tests reach the broker side through it, as when
    // expiring tokens.
    private MarketDataServer server;
    private SymbolView main;

    /** The purchase state as BillingClient keeps it, loaded and the providers registered as the app does at its start. */
    private static void setTradingPaid(boolean paid) {
        Context app = RuntimeEnvironment.getApplication();
        // No rule resets preferences in this class, so stop writes false back through this same
        // path.
        app.getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE).edit().putBoolean("trading", paid).commit();
        FeatureRegistry.instance.load();
        ApiKeyStore.registerProviders(app);
    }

    @Before
    public void start() throws Exception {
        server = AppRun.startServer();
        main = Screens.main();
        assertTrue(until(() -> row(ViewIds.quickWatchList, "GOOG") != null, 8000));
    }

    @After
    public void stop() {
        // The next test starts unpaid, which the first test's check of the hidden setup item
        // depends on.
        setTradingPaid(false);
        server.stop();
    }

    /** Waits for the condition while background replies arrive, letting the screens' clock run so they lay out. */
    private static boolean until(BooleanSupplier done, long millis) throws Exception {
        // The deadline is fixed once. Each pass advances the looper clock by 50 ms, then sleeps 50
        // ms of real time so background threads can post their replies. A timeout gives false
        // rather than an error, so callers assert the result.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    private static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The condition is never true, so waitFor just spends its 100 ms.
        AppRun.waitFor(() -> false, 100);
    }

    /**
     * Pays, then setup from the main menu: simulated trading, "allow". The sign-in page opens; the user signs in there,
     * and the page's redirect with the code (fetched here as the WebView would) ends it. The broker's portfolio is then
     * added and selected.
     */
    private void login() throws Exception {
        // The setup item is hidden unless paid, so payment comes before the menu click.
        setTradingPaid(true);
        shadowOf(main).clickMenuItem(R.id.tradeStationSetup);
        TradeStationSetup setup = Screens.opened(main);
        ((RadioButton) setup.findViewById(R.id.sim)).setChecked(true);
        setup.findViewById(R.id.allow).performClick();
        // Allow with simulated trading chosen finishes the setup screen and starts the sign-in
        // page.
        assertTrue(setup.isFinishing());
        // Built from the Intent AppRun recorded for it.
        TradeStationOAuth page = Robolectric.buildActivity(TradeStationOAuth.class, AppRun.started(TradeStationOAuth.class)).setup().get();
        WebView web = page.findViewById(ViewIds.oauthWebView);
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Not following the redirect keeps its target in the Location header, which then goes to
        // the page's WebViewClient as a navigation would.
        c.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
        assertTrue(page.isFinishing());
        // The broker's portfolio is added and selected in the background, so this waits for both
        // its presence and the workspace's selected index.
        assertTrue(until(() -> UserDataStore.findPortfolioIndex("TradeStation") >= 0
                && WorkspaceManager.getInstance().getWorkspace().optInt("selectedPortfolio") == UserDataStore.findPortfolioIndex("TradeStation"), 5000));
        AppRun.started(Void.class);
        settle();
    }

    private View row(int listId, String symbol) {
        ListView list = main.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof SymbolQuoteView && ((SymbolQuoteView) list.getChildAt(i)).getTag().endsWith(":" + symbol))
                return list.getChildAt(i);
        return null;
    }

    /** The broker's position row of the symbol (its rows are tagged by position id). */
    private View position(String symbol) {
        // findViewsWithText matches text that contains the symbol, ignoring case, so a longer
        // symbol containing it also matches; the list only gets filled by the row that returns.
        ListView list = main.findViewById(ViewIds.portfolioList);
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).findViewsWithText(found, symbol, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
        return null;
    }

    /** Opens a row's menu with a tap on its right edge, as a user does, and taps the action. */
    private void action(View row, int code) throws Exception {
        float x = row.getWidth() - 1;
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        row.findViewWithTag(String.valueOf(code)).performClick();
        // settle rather than a plain idle, so background replies the action needs also arrive.
        settle();
    }

    private static <T extends Activity> T build(Class<T> type) throws Exception {
        Intent intent = AppRun.started(type);
        // On failure, the message shows which screen was started instead.
        assertNotNull(type.getName() + " " + shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity(), intent);
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return screen;
    }

    /** "Add to portfolio" on a watch-list row: with the broker's portfolio selected, the order form opens. */
    private AddOrder orderForm(String symbol) throws Exception {
        action(row(ViewIds.quickWatchList, symbol), 7);
        return build(AddOrder.class);
    }

    private static void fill(Activity a, int type, String quantity) throws Exception {
        ((Spinner) a.findViewById(ViewIds.orderTypeSpinner)).setSelection(type);
        settle();
        ((TextView) a.findViewById(ViewIds.quantityInput)).setText(quantity);
    }

    private static String send(AddOrder add) throws Exception {
        ShadowToast.reset();
        // The latest dialog is kept so a new one can be told apart by identity: a new dialog is
        // the preview, and a toast is a refusal.
        Dialog before = ShadowDialog.getLatestDialog();
        add.findViewById(ViewIds.okButton).performClick();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != before || ShadowToast.getTextOfLatestToast() != null, 5000));
        if (ShadowToast.getTextOfLatestToast() == null) {
            // No toast means the preview opened; confirming it sends the order, and the toast of
            // the reply is awaited.
            Screens.press(DialogInterface.BUTTON_POSITIVE);
            until(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        }
        // Null when no toast came within the waits.
        return ShadowToast.getTextOfLatestToast();
    }

    private void returnResult(Activity screen) throws Exception {
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    /** A market buy of the watch list's symbol, returned to the main screen. */
    private void buy(String symbol, String quantity) throws Exception {
        AddOrder add = orderForm(symbol);
        // Order type 0 with only a quantity goes out as a market order, as the preview in the
        // order test shows.
        fill(add, 0, quantity);
        assertEquals(add.getString(R.string.orderPlaced), send(add));
        returnResult(add);
        shadowOf(main).clickMenuItem(ViewIds.menuRefresh);
        // The position row appears after the refresh reaches the broker, and the last price shows
        // once its quote arrives.
        assertTrue(until(() -> position(symbol) != null
                && ((TextView) position(symbol).findViewById(ViewIds.lastPriceValue)).getText().length() > 0, 5000));
    }

    @Test
    public void setupAppearsWhenPaidLogsInSimulatedOpensPagesAndLogsOut() throws Exception {
        // Rebuilding the menu makes it reflect the unpaid state.
        main.invalidateOptionsMenu();
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.tradeStationSetup).isVisible());
        assertNull(ChartManager.getInstance().findPortfolio("TradeStation"));

        login();
        // The simulated choice leaves live trading off.
        assertFalse(TradeStationAuth.isLiveTrading());

        shadowOf(main).clickMenuItem(R.id.tradeStationSetup);
        TradeStationSetup setup = Screens.opened(main);
        // Once signed in, Allow is disabled and the simulated choice stays checked.
        assertFalse(setup.findViewById(R.id.allow).isEnabled());
        assertTrue(((RadioButton) setup.findViewById(R.id.sim)).isChecked());
        setup.findViewById(R.id.add_account).performClick();
        // Adding an account and transferring funds each start a browser Intent, told apart by
        // host.
        assertEquals("getstarted.tradestation.com", shadowOf(setup).getNextStartedActivity().getData().getHost());
        setup.findViewById(R.id.transfer_funds).performClick();
        assertEquals("clientcenter.tradestation.com", shadowOf(setup).getNextStartedActivity().getData().getHost());
        setup.findViewById(R.id.logout).performClick();
        // Logging out leaves a sign-in needed and says so in a toast.
        assertTrue(TradeStationAuth.needsLogin());
        assertEquals(setup.getString(R.string.tradeStationLoggedOut), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountInfoShowsEachAccountAfterRenewingAnExpiredToken() throws Exception {
        login();
        // The tokens are expired on the broker side, so opening the account screen has to renew
        // the token before each account's figures show.
        server.getBroker().expireTokens();
        shadowOf(main).clickMenuItem(R.id.accountInfo);
        AccountInfo info = build(AccountInfo.class);
        assertTrue(until(() -> AppRun.texts(info).contains("25,000") && AppRun.texts(info).contains("100,000"), 5000));
    }

    @Test
    public void addOrderChecksItsFieldsPreviewsSendsAndShowsBrokerRefusals() throws Exception {
        login();
        AddOrder add = orderForm("GOOG");
        fill(add, 0, "");
        // Each case breaks one rule: no quantity, the type at position 1 without a price, and the
        // type at 2 with a negative stop price.
        assertEquals(add.getString(R.string.invalidQuantity), send(add));
        fill(add, 1, "10");
        ((TextView) add.findViewById(ViewIds.priceInput)).setText("");
        assertEquals(add.getString(R.string.invalidPrice), send(add));
        fill(add, 2, "10");
        ((TextView) add.findViewById(ViewIds.stopPriceInput)).setText("-1");
        assertEquals(add.getString(R.string.invalidStopPrice), send(add));
        fill(add, 0, "0.5");
        // Half a share passes the form; the refusal text comes from the broker's reply.
        assertEquals("Invalid account, symbol or quantity", send(add));

        fill(add, 0, "10");
        add.findViewById(ViewIds.okButton).performClick();
        // A valid order opens a preview dialog first, titled with the side, quantity, symbol and
        // price type.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 5000));
        View preview = ShadowDialog.getLatestDialog().findViewById(ViewIds.previewTitleText);
        assertEquals("BUY 10 GOOG @ Market", ((TextView) preview).getText().toString());
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // The form finishes once the broker accepts the order.
        assertTrue(until(add::isFinishing, 5000));
        assertEquals(add.getString(R.string.orderPlaced), ShadowToast.getTextOfLatestToast());
        returnResult(add);
        shadowOf(main).clickMenuItem(ViewIds.menuRefresh);
        assertTrue(until(() -> position("GOOG") != null, 5000));

        action(position("GOOG"), 0);
        // The position row's action opens the order form, and position 1 of the action spinner
        // makes it a sale.
        AddOrder sell = build(AddOrder.class);
        ((Spinner) sell.findViewById(ViewIds.actionSpinner)).setSelection(1);
        fill(sell, 0, "15");
        // Selling 15 of the 10 held is refused and the form stays open.
        assertEquals(sell.getString(R.string.error_oversell), send(sell));
        assertFalse(sell.isFinishing());
    }

    @Test
    public void openOrderIsSearchedListedAndCanceledWithLiveStatus() throws Exception {
        login();
        AddOrder add = orderForm("GOOG");
        // Type 1 with a price of 1 and time in force 1, which the details later show as
        // R.string.tif_gtc; the order stays open, as the list shows.
        fill(add, 1, "3");
        ((TextView) add.findViewById(ViewIds.priceInput)).setText("1");
        ((Spinner) add.findViewById(ViewIds.timeInForceSpinner)).setSelection(1);
        assertEquals(add.getString(R.string.orderPlaced), send(add));
        returnResult(add);

        main.findViewById(ViewIds.tradeButton).performClick();
        OrderSearch search = build(OrderSearch.class);
        search.findViewById(ViewIds.searchButton).performClick();
        OrderList list = build(OrderList.class);
        ListView orders = list.findViewById(ViewIds.orderList);
        // The order list fills from a broker request, and one open order is expected.
        assertTrue(until(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 1, 5000));
        settle();
        assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).contains(list.getString(R.string.status_open)));

        orders.performItemClick(orders.getChildAt(0), 0, 0);
        OrderDetails details = build(OrderDetails.class);
        TextView status = details.findViewById(ViewIds.orderStatus);
        assertEquals(details.getString(R.string.status_open), status.getText().toString());
        assertEquals(details.getString(R.string.tif_gtc), ((TextView) details.findViewById(ViewIds.orderDuration)).getText().toString());
        details.findViewById(ViewIds.cancelButton).performClick();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // The cancel is confirmed in a dialog and acknowledged in a toast. The status then changes
        // on screen as the broker reports it, and the cancel button is hidden.
        assertTrue(until(() -> details.getString(R.string.orderCanceled).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(until(() -> details.getString(R.string.status_canceled).equals(status.getText().toString()), 8000));
        assertEquals(View.GONE, details.findViewById(ViewIds.cancelButton).getVisibility());
    }

    @Test
    public void brokerPositionIsShownAndClosedFromThePortfolioTab() throws Exception {
        login();
        buy("GOOG", "10");
        TextView quantity = position("GOOG").findViewById(ViewIds.quantityValue);
        assertEquals(10, Double.parseDouble(quantity.getText().toString()), 0);

        // Closing from the position's menu asks for confirmation, and the row goes once the
        // broker's position is closed.
        action(position("GOOG"), 9);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(until(() -> position("GOOG") == null, 8000));
    }
}
