package com.ralvevex.ChartProCommon.Chart;

import static com.ralvevex.ChartProCommon.Chart.ChartRun.mainView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Spinner;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.RealTabHost;
import com.ralvevex.ChartProCommon.R;
import com.ralvevex.ChartProCommon.SymbolView;

import app.chart.BarData;
import app.chart.drawing.ChartDrawing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/** The drawing tools of the chart as the watch list opens it, and their keeping per timeframe. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp", shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class DrawingTest {
    @Rule
    public final ExternalResource standIn = ChartRun.standIn();

    /** Opens the drawing tools panel and picks a tool, as the user does. */
    private static void tool(FinancialChart chart, int id) {
        // The panel click comes before the tool click, and idling the main looper then runs the
        // queued work, so the tool is active before the next gesture reaches the view.
        chart.findViewById(R.id.drawingToolsPanel).performClick();
        chart.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Each element is one drawing, an object with at least the "id", "color", "size" and
    // "vertices" keys that these tests read.
    private static JSONArray drawings(FinancialChart chart) throws Exception {
        return mainView(chart).getDrawingToolsData();
    }

    @Test
    public void eachToolDrawsOnTheChart() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), FinancialChartTest.GOOG).get();
        ChartView view = mainView(chart);
        float w = view.getWidth(), h = view.getHeight();
        // The tools and ids arrays run in parallel: ids[i] is the "id" expected on the drawing
        // that tools[i] adds.
        int[] tools = {R.id.toolLine, R.id.toolTrendLine, R.id.toolChannel, R.id.toolFibonacciFan, R.id.toolFibonacciArc,
                R.id.toolFibonacciRetracements};
        int[] ids = {1, 6, 7, 3, 2, 4};
        for (int i = 0; i < tools.length; i++) {
            tool(chart, tools[i]);
            // The gesture goes down at (0.2w, 0.3h), moves through (0.4w, 0.4h) and goes up at
            // (0.6w, 0.5h).
            ChartRun.drag(view, w * 0.2f, h * 0.3f, w * 0.4f, h * 0.4f, w * 0.6f, h * 0.5f);
            // The channel takes a second, single-point gesture (down and up at one spot) before it
            // is counted, while every other tool in the list finishes with the one drag.
            if (tools[i] == R.id.toolChannel) ChartRun.drag(view, w * 0.4f, h * 0.6f);
            System.err.println("AFTER " + i + " " + drawings(chart));
            // Drawings pile up across the loop, so after tool i there are i + 1 of them; after the
            // channel (i = 2), for example, there are three.
            assertEquals(i + 1, drawings(chart).length());
            assertEquals(ids[i], drawings(chart).getJSONObject(i).getInt("id"));
        }
        // The text tool first asks for its text in a dialog, and only a tap after confirming
        // places it, as the seventh drawing (index 6).
        tool(chart, R.id.toolText);
        AlertDialog text = (AlertDialog) ShadowDialog.getLatestDialog();
        ChartRun.edit().setText("Top");
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ChartRun.drag(view, w * 0.5f, h * 0.2f);
        assertEquals(5, drawings(chart).getJSONObject(6).getInt("id"));
    }

    @Test
    public void theSelectedDrawingTakesColourAndWidthMovesAndIsDeleted() throws Exception {
        FinancialChart chart = ChartRun.tap(ChartRun.main(), FinancialChartTest.GOOG).get();
        ChartView view = mainView(chart);
        float w = view.getWidth(), h = view.getHeight();
        tool(chart, R.id.toolLine);
        ChartRun.drag(view, w * 0.2f, h * 0.3f, w * 0.6f, h * 0.5f);
        // The colour button is found by its tag, and spinner position 2 is expected to give a
        // width ("size") of 3.
        chart.findViewById(R.id.colorButtons).findViewWithTag("#1E88E5").performClick();
        ((Spinner) chart.findViewById(R.id.drawingToolSpinner)).setSelection(2);
        ShadowLooper.idleMainLooper();
        JSONObject line = drawings(chart).getJSONObject(0);
        assertEquals(Color.parseColor("#1E88E5"), line.getInt("color"));
        assertEquals(3, line.getInt("size"));

        tool(chart, R.id.toolSelect);
        // The drag starts at (0.4w, 0.4h), the midpoint of the line drawn from (0.2w, 0.3h) to
        // (0.6w, 0.5h), so it grabs that line and moves it upward; its vertices are compared with
        // the snapshot taken before the move.
        ChartRun.drag(view, w * 0.4f, h * 0.4f, w * 0.4f, h * 0.3f, w * 0.4f, h * 0.2f);
        assertNotEquals(line.get("vertices").toString(), drawings(chart).getJSONObject(0).get("vertices").toString());
        shadowOf(chart).clickMenuItem(R.id.menuDrawingSelect);
        assertEquals(0, drawings(chart).length());
    }

    // Draws a horizontal line at the height fraction y, from 20% to 60% of the view's width.
    private static void line(FinancialChart chart, float y) {
        ChartView view = mainView(chart);
        tool(chart, R.id.toolLine);
        ChartRun.drag(view, view.getWidth() * 0.2f, view.getHeight() * y, view.getWidth() * 0.6f, view.getHeight() * y);
    }

    private static void compression(FinancialChart chart, String name) throws Exception {
        shadowOf(chart).clickMenuItem(R.id.menuCompression);
        FinancialChartTest.choose(name);
        // The heading ends with the label's first letter once the new bars have loaded; "Weekly",
        // for example, waits for "GOOG, W".
        AppRun.waitFor(() -> mainView(chart).getHeadingText().endsWith(name.substring(0, 1)), 5000);
    }

    @Test
    public void drawingsAreKeptPerTimeframeWhenReopenedAndClearAllErasesEvery() throws Exception {
        SymbolView main = ChartRun.main();
        FinancialChart chart = ChartRun.tap(main, FinancialChartTest.GOOG).get();
        line(chart, 0.3f);
        shadowOf(chart).clickMenuItem(R.id.menuDrawingDone);
        compression(chart, "Weekly");
        // The weekly bars start with no drawings, because the daily line is kept apart from them.
        assertEquals(0, drawings(chart).length());
        line(chart, 0.3f);
        line(chart, 0.5f);
        // Destroying the chart here makes the next tap build a new screen from what was stored.
        ChartRun.closeAll();

        FinancialChart again = ChartRun.tap(main, FinancialChartTest.GOOG).get();
        // The chart reopens on Weekly, the compression chosen last, so it shows the two weekly
        // lines.
        assertEquals(2, drawings(again).length());
        compression(again, "Daily");
        assertEquals(1, drawings(again).length());
        tool(again, R.id.toolClearAll);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Clear all takes effect only after its confirmation dialog's positive button is pressed.
        assertEquals(0, drawings(again).length());
        compression(again, "Weekly");
        // The weekly lines are gone as well, so clear all erased the drawings of every timeframe,
        // not only the one shown.
        assertEquals(0, drawings(again).length());
    }

    @Test
    public void aDateBeyondTheMinuteBarsFindsItsBar() {
        List<BarData> bars = new ArrayList<>();
        List<Date> pivots = new ArrayList<>();
        // Ten one-minute bars from a fixed start, with the pivot dates equal to the bar dates.
        long start = 1781604000000L;
        for (int i = 0; i < 10; i++) {
            bars.add(new BarData(i * 10, new Date(start + 60000L * i), 10, false));
            pivots.add(new Date(start + 60000L * i));
        }
        // The date is 13 minutes after the start, past the last bar (index 9), and the expected
        // index 13 continues the one-minute steps beyond the bars.
        assertEquals(13, ChartDrawing.findIndexOfDate(new Date(start + 60000L * 13), bars, pivots));
    }
}
