/*
 * Launches the main screen the way a device does and drives its watch list with touches, menu
 * clicks and dialogs. It checks the shown symbol codes and the workspace JSON stored in
 * ChartProSettings. Each test first gets a fresh local server and an empty workspace, and start()
 * then waits until every row has a quote. The helpers go through the real row menu and sort
 * dialog. The restart test depends on an order: destroy the screen, load the stored workspace into
 * the singleton, then launch again.
 */
package com.ralvevex.ChartPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralvevex.ChartProCommon.AddSymbol;
import com.ralvevex.ChartProCommon.Chart.Alerts.AlertBundle;
import com.ralvevex.ChartProCommon.Chart.Alerts.AlertEditor;
import com.ralvevex.ChartProCommon.Chart.Alerts.AlertManager;
import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.R;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.SymbolListAdapter;
import com.ralvevex.ChartProCommon.SymbolQuoteView;
import com.ralvevex.ChartProCommon.SymbolView;
import com.ralvevex.ChartProCommon.UserDataStore;
import com.ralvevex.ChartProCommon.WorkspaceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MarketDataServer;

/** The main screen as the app starts it: the default watch list with stand-in quotes, and its jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp", shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SymbolViewTest {
    // These are full codes as the list adapter reports them; the six make up the default list in
    // its start order.
    private static final String GOOG = "Yahoo:NASDAQ:GOOG", MSFT = "Yahoo:NASDAQ:MSFT", IBM = "Yahoo:NYSE:IBM",
            ADS = "Yahoo:ETR:ADS.DE", BARC = "Yahoo:LON:BARC.L", EURUSD = "Yahoo:CURRENCY:EURUSD=X";
    private MarketDataServer server;
    // Kept so the restart test can take the first screen down.
    private ActivityController<SymbolView> controller;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, which tearDown stops.
        server = AppRun.startServer();
        // The workspace singleton outlives a test in Robolectric; a started process has none in memory.
        WorkspaceManager.getInstance().saveWorkspace(new JSONObject());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SymbolView launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the launch intent from the manifest, so the screen starts as it would from the
        // launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(SymbolView.class, launcher).setup();
        return controller.get();
    }

    private SymbolView start() throws Exception {
        SymbolView activity = launch();
        // Fails the test if the quotes of the default list are not all in within 8 seconds.
        assertTrue(AppRun.waitFor(() -> quoted(activity), 8000));
        return activity;
    }

    private static ListView list(SymbolView activity) {
        return activity.findViewById(R.id.quickWatchList);
    }

    private static List<String> codes(SymbolView activity) {
        return Arrays.asList(((SymbolListAdapter) list(activity).getAdapter()).getSymbolCodes());
    }

    /** Every row shown has its quote. */
    private static boolean quoted(SymbolView activity) {
        ListView lv = list(activity);
        for (int i = 0; i < lv.getChildCount(); i++)
            if (((SymbolQuoteView) lv.getChildAt(i)).getQuoteInfo() == null) return false;
        return lv.getChildCount() == lv.getCount() && lv.getCount() > 0;
    }

    private static List<String> storedList(int index) throws Exception {
        // The workspace JSON holds one entry per watch list under quickWatch, and each entry's
        // data holds that list's codes in order.
        String json = RuntimeEnvironment.getApplication().getSharedPreferences("ChartProSettings", 0).getString("workspace", null);
        JSONArray data = new JSONObject(json).getJSONArray("quickWatch").getJSONObject(index).getJSONArray("data");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) out.add(data.getString(i));
        return out;
    }

    /** Taps the strip at the right edge of a row to open its menu, then the entry of the given action. */
    private static void rowAction(SymbolView activity, String code, int action) {
        ListView lv = list(activity);
        // Stays null if no shown row has the code, and the lines after it then throw.
        SymbolQuoteView row = null;
        for (int i = 0; i < lv.getChildCount(); i++)
            if (((SymbolQuoteView) lv.getChildAt(i)).getSymbolCode().equals(code)) row = (SymbolQuoteView) lv.getChildAt(i);
        long t = SystemClock.uptimeMillis();
        // Five pixels in from the right edge lands on the strip, and a y of 10 stays inside the
        // row.
        float x = row.getWidth() - 5, y = 10;
        // A down and, 50 ms later, an up make one tap.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The menu panel must be open before its entries are clicked. Entries are found by their
        // tag, which is the action number as text.
        assertEquals(View.VISIBLE, row.findViewById(R.id.M0).getVisibility());
        ((ViewGroup) row.findViewById(R.id.r2)).findViewWithTag(Integer.toString(action)).performClick();
        // Runs pending main-looper work so the list shows the change before the caller reads it.
        ShadowLooper.idleMainLooper();
    }

    // Presses the positive button of the newest androidx dialog, such as the remove or exit
    // question.
    private static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the list header and picks a sort option: 0 none, 1 ascending, 2 descending. */
    private static void sort(SymbolView activity, int option) {
        activity.findViewById(R.id.quickWatchHeader).performClick();
        // The sort dialog is a platform AlertDialog with a choice list. Picking an item only
        // selects it; the positive button applies it.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(option);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int sortIcon(SymbolView activity) {
        // The icon is visible while a sort is on and gone when none is.
        return activity.findViewById(R.id.quickWatchHeader).findViewById(R.id.sortIcon).getVisibility();
    }

    @Test
    public void startsToDefaultWatchListWithQuotesAndOpensEachTab() throws Exception {
        // The manifest's application class is the one Robolectric created.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ChartProApp);
        SymbolView activity = start();
        assertEquals(Arrays.asList(GOOG, MSFT, IBM, ADS, BARC, EURUSD), codes(activity));
        List<String> texts = AppRun.texts(activity);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("My watch list", "GOOG", "Alphabet Inc")));

        // Each tab click is followed by an idle so its content is built before the texts are read.
        // The coin tab loads its list from the server, hence the wait.
        activity.findViewById(R.id.portfolioTab).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppRun.texts(activity).contains("My portfolio"));
        activity.findViewById(R.id.alertsTab).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noAlertsLabel).getVisibility());
        activity.findViewById(R.id.coinTab).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(activity).contains("BTCUSD"), 8000));
    }

    @Test
    public void addsSymbolThroughAddSymbol() throws Exception {
        SymbolView activity = start();
        shadowOf(activity).clickMenuItem(R.id.menuAdd);
        // AddSymbol is started for a result, so its intent comes from the for-result queue.
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        AddSymbol add = Robolectric.buildActivity(AddSymbol.class, search).setup().get();
        EditText query = add.findViewById(R.id.searchQuery);
        ListView results = add.findViewById(R.id.searchResults);

        query.setText("no such company");
        add.findViewById(R.id.searchButton).performClick();
        // A query the server knows nothing about shows the no-results label and an empty list.
        assertTrue(AppRun.waitFor(() -> add.findViewById(R.id.noResultsLabel).getVisibility() == View.VISIBLE, 5000));
        assertEquals(0, results.getCount());

        query.setText("Apple");
        add.findViewById(R.id.searchButton).performClick();
        assertTrue(AppRun.waitFor(() -> results.getCount() > 0, 5000));
        assertEquals(View.GONE, add.findViewById(R.id.noResultsLabel).getVisibility());
        // Picking a result sets the result and closes AddSymbol.
        shadowOf(results).performItemClick(0);
        assertTrue(add.isFinishing());
        // The result is handed to the main screen by hand, because separately built activities do
        // not pass it on their own.
        shadowOf(activity).receiveResult(search, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        String aapl = "Yahoo:NASDAQ:AAPL";
        // The new code is added after the default six.
        assertEquals(Arrays.asList(GOOG, MSFT, IBM, ADS, BARC, EURUSD, aapl), codes(activity));
        assertTrue(AppRun.waitFor(() -> quoted(activity), 8000));
        assertTrue(AppRun.texts(activity).contains("Apple Inc"));
        // The added symbol is written to the stored workspace straight away.
        assertEquals(codes(activity), storedList(0));

        // A symbol already in the list is not added twice.
        Intent again = new Intent().putExtra("ActivityResult", shadowOf(add).getResultIntent().getParcelableArrayExtra("ActivityResult"));
        // A new request is started so that receiveResult has a started request to match.
        shadowOf(activity).clickMenuItem(R.id.menuAdd);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, AddSymbol.RESULT_OK, again);
        // There are still seven codes: the duplicate is refused with a toast.
        assertEquals(7, codes(activity).size());
        assertEquals("The symbol is already in the list", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removesSymbolFromRowMenu() throws Exception {
        SymbolView activity = start();
        // Action 6 asks for removal, and confirm() answers the question. MSFT then disappears from
        // both the screen and the stored list.
        rowAction(activity, MSFT, 6);
        confirm();
        assertEquals(Arrays.asList(GOOG, IBM, ADS, BARC, EURUSD), codes(activity));
        assertEquals(codes(activity), storedList(0));
    }

    @Test
    public void sortsAndMovesRows() throws Exception {
        SymbolView activity = start();
        // Action 2 moves a row up one, so GOOG, MSFT, IBM becomes GOOG, IBM, MSFT.
        rowAction(activity, IBM, 2);
        assertEquals(Arrays.asList(GOOG, IBM, MSFT, ADS, BARC, EURUSD), codes(activity));
        // Action 4 moves a row down one, so GOOG swaps with IBM below it.
        rowAction(activity, GOOG, 4);
        assertEquals(Arrays.asList(IBM, GOOG, MSFT, ADS, BARC, EURUSD), codes(activity));
        // Action 3 moves a row to the top.
        rowAction(activity, EURUSD, 3);
        assertEquals(Arrays.asList(EURUSD, IBM, GOOG, MSFT, ADS, BARC), codes(activity));
        // Action 5 moves a row to the bottom.
        rowAction(activity, IBM, 5);
        assertEquals(Arrays.asList(EURUSD, GOOG, MSFT, ADS, BARC, IBM), codes(activity));
        // Every move is saved as it happens.
        assertEquals(codes(activity), storedList(0));

        // Sorting goes by the shown names; none keeps the order it finds.
        sort(activity, 1);
        assertEquals(Arrays.asList(ADS, BARC, EURUSD, GOOG, IBM, MSFT), codes(activity));
        assertEquals(View.VISIBLE, sortIcon(activity));
        sort(activity, 2);
        assertEquals(Arrays.asList(MSFT, IBM, GOOG, EURUSD, BARC, ADS), codes(activity));
        // Option 0 turns the sort off but keeps the descending order it finds, and hides the icon.
        sort(activity, 0);
        assertEquals(Arrays.asList(MSFT, IBM, GOOG, EURUSD, BARC, ADS), codes(activity));
        assertEquals(View.GONE, sortIcon(activity));

        // A move in a sorted list turns the sort off, so the moved row stays where it was put.
        sort(activity, 1);
        // From the ascending order ADS, BARC, EURUSD, GOOG, IBM, MSFT, the move puts MSFT on top.
        rowAction(activity, MSFT, 3);
        assertEquals(Arrays.asList(MSFT, ADS, BARC, EURUSD, GOOG, IBM), codes(activity));
        assertEquals(View.GONE, sortIcon(activity));
    }

    @Test
    public void keepsWorkspaceAcrossRestart() throws Exception {
        UserDataStore.getQuickWatchNames(); // makes the default list first
        // A second watch list gives the spinner something to switch to.
        UserDataStore.addQuickWatch("Second");
        SymbolView activity = start();
        // The descending order on the first list must survive the restart.
        sort(activity, 2);
        Spinner lists = activity.findViewById(R.id.listSpinner);
        assertEquals(3, lists.getCount());
        lists.setSelection(1);
        ShadowLooper.idleMainLooper();
        // The new list is empty.
        assertEquals(0, list(activity).getCount());
        assertTrue(AppRun.texts(activity).contains("Second"));

        // Takes the first screen through to its end so its state is stored before the reload.
        controller.pause().stop().destroy();
        // A new process reads the workspace back from SharedPreferences.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("ChartProSettings", 0).getString("workspace", null);
        // Loads what was stored into the singleton, as a new process would on reading it.
        WorkspaceManager.getInstance().saveWorkspace(new JSONObject(stored));
        SymbolView again = launch();
        Spinner listsAgain = again.findViewById(R.id.listSpinner);
        // The chosen list survives the restart.
        assertEquals(1, listsAgain.getSelectedItemPosition());
        listsAgain.setSelection(0);
        assertTrue(AppRun.waitFor(() -> quoted(again), 8000));
        // The first list comes back in its descending order with the sort still on.
        assertEquals(Arrays.asList(MSFT, IBM, GOOG, EURUSD, BARC, ADS), codes(again));
        assertEquals(View.VISIBLE, sortIcon(again));
    }

    @Test
    public void opensAlertOfAlertsTabForItsSymbol() throws Exception {
        // An active alert with no conditions, in the JSON form that createAlert reads.
        JSONObject alert = new JSONObject().put("class", "com.ralvevex.ChartProCommon.Chart.Alerts.Alert").put("name", "A1")
                .put("message", "m").put("conditions", new JSONArray()).put("active", true);
        // Saved before the screen starts, so the alerts tab lists it.
        AlertManager.saveBundle(GOOG, new AlertBundle(AlertManager.getService(), GOOG, SymbolDataCache.getInstance().get(GOOG),
                Arrays.asList(AlertManager.createAlert(alert, new ChartSettingsItem(GOOG)))));
        SymbolView activity = start();
        activity.findViewById(R.id.alertsTab).performClick();
        ShadowLooper.idleMainLooper();
        ListView alerts = activity.findViewById(R.id.alertList);
        // Tapping the alert opens the editor for a result, with the alert's symbol code.
        shadowOf(alerts).performItemClick(0);
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AlertEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals(GOOG, editor.getStringExtra("symbol"));
    }

    @Test
    public void exitsFromMenuAfterConfirm() throws Exception {
        SymbolView activity = start();
        shadowOf(activity).clickMenuItem(R.id.menuExit);
        // The exit item only asks; the screen keeps running until the question is confirmed.
        assertFalse(activity.isFinishing());
        confirm();
        assertTrue(activity.isFinishing());
        // Exit goes through a new start of the main screen that carries force_exit.
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertEquals(SymbolView.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("force_exit", false));
    }
}
