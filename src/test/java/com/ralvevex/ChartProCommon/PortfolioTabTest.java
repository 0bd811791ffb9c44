/*
 * Drives the portfolio tab of the main screen as a user would: launch builds SymbolView and waits
 * for the watch list, and row menus are opened by touch events. Each screen they start is built
 * from its Intent, and its result is handed back by hand. The tests then read the quantity, price,
 * gain and total views and check them against figures worked from the typed trades and the quote a
 * refresh brings. Every helper reads views through main, so launch comes first in each test. Only
 * laid-out list children are searched, and the tall screen set in @Config leaves room for them.
 */
package com.ralvevex.ChartProCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.RealTabHost;
import com.ralvevex.ChartProCommon.Chart.FinancialChart;
import com.ralvevex.ChartProCommon.Portfolio.AddDividend;
import com.ralvevex.ChartProCommon.Portfolio.AddTransaction;
import com.ralvevex.ChartProCommon.Portfolio.Position;
import com.ralvevex.ChartProCommon.Portfolio.SetSplit;
import com.ralvevex.ChartProCommon.Portfolio.TransactionList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;


/** The portfolio tab of SymbolView: each job from the app's start, through the screens it opens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp", shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class PortfolioTabTest {
    // Screens::reset clears the workspace, symbol cache, preferences and refresh interval, which
    // outlive a test's application.
    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn(Screens::reset);
    // Set by launch; every helper finds its views through it.
    private SymbolView main;


    private void launch() throws Exception {
        main = Screens.main();
        // Rows come from an asynchronous quote load; the result of the wait is ignored, so a
        // missing row shows up later as a null from row.
        AppRun.waitFor(() -> row(ViewIds.quickWatchList, "GOOG") != null, 8000);
    }

    private View row(int listId, String symbol) {
        ListView list = main.findViewById(listId);
        // A ListView's children are only the rows laid out now, so a row out of view is not found;
        // matching the end of the tag after a colon ignores whatever prefix the tag carries.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof SymbolQuoteView && ((SymbolQuoteView) list.getChildAt(i)).getTag().endsWith(":" + symbol))
                return list.getChildAt(i);
        return null;
    }

    private View position(String symbol) {
        return row(ViewIds.portfolioList, symbol);
    }

    /** Opens a row's menu with a tap on its right edge, as a user does, and taps the action. */
    private void action(View row, int code) {
        float x = row.getWidth() - 1;
        // A down and an up at the same point make one tap.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        row.findViewWithTag(String.valueOf(code)).performClick();
        // Advances the main looper's clock so work the click posted with a delay runs before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The screen SymbolView started, built from the Intent it sent. */
    private <T extends Activity> T opened(Class<T> type) throws Exception {
        Activity screen = Screens.opened(main);
        // Fails when the action started a different screen than the test expects.
        assertEquals(type, screen.getClass());
        return type.cast(screen);
    }

    /** Hands the result of a screen that finished itself to SymbolView, as the system does. */
    private void returnResult(Activity screen) {
        // A screen that is not finishing has no final result yet.
        assertTrue(screen.isFinishing());
        // The screen's own Intent is passed back so SymbolView can match the result to the request
        // that started it; idle then runs whatever handling the result posted.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Taps a button and checks the screen refused the input with the message, staying open. */
    private static void refused(Activity screen, int button, int message) {
        // Cleared first so a toast from an earlier step is not taken for this refusal.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    private void transaction(boolean buy, String quantity, String price, String fee) throws Exception {
        // Also checks that the preceding action opened AddTransaction.
        AddTransaction add = opened(AddTransaction.class);
        ((RadioButton) add.findViewById(buy ? R.id.buyRadioButton : R.id.sellRadioButton)).setChecked(true);
        type(add, ViewIds.quantityInput, quantity);
        type(add, ViewIds.priceInput, price);
        type(add, ViewIds.feeInput, fee);
        add.findViewById(ViewIds.okButton).performClick();
        returnResult(add);
    }

    /** "Add to portfolio" on a watch-list row: SymbolView switches to the portfolio tab and opens AddTransaction. */
    private void buyFromWatchList(String symbol, String quantity, String price, String fee) throws Exception {
        action(row(ViewIds.quickWatchList, symbol), 7);
        transaction(true, quantity, price, fee);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // Strips thousands separators and the percent sign, so "1,234.50%" reads as 1234.5; empty or
    // other text throws.
    private static double number(View v, int id) {
        return Double.parseDouble(text(v, id).replace(",", "").replace("%", ""));
    }

    /** Refreshes from the menu and waits until the position shows its last price. */
    private double lastPrice(String symbol) throws Exception {
        shadowOf(main).clickMenuItem(ViewIds.menuRefresh);
        // The quote arrives after the refresh, so this waits for both the row and a non-empty last
        // price.
        assertTrue(AppRun.waitFor(() -> position(symbol) != null && !text(position(symbol), ViewIds.lastPriceValue).isEmpty(), 8000));
        return number(position(symbol), ViewIds.lastPriceValue);
    }

    private double total(int id) {
        // The totals sit outside the list, so the whole window is searched.
        return number(main.getWindow().getDecorView(), id);
    }

    @Test
    public void buyAndSellRefuseEachInvalidFieldThenShowGainAndTotals() throws Exception {
        launch();
        // This watch-list action opens AddTransaction, as opened checks.
        action(row(ViewIds.quickWatchList, "GOOG"), 7);
        AddTransaction add = opened(AddTransaction.class);
        assertEquals("GOOG", text(add.getWindow().getDecorView(), ViewIds.symbolText));
        type(add, ViewIds.quantityInput, "0");
        type(add, ViewIds.priceInput, "60");
        // Each refusal changes one field while the others hold valid values, so the message
        // matches the field just changed.
        refused(add, ViewIds.okButton, StringIds.invalidQuantity);
        type(add, ViewIds.quantityInput, "10");
        type(add, ViewIds.priceInput, "0");
        refused(add, ViewIds.okButton, StringIds.invalidPrice);
        type(add, ViewIds.priceInput, "60");
        type(add, ViewIds.feeInput, "-1");
        refused(add, ViewIds.okButton, StringIds.invalidFee);
        type(add, ViewIds.feeInput, "5");
        // The screen refuses an allocation of 100 and accepts 0.
        type(add, ViewIds.allocationInput, "100");
        refused(add, ViewIds.okButton, StringIds.invalidAllocation);
        type(add, ViewIds.allocationInput, "0");
        add.findViewById(ViewIds.okButton).performClick();
        returnResult(add);

        double last = lastPrice("GOOG");
        View row = position("GOOG");
        // The price column shows 60, the average cost without the fee, while the gain below uses a
        // cost basis of 10 × 60 + 5 = 605.
        assertEquals("60", text(row, ViewIds.priceValue));
        assertEquals(10, number(row, ViewIds.quantityValue), 0);
        double gain = 10 * last - 605;
        assertEquals(gain, number(row, ViewIds.gainValue), 0.01);
        // The change percent is the gain over that 605 basis.
        assertEquals(gain * 100 / 605, number(row, ViewIds.changeValue), 0.01);
        // With one position, the tab totals equal its row.
        assertEquals(10 * last, total(ViewIds.portfolioAmount), 0.01);
        assertEquals(gain, total(ViewIds.profitLoss), 0.01);

        // This action on the position row opens AddTransaction, which transaction fills as a sale.
        action(position("GOOG"), 0);
        transaction(false, "4", "80", "2");
        row = position("GOOG");
        assertEquals(6, number(row, ViewIds.quantityValue), 0);
        assertEquals("60", text(row, ViewIds.priceValue));
        // Selling 4 at 80 with a fee of 2 realises 318; the basis stays 605 and the average cost
        // 60, as PositionTest also shows for a sale.
        gain = 6 * last - 605 + 320 - 2;
        assertEquals(gain, number(row, ViewIds.gainValue), 0.01);
        assertEquals(6 * last, total(ViewIds.portfolioAmount), 0.01);
        assertEquals(gain * 100 / 605, total(ViewIds.profitLossPercent), 0.01);
    }

    @Test
    public void dividendAndSplitRefuseInvalidInputThenApply() throws Exception {
        launch();
        buyFromWatchList("GOOG", "10", "60", "0");
        double last = lastPrice("GOOG");

        // Opens AddDividend, which opened checks.
        action(position("GOOG"), 2);
        AddDividend dividend = opened(AddDividend.class);
        assertEquals("10", text(dividend.getWindow().getDecorView(), ViewIds.K3));
        type(dividend, ViewIds.k3, "0");
        // Each refusal follows a change to one input, so the toast reflects that change.
        refused(dividend, ViewIds.f, StringIds.J0);
        type(dividend, ViewIds.K3, "0");
        type(dividend, ViewIds.k3, "0.5");
        refused(dividend, ViewIds.f, StringIds.L0);
        type(dividend, ViewIds.K3, "10");
        dividend.findViewById(ViewIds.f).performClick();
        returnResult(dividend);
        // The expected gain is 10 × last − 600 plus 5, the product of the 10 and the 0.5 the two
        // inputs hold when the screen accepts.
        assertEquals(10 * last - 600 + 5, number(position("GOOG"), ViewIds.gainValue), 0.01);

        action(position("GOOG"), 3);
        SetSplit split = opened(SetSplit.class);
        type(split, ViewIds.split_value, "0");
        // A split of 0 is refused and the screen stays open.
        refused(split, ViewIds.set_split, StringIds.invalid_split);
        type(split, ViewIds.split_value, "2");
        split.findViewById(ViewIds.set_split).performClick();
        // SetSplit asks for confirmation, and returnResult below needs it finished, so the
        // positive button is pressed first.
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        returnResult(split);
        View row = position("GOOG");
        // A split of 2 turns 10 shares at 60 into 20 at 30.
        assertEquals("30", text(row, ViewIds.priceValue));
        assertEquals(20, number(row, ViewIds.quantityValue), 0);
    }

    @Test
    public void transactionListDeletesCheckedRows() throws Exception {
        launch();
        buyFromWatchList("GOOG", "10", "60", "0");
        action(position("GOOG"), 0);
        transaction(false, "4", "80", "0");

        action(position("GOOG"), 1);
        TransactionList list = opened(TransactionList.class);
        ListView rows = list.findViewById(ViewIds.transaction_list);
        // One row per transaction, the buy and then the sale.
        assertEquals(2, rows.getChildCount());
        assertEquals("Sell", text(rows.getChildAt(1), ViewIds.transactionTypeValue));
        // The quantity is printed as a double, hence 4.0.
        assertEquals("4.0 x 80", text(rows.getChildAt(1), ViewIds.transactionAmountValue));
        ((CheckBox) rows.getChildAt(1).findViewById(ViewIds.selectCheckBox)).setChecked(true);
        // Deletes the checked sale; Back then finishes the list so its result can be handed to
        // SymbolView.
        list.findViewById(ViewIds.delete_checked).performClick();
        list.onBackPressed();
        returnResult(list);
        // Without the sale, the position holds its 10 again.
        assertEquals(10, number(position("GOOG"), ViewIds.quantityValue), 0);

        action(position("GOOG"), 1);
        list = opened(TransactionList.class);
        rows = list.findViewById(ViewIds.transaction_list);
        ((CheckBox) rows.getChildAt(0).findViewById(ViewIds.selectCheckBox)).setChecked(true);
        list.findViewById(ViewIds.delete_checked).performClick();
        list.onBackPressed();
        returnResult(list);
        // Deleting its last transaction removes the position from the tab and from the stored
        // first portfolio.
        assertNull(position("GOOG"));
        assertEquals(0, UserDataStore.getPortfolioSymbols(0).size());
    }

    @Test
    public void addFromPortfolioTabThenMoveChartRemoveAndSwitchPortfolio() throws Exception {
        launch();
        main.findViewById(ViewIds.portfolioTab).performClick();
        // A second portfolio named Second is added through the list manager, for the switch at the
        // end.
        ManageDropdownItems names = ManageListsTest.manageNames(main);
        ManageListsTest.add(names, "Second");
        Screens.back(names, main);
        Spinner portfolios = main.findViewById(ViewIds.listSpinner);
        portfolios.setSelection(0);
        // Idling lets the selection the spinner posts reach its listener before symbols are added.
        shadowOf(Looper.getMainLooper()).idle();
        for (String symbol : new String[] {"IBM", "MSFT"}) {
            shadowOf(main).clickMenuItem(ViewIds.menuAdd);
            AddSymbol search = opened(AddSymbol.class);
            type(search, R.id.searchQuery, symbol);
            search.findViewById(R.id.searchButton).performClick();
            ListView results = search.findViewById(R.id.searchResults);
            // Search results arrive asynchronously; the first one is then picked, and the screen
            // returns it.
            assertTrue(AppRun.waitFor(() -> results.getChildCount() > 0, 5000));
            results.performItemClick(results.getChildAt(0), 0, 0);
            returnResult(search);
            // Returning the picked symbol leads SymbolView to open AddTransaction, which this
            // fills as a buy of 5 at 50.
            transaction(true, "5", "50", "0");
        }
        assertEquals(List.of("IBM", "MSFT"), shown());

        // This action moves MSFT above IBM, both on screen and in the stored portfolio order; the
        // next action moves it back.
        action(position("MSFT"), 5);
        assertEquals(List.of("MSFT", "IBM"), shown());
        assertTrue(((Position) UserDataStore.getPortfolioSymbols(0).get(0)).getSymbol().endsWith(":MSFT"));
        action(position("MSFT"), 6);
        assertEquals(List.of("IBM", "MSFT"), shown());

        // The chart opens as a FinancialChart with the symbol in its extras;
        // getNextStartedActivity also takes the Intent off the queue.
        action(position("MSFT"), 4);
        android.content.Intent chart = shadowOf(main).getNextStartedActivity();
        assertEquals(FinancialChart.class.getName(), chart.getComponent().getClassName());
        assertTrue(chart.getStringExtra("symbol").endsWith(":MSFT"));

        // On a position row, the action with the same code as the watch list's add asks for
        // confirmation and then removes the position.
        action(position("IBM"), 7);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("MSFT"), shown());
        assertEquals(1, UserDataStore.getPortfolioSymbols(0).size());

        // Positions belong to one portfolio: Second shows none, and selecting the first again
        // restores MSFT.
        portfolios.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Second", portfolios.getSelectedItem());
        assertEquals(List.of(), shown());
        portfolios.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("MSFT"), shown());
    }

    @Test
    public void positionsAreKeptInTheWorkspaceAcrossARestart() throws Exception {
        launch();
        // A fee of 5 and, below, a dividend are recorded so that the reloaded gain depends on more
        // than the trades.
        buyFromWatchList("GOOG", "10", "60", "5");
        lastPrice("GOOG");
        action(position("GOOG"), 2);
        AddDividend dividend = opened(AddDividend.class);
        type(dividend, ViewIds.k3, "0.5");
        dividend.findViewById(ViewIds.f).performClick();
        returnResult(dividend);
        double before = number(position("GOOG"), ViewIds.gainValue);

        // Unlike Screens.reset, this leaves the preferences untouched, so they are all that
        // carries the portfolio into the next launch.
        main.finish();
        WorkspaceManager.getInstance().workspace = null;
        SymbolDataCache.getInstance().reset();
        launch(); // a new process: the workspace is read back from the preferences
        main.findViewById(ViewIds.portfolioTab).performClick();
        // The portfolio tab fills asynchronously after the quotes load again, so this waits for
        // the gain text.
        assertTrue(AppRun.waitFor(() -> position("GOOG") != null && !text(position("GOOG"), ViewIds.gainValue).isEmpty(), 8000));
        View row = position("GOOG");
        assertEquals("60", text(row, ViewIds.priceValue));
        assertEquals(10, number(row, ViewIds.quantityValue), 0);
        // Matching the gain read before the restart shows the fee and the dividend were read back
        // with the trades.
        assertEquals(before, number(row, ViewIds.gainValue), 0.01);
    }

    private List<String> shown() {
        ListView list = main.findViewById(ViewIds.portfolioList);
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).isShown()) out.add(text(list.getChildAt(i), ViewIds.y4));
        return out;
    }
}
