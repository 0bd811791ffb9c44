/*
 * Drives the chart's indicator screens under Robolectric. A click on a chart or screen starts the
 * next activity, which the test follows, and each result returns to the screen before it through
 * ChartRun.back, so the steps must run in this order. One test picks a moving average by search,
 * has the editor refuse a zero period and keep 30, then finds the indicator in the chart's
 * settings, series and legend. The other moves an indicator past the unpaid panel limit, moves it
 * back, then deletes it.
 */
package com.ralvevex.ChartProCommon.Chart;

import static com.ralvevex.ChartProCommon.Chart.ChartRun.mainView;
import static com.ralvevex.ChartProCommon.Chart.ChartRun.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.PurchaseScreen;
import com.ralvevex.ChartPro.RealTabHost;
import com.ralvevex.ChartProCommon.Chart.Preferences.ChooseIndicatorActivity;
import com.ralvevex.ChartProCommon.Chart.Preferences.IndicatorConfigEditor;
import com.ralvevex.ChartProCommon.Chart.Preferences.IndicatorListActivity;
import com.ralvevex.ChartProCommon.Misc.TextPreference;
import com.ralvevex.ChartProCommon.R;
import com.ralvevex.ChartProCommon.ViewIds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/** Indicators of the chart through ChooseIndicatorActivity, IndicatorListActivity and IndicatorConfigEditor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp", shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class IndicatorScreensTest {
    // JUnit runs this rule's before and after steps around each test.
    @Rule
    public final ExternalResource standIn = ChartRun.standIn();

    // Clicks the chart's indicators action, then ChartRun.follow yields the
    // ChooseIndicatorActivity that the click starts.
    private static ChooseIndicatorActivity choose(FinancialChart chart) throws Exception {
        chart.findViewById(R.id.actionIndicators).performClick();
        return ChartRun.follow(chart, ChooseIndicatorActivity.class);
    }

    /** The rows of a panel section of ChooseIndicatorActivity. */
    private static LinearLayout rows(ChooseIndicatorActivity choose, int panel) {
        // A panel is the child at that index in panelsLayout, and its indicator rows sit in that
        // child's panelIndicatorsLayout.
        return ((ViewGroup) choose.findViewById(ViewIds.panelsLayout)).getChildAt(panel).findViewById(ViewIds.panelIndicatorsLayout);
    }

    // Idles the main looper first, so work posted by the last click runs before the started
    // activity is looked up.
    private static <T extends Activity> T follow(Activity caller, Class<T> cls) throws Exception {
        ShadowLooper.idleMainLooper();
        return ChartRun.follow(caller, cls);
    }

    // The click opens the dialog, so the edit field exists only after it; the positive button then
    // submits the text, which the preference may refuse.
    private static void type(TextPreference pref, String text) {
        pref.performClick();
        ChartRun.edit().setText(text);
        ChartRun.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void anIndicatorPickedBySearchAndEditedIsDrawnOnTheMainPanel() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), FinancialChartTest.GOOG).get();
        ChooseIndicatorActivity choose = choose(chart);
        ((ViewGroup) choose.findViewById(ViewIds.panelsLayout)).getChildAt(0).findViewById(ViewIds.addIndicatorButton).performClick();

        ShadowLooper.idleMainLooper();
        // Built from the intent the chooser started, so the list receives the chooser's extras.
        IndicatorListActivity list = Robolectric.buildActivity(IndicatorListActivity.class, shadowOf(choose).getNextStartedActivity())
                .setup().visible().get();
        SearchView search = (SearchView) shadowOf(list).getOptionsMenu().findItem(ViewIds.searchItem).getActionView();
        // Passing false filters without submitting; the idle below applies the filter, which
        // leaves a single group.
        search.setQuery("Simple Moving", false);
        ShadowLooper.idleMainLooper();
        ExpandableListView groups = list.findViewById(ViewIds.indicatorListView);
        assertEquals(1, groups.getExpandableListAdapter().getGroupCount());
        // Flat position 1 is the row right under the only group's header.
        groups.performItemClick(null, 1, 0);
        ChartRun.back(list, choose);

        IndicatorConfigEditor editor = follow(choose, IndicatorConfigEditor.class);
        TextPreference period = ChartRun.first(editor.findViewById(ViewIds.preferenceContainer), TextPreference.class);
        String before = period.getText();
        type(period, "0");
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        assertEquals(before, period.getText());
        type(period, "30");
        // ChartRun.back hands the editor's result to the chooser, whose panel 0 then holds one
        // row.
        editor.findViewById(ViewIds.backButtonId).performClick();
        ChartRun.back(editor, choose);
        assertEquals(1, rows(choose, 0).getChildCount());

        choose.findViewById(ViewIds.doneButton).performClick();
        ChartRun.back(choose, chart);
        assertTrue(settings(chart).indicatorsJSON, settings(chart).indicatorsJSON.contains("30"));
        assertEquals(1, chart.getSeriesForView(mainView(chart)).size());
        // Dragging to the centre of the main view fills the legend, which must name the SMA.
        ChartRun.drag(mainView(chart), mainView(chart).getWidth() / 2f, mainView(chart).getHeight() / 2f);
        assertTrue(ChartRun.legend(mainView(chart)).contains("; SMA "));
    }

    private static void press(ChooseIndicatorActivity choose, int panel, int button) {
        rows(choose, panel).getChildAt(0).findViewById(button).performClick();
    }

    @Test
    public void indicatorsMoveBetweenPanelsWithinTheUnpaidLimitAndAreRemoved() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), FinancialChartTest.GOOG).get();
        ChooseIndicatorActivity choose = choose(chart);
        assertEquals(1, rows(choose, 1).getChildCount());
        // Two moves down take panel 1's indicator to panel 3, past the unpaid limit, so Done below
        // only shows a toast and the chooser stays open.
        press(choose, 1, ViewIds.moveDownButton);
        press(choose, 2, ViewIds.moveDownButton);
        assertEquals(1, rows(choose, 3).getChildCount());
        choose.findViewById(ViewIds.doneButton).performClick();
        assertEquals(choose.getString(R.string.panelNotAvailable), ShadowToast.getTextOfLatestToast());
        assertTrue(!choose.isFinishing());

        ((ViewGroup) choose.findViewById(ViewIds.panelsLayout)).getChildAt(4).findViewById(ViewIds.addIndicatorButton).performClick();
        // Adding to panel 4 opens the purchase screen and adds no row.
        assertEquals(PurchaseScreen.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, rows(choose, 4).getChildCount());

        // Back in panel 2 the indicator is allowed, and the chart then has the main view plus one
        // view tagged _indicators.
        press(choose, 3, ViewIds.moveUpButton);
        choose.findViewById(ViewIds.doneButton).performClick();
        ChartRun.back(choose, chart);
        assertEquals(2, chart.getChartLayout().getViews().size());
        assertEquals("_indicators", chart.getChartLayout().getViews().get(1).getTag());

        choose = choose(chart);
        // Deleting panel 2's only indicator leaves just the main view.
        press(choose, 2, ViewIds.deleteIndicatorButton);
        choose.findViewById(ViewIds.doneButton).performClick();
        ChartRun.back(choose, chart);
        assertEquals(1, chart.getChartLayout().getViews().size());
    }
}
