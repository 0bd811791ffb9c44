/*
 * Opens the chart screen from the watch list through ChartRun and drives it through menus,
 * buttons, gestures and the screens it starts. The tests check its heading, bars, stored
 * ChartSettingsItem settings, and private fields read with ReflectionHelpers. dialogItems and
 * choose work on the list of the AlertDialog shown last, and DrawingTest reuses choose, GOOG and
 * MSFT. The standIn rule supplies the market data for each test and closes the charts afterwards.
 */
package com.ralvevex.ChartProCommon.Chart;

import static com.ralvevex.ChartProCommon.Chart.ChartRun.bars;
import static com.ralvevex.ChartProCommon.Chart.ChartRun.mainView;
import static com.ralvevex.ChartProCommon.Chart.ChartRun.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.RealTabHost;
import com.ralvevex.ChartProCommon.R;
import com.ralvevex.ChartProCommon.SymbolView;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.WorkspaceManager;
import com.ralvevex.ChartPro.PurchaseScreen;
import com.ralvevex.ChartProCommon.Chart.Preferences.ChartPreferences;
import com.ralvevex.ChartProCommon.Service.SubscriptionHub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;

import app.chart.BarData;
import app.chart.Timeframe;

import chart.render.LineType;
import com.ralvevex.ChartProCommon.Service.PriceBar;

/** The chart screen as the watch list opens it, on bars from the market-data stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp", shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class FinancialChartTest {
    static final String GOOG = "Yahoo:NASDAQ:GOOG", MSFT = "Yahoo:NASDAQ:MSFT";
    @Rule
    public final ExternalResource standIn = ChartRun.standIn();

    // Returns the text of every adapter item of the last dialog, in order; that dialog must be an
    // android.app.AlertDialog, or the cast fails.
    static List<String> dialogItems() {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i).toString());
        return out;
    }

    /** Picks the entry of the single-choice dialog shown last that starts with the label. */
    static void choose(String label) {
        // Picks the first item whose text starts with the label, so "Weekly" matches "Weekly (W)".
        // The click passes no view and uses i as both position and id, and an AssertionError lists
        // the items when nothing matches.
        List<String> items = dialogItems();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).startsWith(label)) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no " + label + " in " + items);
    }

    static PriceBar lastBar(FinancialChart chart) {
        List bars = bars(chart);
        // The bar is taken at DataSeries.lastActualIndex rather than at the list's last position.
        return (PriceBar) bars.get(app.chart.DataSeries.lastActualIndex(bars));
    }

    static long days(List<?> bars, int i) {
        // Gives whole days between bar i and bar i + 1, using integer division by the milliseconds
        // in a day; weekly bars give 7, and bars less than a day apart give 0.
        return (((PriceBar) bars.get(i + 1)).time.getTime() - ((PriceBar) bars.get(i)).time.getTime()) / 86400000L;
    }

    @Test
    public void opensTheTappedSymbolWithDailyBarsAndAVolumePanel() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), GOOG).get();
        assertEquals("GOOG, D", mainView(chart).getHeadingText());
        assertTrue(bars(chart).size() > 100);
        // The default layout has two panels, the price chart and the volume panel below it.
        assertEquals(2, chart.getChartLayout().getViews().size());
        assertEquals("Volume", ((ChartView) chart.getChartLayout().getViews().get(1)).getHeadingText());
    }

    @Test
    @Config(qualifiers = "w731dp-h411dp-land")
    public void nextAndPreviousSymbolOpenTheNeighboursOfTheList() throws Exception {
        SymbolView main = ChartRun.main();
        FinancialChart chart = ChartRun.tap(main, GOOG).get();
        // The next-symbol button finishes the chart; back then hands its result to the watch list,
        // which starts the neighbouring chart that open checks for request 1024.
        chart.findViewById(R.id.nextSymbolButton).performClick();
        assertTrue(chart.isFinishing());
        ChartRun.back(chart, main);
        FinancialChart next = ChartRun.open(shadowOf(main).getNextStartedActivityForResult()).get();
        assertEquals("MSFT, D", mainView(next).getHeadingText());
        shadowOf(next).clickMenuItem(R.id.menuPrevSymbol);
        ChartRun.back(next, main);
        assertEquals("GOOG, D", mainView(ChartRun.open(shadowOf(main).getNextStartedActivityForResult()).get()).getHeadingText());
    }

    @Test
    public void chartTypePeriodAndCompressionChangeWhatIsDrawn() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), GOOG).get();
        shadowOf(chart).clickMenuItem(R.id.menuChartType);
        choose("Line");
        assertEquals(ChartType.Line, settings(chart).type);
        assertTrue(ReflectionHelpers.getField(chart, "chartStyle") instanceof LineType);

        int daily = bars(chart).size();
        shadowOf(chart).clickMenuItem(R.id.menuPeriod);
        // With daily bars, the period dialog offers neither the "1 day" nor the "5 days" periods.
        assertTrue(dialogItems().stream().noneMatch(i -> i.startsWith("1 day") || i.startsWith("5 days")));
        choose("1 month");
        // Waits until fewer than 30 daily bars are left, which is the size of one month.
        AppRun.waitFor(() -> bars(chart).size() < 30, 5000);
        assertEquals(TimeRange.Month, settings(chart).period);
        assertTrue(bars(chart).size() < daily);

        shadowOf(chart).clickMenuItem(R.id.menuCompression);
        choose("Weekly");
        AppRun.waitFor(() -> "GOOG, W".equals(mainView(chart).getHeadingText()), 5000);
        assertEquals(7, days(bars(chart), 0));
        shadowOf(chart).clickMenuItem(R.id.menuCompression);
        // A stock's compression dialog offers exactly these three entries.
        assertEquals(Arrays.asList("Daily (D)", "Weekly (W)", "Monthly (M)"), dialogItems());
    }

    /** The view's value-to-row mapping (axis, last-value marker, crosshair, drawings) puts the last bar's close on its drawn row. */
    static void assertAxisMatchesBars(FinancialChart chart) {
        ChartView view = mainView(chart);
        List<List<chart.render.ChartSeries>> columns = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "chartModel"), "columns");
        // Walks back from the last column entry to the last one that has an end item.
        int i = columns.get(0).size() - 1;
        while (columns.get(0).get(i).getEndItem() == null) i--;
        chart.render.ChartSeries bar = columns.get(0).get(i);
        float y = ReflectionHelpers.callInstanceMethod(view, "valueToY", ClassParameter.from(double.class, bar.getEndItem().close));
        // The start item's close is read as the pixel row where that bar's close was drawn, and
        // valueToY must agree with it to within one pixel.
        assertEquals(bar.getStartItem().close, y, 1.0);
    }

    @Test
    public void theValueAxisFollowsTheBarsForEveryChartType() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), GOOG).get();
        assertEquals(ChartType.Candlestick, settings(chart).type);
        assertAxisMatchesBars(chart);
        for (String type : new String[] {"OHLC", "Area", "Line"}) {
            shadowOf(chart).clickMenuItem(R.id.menuChartType);
            choose(type);
            // A condition that never holds makes this call only a pause of up to 500 ms, so the
            // redraw for the new type can run.
            AppRun.waitFor(() -> false, 500);
            // The test expects each menu label to match the chart type's enum name exactly.
            assertEquals(type, settings(chart).type.name());
            assertAxisMatchesBars(chart);
        }
    }

    @Test
    public void refreshReloadsAndTheLastBarFollowsNewTicks() throws Exception {
        SymbolView main = ChartRun.main();
        // The 200 ms refresh interval is set before the chart opens so the chart's refresh uses
        // it; the rule restores 30000 after the test.
        SubscriptionHub.setRefreshInterval(200);
        FinancialChart chart = ChartRun.tap(main, GOOG).get();
        // After the refresh the list's first element must be a different object, which shows the
        // bars were reloaded and not kept.
        Object first = bars(chart).get(0);
        shadowOf(chart).clickMenuItem(R.id.menuRefresh);
        assertTrue(AppRun.waitFor(() -> !bars(chart).isEmpty() && bars(chart).get(0) != first, 5000));

        PriceBar last = lastBar(chart);
        double close = last.close;
        // Doubles the close of the last bar in place; the wait then passes only once a new tick
        // puts the close back to the value the server sends.
        last.close = close * 2;
        assertTrue(AppRun.waitFor(() -> lastBar(chart).close == close, 5000));
    }

    @Test
    public void zoomButtonsPinchAndScrollBarMoveTheVisibleBars() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), GOOG).get();
        int shown = settings(chart).barCount;
        chart.findViewById(R.id.actionZoomIn).performClick();
        assertTrue(settings(chart).barCount < shown);
        chart.findViewById(R.id.actionZoomOut).performClick();
        // Two zoom-outs undo the one zoom-in and go one step further, so more bars are shown than
        // at the start.
        chart.findViewById(R.id.actionZoomOut).performClick();
        assertTrue(settings(chart).barCount > shown);

        ChartView view = mainView(chart);
        shown = settings(chart).barCount;
        // Spreading the fingers from a 100 px to a 500 px span zooms in, so fewer bars are shown.
        ChartRun.pinch(view, view.getWidth() / 2f, view.getHeight() / 2f, 100, 500);
        assertTrue(settings(chart).barCount < shown);

        // One click turns the crosshair off (the crosshair test reads false after a single click),
        // so the drag that follows pans the chart.
        chart.findViewById(R.id.crosshairToggle).performClick();
        ChartScrollBar bar = chart.getScrollBar();
        int before = bar.getScrollPos();
        ChartRun.drag(view, 100, 300, 200, 300, 300, 300);
        int panned = bar.getScrollPos();
        assertTrue(panned > before);
        float thumb = ((android.graphics.Rect) ReflectionHelpers.getField(bar, "thumbRect")).exactCenterX();
        // Dragging the thumb from its centre to the bar's right edge lowers the scroll position,
        // the opposite way to the rightward pan above.
        ChartRun.drag(bar, thumb, bar.getHeight() / 2f, bar.getWidth(), bar.getHeight() / 2f);
        assertTrue(bar.getScrollPos() < panned);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theScrollBarDrawsThePricesWhenShownAgainBeforeItsLayout() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), GOOG).get();
        ChartScrollBar bar = chart.getScrollBar();
        bar.setDisplayMode(ChartScrollBar.DisplayMode.Minimized);
        // The bar is shrunk to 5 px and fed data while minimized, and then shown again in Standard
        // mode before any new layout; its values must still contain positive prices.
        bar.layout(bar.getLeft(), bar.getTop(), bar.getRight(), bar.getTop() + 5);
        bar.setData((List<PriceBar>) bars(chart));
        bar.setDisplayMode(ChartScrollBar.DisplayMode.Standard);
        List<Double> values = ReflectionHelpers.getField(bar, "values");
        assertTrue(values.stream().anyMatch(v -> v > 0));
    }

    @Test
    public void crosshairShowsTheDataLegendOfTheTouchedBar() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), GOOG).get();
        for (int i = 0; i < 3; i++) chart.findViewById(R.id.actionZoomOut).performClick();
        ChartView view = mainView(chart);
        float[] sweep = new float[80];
        for (int i = 0; i < 40; i++) {
            // x runs from the right edge of the value axis (i = 0) down to 0 (i = 39), along the
            // middle row of the view.
            sweep[2 * i] = view.getYAxisRight() * (39 - i) / 39f;
            sweep[2 * i + 1] = view.getHeight() / 2f;
        }
        ChartRun.drag(view, sweep);
        assertTrue((int) ReflectionHelpers.getField(view, "highlightedBar") >= 0);
        assertNotNull(ReflectionHelpers.getField(view, "lastLabelRect"));
        // The legend must begin with the open, close, high and low of the bar, in that order.
        assertTrue(ChartRun.legend(view).matches("O [-0-9.]+; C [-0-9.]+; H [-0-9.]+; L [-0-9.]+; .*"));
        ((android.widget.ToggleButton) chart.findViewById(R.id.crosshairToggle)).performClick();
        assertEquals(false, settings(chart).showCrosshair);
        // Turning the crosshair off also clears the highlighted bar, back to -1.
        assertEquals(-1, (int) ReflectionHelpers.getField(view, "highlightedBar"));
    }

    @Test
    public void unpaidOnlyTheClassicThemeIsTakenAndOthersOpenThePurchaseScreen() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), GOOG).get();
        chart.findViewById(R.id.actionChartTheme).performClick();
        ChooseChartTheme themes = ChartRun.follow(chart, ChooseChartTheme.class);
        ListView list = themes.findViewById(ViewIds.listViewId);
        // populateItems creates the list's rows so that a row can be clicked.
        shadowOf(list).populateItems();
        // Row 2 is a theme the unpaid user cannot take, so tapping it starts the purchase screen
        // instead.
        shadowOf(list).performItemClick(2);
        assertEquals(PurchaseScreen.class.getName(), shadowOf(themes).getNextStartedActivity().getComponent().getClassName());
        themes.findViewById(ViewIds.backButtonId).performClick();
        ChartRun.back(themes, chart);
        assertEquals(0, ChartTheme.getCurrentTheme().getThemeId());
        // The theme is unchanged both in ChartTheme and in the stored workspace.
        assertEquals(0, WorkspaceManager.getInstance().getWorkspace().getInt("currentChartTheme"));
    }

    @Test
    public void chartPreferencesChangeTypeCompressionAndZoomOfTheChart() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), GOOG).get();
        chart.findViewById(R.id.actionChartPreferences).performClick();
        ChartPreferences prefs = ChartRun.follow(chart, ChartPreferences.class);
        // The value "0" selects ChartType.Line, as the assertion below shows.
        pick((ListPreference) prefs.findPreference("chartType"), "0");
        pick((ListPreference) prefs.findPreference("barCompression"), Integer.toString(Timeframe.Weekly.getCode()));
        ((CheckBoxPreference) prefs.findPreference("zoomToFit")).setChecked(true);
        // The back key finishes the preferences screen, and back then passes its result to the
        // chart.
        prefs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ChartRun.back(prefs, chart);
        assertTrue(AppRun.waitFor(() -> "GOOG, W".equals(mainView(chart).getHeadingText()), 5000));
        assertEquals(ChartType.Line, settings(chart).type);
        assertTrue(ReflectionHelpers.getField(chart, "chartStyle") instanceof LineType);
        assertTrue(settings(chart).zoomToFit);
        assertEquals(7, days(bars(chart), 0));
    }

    /** Picks a value in a list preference as its dialog does. */
    private static void pick(ListPreference p, String value) {
        // The change listener is asked first, and the value is set only if the listener accepts
        // it.
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) p.setValue(value);
    }

    @Test
    public void aDraggedPanelDividerIsKeptWhenTheChartIsReopened() throws Exception {
        SymbolView main = ChartRun.main();
        FinancialChart chart = ChartRun.tap(main, GOOG).get();
        DividedLayout layout = chart.getChartLayout();
        float before = layout.getChildPercentageHeights().get(0);
        // The divider is the layout's last child, and the drag moves it upward, from y = 5 to y =
        // -200 in the divider's own coordinates.
        View divider = layout.getChildAt(layout.getChildCount() - 1);
        ChartRun.drag(divider, 5, 5, 5, -100, 5, -200);
        AppRun.waitFor(() -> false, 100);
        float after = layout.getChildPercentageHeights().get(0);
        // The first panel's share of the height must drop by more than 0.05.
        assertTrue(after < before - 0.05f);
        ChartRun.closeAll();
        FinancialChart again = ChartRun.tap(main, GOOG).get();
        // The reopened chart restores the dragged share to within 0.01.
        assertEquals(after, again.getChartLayout().getChildPercentageHeights().get(0), 0.01f);
    }

    @Test
    public void anIntradayCoinChartTakesIntradayPeriodsAndLabelsEachNewDay() throws Exception {
        SymbolView main = ChartRun.main();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        ListView coins = main.findViewById(ViewIds.coinList);
        assertTrue(AppRun.waitFor(() -> coins.getChildCount() > 0, 5000));
        coins.performItemClick(coins.getChildAt(0), 0, 0);
        FinancialChart chart = ChartRun.open(shadowOf(main).getNextStartedActivityForResult()).get();
        shadowOf(chart).clickMenuItem(R.id.menuCompression);
        choose("1 hour");
        assertTrue(AppRun.waitFor(() -> "BTCUSD, 1h".equals(mainView(chart).getHeadingText()), 8000));
        assertTrue(settings(chart).period.isIntraday());
        shadowOf(chart).clickMenuItem(R.id.menuPeriod);
        // In intraday mode the period list begins with "1 day" and offers none of the long
        // periods.
        assertTrue(dialogItems().get(0).startsWith("1 day"));
        assertTrue(dialogItems().stream().noneMatch(i -> i.startsWith("1 week") || i.startsWith("5 years")));

        Object renderer = ReflectionHelpers.getField(mainView(chart), "chartModel");
        // These are the bars the view shows, the same list that formatLabel labels.
        List<BarData> shown = ReflectionHelpers.callInstanceMethod(renderer, "getLegendItems");
        // a pass starts, as the chart's own does, with its first label
        ReflectionHelpers.callInstanceMethod(mainView(chart), "formatLabel", ClassParameter.from(List.class, shown),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, true));
        for (int i = 1; i < shown.size(); i++) {
            String label = ReflectionHelpers.callInstanceMethod(mainView(chart), "formatLabel", ClassParameter.from(List.class, shown),
                    ClassParameter.from(int.class, i), ClassParameter.from(boolean.class, false));
            // Date.getDate gives the day of the month. A bar at 23:00 followed by one at 00:00 the
            // next day counts as a new day, and its label must hold a date with no ":", while the
            // labels of bars on the same day hold a time.
            boolean newDay = shown.get(i).getDate().getDate() != shown.get(i - 1).getDate().getDate();
            assertEquals(label, newDay, !label.contains(":"));
        }
    }
}
