/*
 * Drives the alert screens through Robolectric the way the app opens them. It covers the chart's
 * paid-only link to a symbol's alert list, adding an alert through the compression dialog and the
 * editor, the 250-alert cap, editing stored conditions and their saved JSON, and the editor's
 * error messages. It also covers copying another alert, the help pager, renaming and deleting from
 * the list, and the main screen's alerts tab. Helpers open screens from the intents the previous
 * screen started and press dialog buttons, and each test builds its stored alerts with
 * AlertTesting.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

import static com.ralvevex.ChartProCommon.Chart.Alerts.AlertTesting.GOOG;
import static com.ralvevex.ChartProCommon.Chart.Alerts.AlertTesting.MSFT;
import static com.ralvevex.ChartProCommon.Chart.Alerts.AlertTesting.alert;
import static com.ralvevex.ChartProCommon.Chart.Alerts.AlertTesting.close;
import static com.ralvevex.ChartProCommon.Chart.Alerts.AlertTesting.setPaid;
import static com.ralvevex.ChartProCommon.Chart.Alerts.AlertTesting.store;
import static com.ralvevex.ChartProCommon.Chart.Alerts.AlertTesting.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.PurchaseScreen;
import com.ralvevex.ChartPro.R;
import com.ralvevex.ChartPro.RealTabHost;
import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.Chart.FinancialChart;
import com.ralvevex.ChartProCommon.SymbolView;
import com.ralvevex.ChartProCommon.ViewIds;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.chart.Timeframe;
import standin.MarketDataServer;

/** The alert screens as the app opens them: list, editor, copy, help, rename and delete. */
@RunWith(RobolectricTestRunner.class)
public class AlertScreensTest {
    /**
     * Started and stopped around every test, like the alert store, which is cleared on both sides.
     */
    private MarketDataServer server;

    @Before
    public void startServer() throws Exception {
        // Unlike the background tests, setPaid is not called here, so each test chooses whether
        // the user has paid; the chart test relies on starting unpaid.
        server = AppRun.startServer();
        AlertTesting.startWorkManager();
        AlertTesting.clearAlerts();
    }

    @After
    public void stopServer() throws Exception {
        AlertTesting.clearAlerts();
        server.stop();
    }

    /** The alert list of a symbol, opened with the extras AlertsAction sends. */
    private static ManageAlertList openList(String symbol) {
        // The list is opened directly with the same extras AlertsAction sends, instead of through
        // the chart.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManageAlertList.class)
                .putExtra("symbol", symbol).putExtra("stockExchange", "NASDAQ");
        return Robolectric.buildActivity(ManageAlertList.class, intent).setup().get();
    }

    /**
     * Takes the next intent the screen started, so each call consumes one started intent. It
     * checks that the intent targets the expected class and builds that screen from it.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Presses a button of the dialog shown last; the dialog hands the press on through the main looper. */
    private static void press(int button) {
        // The dialog shown may be either a framework or an appcompat AlertDialog, and both expose
        // getButton. Idling the main looper runs the handlers the click posted.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(button) : ((androidx.appcompat.app.AlertDialog) d).getButton(button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The editor of a new alert, opened through the add menu and the OK of its dialog. */
    private static AlertEditor addNew(ManageAlertList list) {
        // The add menu shows a dialog (the compression chooser, in the test that opens it); OK on
        // it starts the editor.
        shadowOf(list).clickMenuItem(ViewIds.addMenuId);
        press(DialogInterface.BUTTON_POSITIVE);
        return follow(list, AlertEditor.class);
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Matches by the item's toString label. If no item matches, the spinner keeps its selection;
     * if several match, the last one wins.
     */
    private static void select(View row, int spinnerId, String label) {
        Spinner spinner = row.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (label.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
    }

    private static String selected(View row, int spinnerId) {
        return ((Spinner) row.findViewById(spinnerId)).getSelectedItem().toString();
    }

    @Test
    public void chartOpensTheAlertListOfItsSymbolOnlyWhenPaid() throws Exception {
        Intent chartIntent = new Intent(RuntimeEnvironment.getApplication(), FinancialChart.class)
                .putExtra("symbol", GOOG).putExtra("symbolListEnabled", true);
        FinancialChart chart = Robolectric.buildActivity(FinancialChart.class, chartIntent).setup().get();
        // Unpaid, the info button leads to PurchaseScreen instead of the alert list.
        chart.findViewById(R.id.actionSymbolInfo).performClick();
        assertEquals(PurchaseScreen.class.getName(), shadowOf(chart).getNextStartedActivity().getComponent().getClassName());

        // After paying, the same button opens the list, titled "Alerts - GOOG".
        setPaid();
        chart.findViewById(R.id.actionSymbolInfo).performClick();
        ManageAlertList list = follow(chart, ManageAlertList.class);
        assertTrue(AppRun.texts(list).contains("Alerts - GOOG"));
    }

    @Test
    public void addDialogOpensTheEditorWithTheChosenCompressionAndTheEditorSavesTheAlert() throws Exception {
        setPaid();
        ManageAlertList list = openList(GOOG);
        shadowOf(list).clickMenuItem(ViewIds.addMenuId);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        Spinner compression = dialog.findViewById(ViewIds.compressionSpinner);
        for (int i = 0; i < compression.getCount(); i++)
            if (compression.getItemAtPosition(i) == Timeframe.Weekly) compression.setSelection(i);
        // Idling lets the spinner's selection reach the dialog before OK reads it.
        shadowOf(Looper.getMainLooper()).idle();
        press(DialogInterface.BUTTON_POSITIVE);

        Intent editorIntent = shadowOf(list).getNextStartedActivity();
        // The chosen compression travels to the editor inside the parcelable settings extra.
        assertEquals(Timeframe.Weekly, ((ChartSettingsItem) editorIntent.getParcelableExtra("settings")).compression);
        AlertEditor editor = Robolectric.buildActivity(AlertEditor.class, editorIntent).setup().get();
        type(editor, ViewIds.etName, "Weekly high");
        type(editor, ViewIds.etMessage, "GOOG is high");
        ((CheckBox) editor.findViewById(ViewIds.chkRunOnce)).setChecked(true);
        // A new alert's editor already shows one condition row.
        View row = ((android.view.ViewGroup) editor.findViewById(ViewIds.layoutConditions)).getChildAt(0);
        select(row, ViewIds.spinnerOperator, ">=");
        type(editor, ViewIds.etOperand2Value, "150");
        // The back button saves the alert and finishes the editor.
        editor.findViewById(ViewIds.backButtonId).performClick();

        assertTrue(editor.isFinishing());
        Alert saved = stored(GOOG, 0);
        assertEquals("Weekly high", saved.getName());
        assertEquals("GOOG is high", saved.getMessage());
        assertTrue(saved.shouldRunOnlyOnce());
        assertEquals(Timeframe.Weekly, saved.getSettings().compression);
        AlertCondition condition = saved.getConditions().iterator().next();
        assertEquals(ComparisonOperator.GreaterEqual, condition.getOperator());
        assertEquals(150, condition.getOperand2(), 0);
        // The editor's result is handed back to the list by hand, so the list refreshes and shows
        // the new name.
        shadowOf(list).receiveResult(editorIntent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppRun.texts(list).contains("Weekly high"));
    }

    @Test
    public void addingStopsAtTwoHundredFiftyAlerts() throws Exception {
        setPaid();
        // Only 249 of the 250 alerts are stored first, so adding is still allowed and the dialog
        // opens.
        IAlert[] alerts = new IAlert[250];
        for (int i = 0; i < alerts.length; i++)
            alerts[i] = alert(FinancialChart.getSettings(GOOG), "a" + i, false, close(false, ComparisonOperator.Greater, 1));
        store(GOOG, Arrays.copyOf(alerts, 249));
        ManageAlertList list = openList(GOOG);
        shadowOf(list).clickMenuItem(ViewIds.addMenuId);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // With all 250 stored, the add menu shows a toast instead. The latest dialog is still the
        // one dismissed above, so it is not showing.
        store(GOOG, alerts);
        shadowOf(list).clickMenuItem(ViewIds.addMenuId);
        assertEquals("You can have at most 250 active alerts", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void editorEditsConditionsOfAStoredAlert() throws Exception {
        setPaid();
        // true makes the condition read the previous bar, shown in the editor as "Close (t-1)".
        AlertCondition first = close(true, ComparisonOperator.Less, 100);
        store(GOOG, alert(AlertTesting.withAccumulation(GOOG), "Dip", false, first));
        ManageAlertList list = openList(GOOG);
        ListView rows = list.findViewById(ViewIds.listViewId);
        // Clicking a stored alert's row opens it in the editor.
        shadowOf(rows).performItemClick(0);
        AlertEditor editor = follow(list, AlertEditor.class);

        android.view.ViewGroup conditions = editor.findViewById(ViewIds.layoutConditions);
        View row = conditions.getChildAt(0);
        // The first row's join label is "If", because no condition comes before it.
        assertEquals("If", ((TextView) row.findViewById(ViewIds.tvJoinCondition)).getText().toString());
        assertEquals("Close (t-1)", selected(row, ViewIds.spinnerOperand1Field));
        assertEquals("<", selected(row, ViewIds.spinnerOperator));
        assertEquals("100.0", ((TextView) row.findViewById(ViewIds.etOperand2Value)).getText().toString());

        // Adding a condition first asks for its join; item 1 of that choice list is "Or".
        editor.findViewById(ViewIds.btnAddCondition).performClick();
        AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
        join.getListView().setItemChecked(1, true);
        press(DialogInterface.BUTTON_POSITIVE);
        View second = conditions.getChildAt(1);
        assertEquals("Or", ((TextView) second.findViewById(ViewIds.tvJoinCondition)).getText().toString());
        select(second, ViewIds.spinnerOperand1Field, "High");
        select(second, ViewIds.spinnerOperator, ">");
        ((android.widget.RadioButton) second.findViewById(ViewIds.rbOperand2Curve)).setChecked(true);
        select(second, ViewIds.spinnerOperand2Curve, "A/D-A/D");
        select(second, ViewIds.spinnerOperand2Field, "Close (t-1)");
        ((TextView) second.findViewById(ViewIds.etBreakout)).setText("0.5");
        editor.findViewById(ViewIds.backButtonId).performClick();

        // References are stored as strings: the symbol marker, or the indicator and curve names,
        // followed by "#" codes. The first row's "Close (t-1)" and the second row's current "High"
        // give different codes.
        JSONArray saved = stored(GOOG, 0).toObject().getJSONArray("conditions");
        assertEquals("__symbol__#3#1", saved.getJSONObject(0).getString("op1Ref"));
        assertEquals(1, saved.getJSONObject(1).getInt("condOperator"));
        assertEquals("__symbol__#1#0", saved.getJSONObject(1).getString("op1Ref"));
        assertEquals(3, saved.getJSONObject(1).getInt("operator"));
        assertEquals("A/D#A/D#3#1", saved.getJSONObject(1).getString("op2Ref"));
        assertEquals(0.5, saved.getJSONObject(1).getDouble("breakoutBy"), 0);
    }

    @Test
    public void editorReportsEachMissingOrInvalidEntry() throws Exception {
        setPaid();
        ManageAlertList list = openList(GOOG);
        AlertEditor editor = addNew(list);
        // Each step breaks exactly one entry, so the message shown must name that entry.
        String[][] steps = {
                {"", "m", "1", "Enter a name for the alert"},
                {"n", "", "1", "Enter a message for the alert"},
                {"n", "m", "", "Enter a value for each condition"},
                {"n", "m", "abc", "A condition value is not a valid number"}};
        for (String[] step : steps) {
            type(editor, ViewIds.etName, step[0]);
            type(editor, ViewIds.etMessage, step[1]);
            type(editor, ViewIds.etOperand2Value, step[2]);
            editor.findViewById(ViewIds.backButtonId).performClick();
            assertEquals(step[3], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // No step was accepted: the editor stays open and GOOG has no alert bundle, so nothing was
        // saved.
        assertFalse(editor.isFinishing());
        assertNull(AlertManager.getAlertBundle(GOOG));
    }

    @Test
    public void editorReportsAnInvalidBreakout() throws Exception {
        setPaid();
        AlertEditor editor = addNew(openList(GOOG));
        type(editor, ViewIds.etName, "n");
        type(editor, ViewIds.etMessage, "m");
        type(editor, ViewIds.etOperand2Value, "1");
        // An invalid breakout gets the same message as an invalid condition value.
        type(editor, ViewIds.etBreakout, "abc");
        editor.findViewById(ViewIds.backButtonId).performClick();
        assertEquals("A condition value is not a valid number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void editorCopiesTheConditionsAndMessageOfAChosenAlert() throws Exception {
        setPaid();
        store(MSFT, alert(FinancialChart.getSettings(MSFT), "Template", false, close(true, ComparisonOperator.LessEqual, 42)));
        ManageAlertList list = openList(GOOG);
        AlertEditor editor = addNew(list);
        editor.findViewById(ViewIds.btnNotification).performClick();
        // Peeking leaves the intent queued for follow, and it is kept as the request intent when
        // the chooser's result is delivered.
        Intent chooseIntent = shadowOf(editor).peekNextStartedActivity();
        ChooseAlert choose = follow(editor, ChooseAlert.class);
        // Each chooser row shows the alert's name, its symbol and its state.
        assertTrue(AppRun.texts(choose).containsAll(Arrays.asList("Template", "MSFT", "Active")));
        shadowOf((ListView) choose.findViewById(ViewIds.alertList)).performItemClick(0);
        // The chooser's result code and intent are delivered to the editor by hand, as Android
        // would on return.
        shadowOf(editor).receiveResult(chooseIntent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());

        // The copied message is the one AlertTesting.alert gave "Template"; the condition below is
        // copied too, reading the previous close.
        assertEquals("Template message", ((TextView) editor.findViewById(ViewIds.etMessage)).getText().toString());
        View row = ((android.view.ViewGroup) editor.findViewById(ViewIds.layoutConditions)).getChildAt(0);
        assertEquals("Close (t-1)", selected(row, ViewIds.spinnerOperand1Field));
        assertEquals("<=", selected(row, ViewIds.spinnerOperator));
        assertEquals("42.0", ((TextView) row.findViewById(ViewIds.etOperand2Value)).getText().toString());
    }

    @Test
    public void helpPagesStepWithNextAndPrevious() throws Exception {
        setPaid();
        ManageAlertList list = openList(GOOG);
        AlertEditor editor = addNew(list);
        editor.findViewById(ViewIds.btnHelp).performClick();
        AlertHelp help = follow(editor, AlertHelp.class);
        // On the first page, Previous is hidden. After two Next presses the pager is on index 2,
        // where Next is hidden.
        View next = help.findViewById(ViewIds.nextButton), prev = help.findViewById(ViewIds.prevButton);
        assertEquals(View.GONE, prev.getVisibility());
        next.performClick();
        next.performClick();
        // Waits 100 ms so the pager can settle before its current item is read.
        AppRun.waitFor(() -> false, 100);
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) help.findViewById(ViewIds.helpPager)).getCurrentItem());
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, prev.getVisibility());
        shadowOf(help).clickMenuItem(ViewIds.closeMenuItem);
        assertTrue(help.isFinishing());
    }

    @Test
    public void listRenamesAndDeletesAlerts() throws Exception {
        setPaid();
        store(GOOG, alert(FinancialChart.getSettings(GOOG), "One", false, close(false, ComparisonOperator.Greater, 1)),
                alert(FinancialChart.getSettings(GOOG), "Two", false, close(false, ComparisonOperator.Greater, 2)));
        ManageAlertList list = openList(GOOG);
        ListView rows = list.findViewById(ViewIds.listViewId);
        // The long-click listener is called directly; item 0 of the menu it shows is the rename
        // action.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("First");
        press(DialogInterface.BUTTON_POSITIVE);
        // The rename is stored as soon as OK is pressed, in the same order as before.
        assertEquals(Arrays.asList("First", "Two"), AlertManager.getAlertNames(GOOG));
        shadowOf(Looper.getMainLooper()).idle();

        // Checking the second row marks "Two" for deletion; OK on the delete confirmation removes
        // it.
        rows.getChildAt(1).findViewById(ViewIds.itemCheckBoxId).performClick();
        shadowOf(list).clickMenuItem(ViewIds.deleteMenuId);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("First"), AlertManager.getAlertNames(GOOG));
    }

    /**
     * The real TabHost shadows let clicking the alerts tab actually switch tabs.
     */
    @Test
    @Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
    public void mainScreenAlertsTabOpensAnAlertAndDeletesTheCheckedOnes() throws Exception {
        setPaid();
        store(GOOG, alert(FinancialChart.getSettings(GOOG), "Dip", false, close(false, ComparisonOperator.Less, 1)),
                alert(FinancialChart.getSettings(GOOG), "Peak", false, close(false, ComparisonOperator.Greater, 1)));
        store(MSFT, alert(FinancialChart.getSettings(MSFT), "Drop", false, close(false, ComparisonOperator.Less, 1)));
        SymbolView main = Robolectric.buildActivity(SymbolView.class).setup().get();
        main.findViewById(ViewIds.alertsTab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = main.findViewById(ViewIds.alertList);
        // Rows from both symbols are listed: Dip and Peak of GOOG, then Drop of MSFT, which is why
        // row 1 opens "Peak".
        assertEquals(3, rows.getChildCount());

        shadowOf(rows).performItemClick(1);
        AlertEditor editor = follow(main, AlertEditor.class);
        assertEquals("Peak", ((TextView) editor.findViewById(ViewIds.etName)).getText().toString());

        // The first press brings up the rows' check boxes. The second press, with rows 0 and 2
        // checked (Dip and Drop), asks for confirmation.
        shadowOf(main).clickMenuItem(ViewIds.menuRemoveAlerts);
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(0).findViewById(ViewIds.alertCheckBox).performClick();
        rows.getChildAt(2).findViewById(ViewIds.alertCheckBox).performClick();
        shadowOf(main).clickMenuItem(ViewIds.menuRemoveAlerts);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Peak"), AlertManager.getAlertNames(GOOG));
        // Once MSFT's only alert is gone, MSFT has no alert bundle left.
        assertNull(AlertManager.getAlertBundle(MSFT));
        assertEquals(1, rows.getAdapter().getCount());
    }
}
