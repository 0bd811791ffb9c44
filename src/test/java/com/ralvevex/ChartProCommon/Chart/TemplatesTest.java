/*
 * Drives chart templates through the real chart and list screens under Robolectric, at a
 * phone-sized configuration, and checks the outcome in ChartTemplateStore and the chart's
 * settings. The private helpers save a template from the chart's action button, open
 * ManageTemplateList with its rows built, and long-press a row to pick an action from its menu.
 * Each test chains these helpers, so every step depends on the store state that the earlier saves
 * in the same test left behind. The tests assume the store starts each test empty, as reading
 * index 0 after a single save shows.
 */
package com.ralvevex.ChartProCommon.Chart;

import static com.ralvevex.ChartProCommon.Chart.ChartRun.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.RealTabHost;
import com.ralvevex.ChartProCommon.Chart.Templates.ManageTemplateList;
import com.ralvevex.ChartProCommon.R;
import com.ralvevex.ChartProCommon.SymbolView;
import com.ralvevex.ChartProCommon.ViewIds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import chart.ChartTemplateStore;
import chart.render.LineType;

/** Chart templates: saved from the chart, managed in ManageTemplateList and applied to another chart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp", shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class TemplatesTest {
    // The rule comes from ChartRun.standIn() and wraps each test in its before and after steps.
    @Rule
    public final ExternalResource standIn = ChartRun.standIn();

    // Each call adds one template by confirming the save dialog with its positive button, unless
    // the store already holds fifty, as noMoreThanFiftyTemplatesAreKept checks.
    private static void saveTemplate(FinancialChart chart) {
        chart.findViewById(R.id.actionSaveTemplate).performClick();
        ChartRun.press(DialogInterface.BUTTON_POSITIVE);
    }

    // populateItems makes the ListView build its child rows. longPress needs this, because
    // getChildAt returns null for a row that was never laid out.
    private static ManageTemplateList manage(FinancialChart chart) throws Exception {
        chart.findViewById(R.id.actionManageTemplates).performClick();
        ManageTemplateList list = ChartRun.follow(chart, ManageTemplateList.class);
        shadowOf((ListView) list.findViewById(ViewIds.listViewId)).populateItems();
        return list;
    }

    private static void longPress(ManageTemplateList list, int row, String action) {
        ListView lv = list.findViewById(ViewIds.listViewId);
        // The listener is called directly, with position and id both equal to the row.
        // FinancialChartTest.choose then picks the named entry of the menu that the long press
        // shows.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(row), row, row);
        FinancialChartTest.choose(action);
    }

    // The template is saved from a GOOG chart switched to Line. A fresh MSFT chart starts as
    // Candlestick, and it must become a Line chart after its row is tapped and the list is left.
    @Test
    public void aSavedTemplateIsChosenInTheListAndAppliedToAnotherChart() throws Exception {
        SymbolView main = ChartRun.main();
        FinancialChart goog = ChartRun.tap(main, FinancialChartTest.GOOG).get();
        shadowOf(goog).clickMenuItem(R.id.menuChartType);
        FinancialChartTest.choose("Line");
        saveTemplate(goog);
        assertEquals(ChartType.Line, ChartTemplateStore.getTemplates().get(0).type);
        // Closes the GOOG chart before the second symbol's chart is opened from the main screen.
        ChartRun.closeAll();

        FinancialChart msft = ChartRun.tap(main, FinancialChartTest.MSFT).get();
        assertEquals(ChartType.Candlestick, settings(msft).type);
        ManageTemplateList list = manage(msft);
        // The test expects a new template to be named after the symbol of the chart it was saved
        // from.
        assertTrue(AppRun.texts(list).contains("GOOG"));
        shadowOf((ListView) list.findViewById(ViewIds.listViewId)).performItemClick(0);
        list.findViewById(ViewIds.backButtonId).performClick();
        // Delivers the list's result back to the MSFT chart; the type assertions below depend on
        // it.
        ChartRun.back(list, msft);
        assertEquals(ChartType.Line, settings(msft).type);
        // Reads the private chartStyle field by reflection, so the test checks that the renderer
        // changed as well as the stored type.
        assertTrue(ReflectionHelpers.getField(msft, "chartStyle") instanceof LineType);
    }

    @Test
    public void theListRenamesSetsTheDefaultAndDeletesCheckedTemplates() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), FinancialChartTest.GOOG).get();
        saveTemplate(chart);
        saveTemplate(chart);
        ManageTemplateList list = manage(chart);
        longPress(list, 0, "Rename");
        ChartRun.edit().setText("Mine");
        ChartRun.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Mine", ChartTemplateStore.getTemplates().get(0).name);

        longPress(list, 1, "Set as default");
        assertEquals(1, ChartTemplateStore.getDefaultTemplateIndex());
        longPress(list, 1, "Apply to all charts");
        list.findViewById(ViewIds.backButtonId).performClick();
        ChartRun.back(list, chart);
        assertEquals(1, settings(chart).selectedTemplateIndex);

        // The list is opened again because the back step above finished it.
        list = manage(chart);
        // A plain tap here checks row 0 for deletion, and the delete menu item then acts on the
        // checked rows.
        shadowOf((ListView) list.findViewById(ViewIds.listViewId)).performItemClick(0);
        shadowOf(list).clickMenuItem(ViewIds.deleteMenuId);
        ChartRun.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ChartTemplateStore.getTemplates().size());
        assertEquals("GOOG", ChartTemplateStore.getTemplates().get(0).name);
        assertEquals(0, ChartTemplateStore.getDefaultTemplateIndex());
    }

    private static void setType(FinancialChart chart, String type) {
        shadowOf(chart).clickMenuItem(R.id.menuChartType);
        FinancialChartTest.choose(type);
    }

    @Test
    public void deletingATemplateAboveTheDefaultKeepsTheSameDefault() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), FinancialChartTest.GOOG).get();
        saveTemplate(chart);
        setType(chart, "Line");
        saveTemplate(chart);
        setType(chart, "Candlestick");
        saveTemplate(chart);
        ManageTemplateList list = manage(chart);
        longPress(list, 1, "Set as default");
        shadowOf((ListView) list.findViewById(ViewIds.listViewId)).performItemClick(0);
        shadowOf(list).clickMenuItem(ViewIds.deleteMenuId);
        ChartRun.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, ChartTemplateStore.getTemplates().size());
        assertEquals(ChartType.Line, ChartTemplateStore.getTemplates().get(ChartTemplateStore.getDefaultTemplateIndex()).type);
    }

    @Test
    public void deletingATemplateAboveTheChosenOneStillReturnsTheChosenOne() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), FinancialChartTest.GOOG).get();
        saveTemplate(chart);
        saveTemplate(chart);
        setType(chart, "Line");
        saveTemplate(chart);
        ManageTemplateList list = manage(chart);
        ListView lv = list.findViewById(ViewIds.listViewId);
        // Row 2 ends chosen and unchecked, row 0 checked.
        shadowOf(lv).performItemClick(2);
        shadowOf(lv).performItemClick(0);
        shadowOf(lv).performItemClick(2);
        shadowOf(list).clickMenuItem(ViewIds.deleteMenuId);
        ChartRun.press(DialogInterface.BUTTON_POSITIVE);
        list.findViewById(ViewIds.backButtonId).performClick();
        // If the extra is missing, the default of -1 makes get throw, so the test fails rather
        // than passing by accident.
        int chosen = shadowOf(list).getResultIntent().getIntExtra("selectedTemplateIndex", -1);
        assertEquals(ChartType.Line, ChartTemplateStore.getTemplates().get(chosen).type);
    }

    @Test
    public void noMoreThanFiftyTemplatesAreKept() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), FinancialChartTest.GOOG).get();
        for (int i = 0; i < 50; i++) saveTemplate(chart);
        assertEquals(50, ChartTemplateStore.getTemplates().size());
        saveTemplate(chart);
        assertEquals(50, ChartTemplateStore.getTemplates().size());
        assertEquals("You can keep at most 50 templates.", ShadowToast.getTextOfLatestToast());

        ManageTemplateList list = manage(chart);
        // Clears the chart's toast first, so the next assertion can only pass on a toast raised by
        // the list.
        ShadowToast.reset();
        shadowOf(list).clickMenuItem(ViewIds.addMenuId);
        ChartRun.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("You can keep at most 50 templates.", ShadowToast.getTextOfLatestToast());
        assertEquals(50, ChartTemplateStore.getTemplates().size());
    }
}
