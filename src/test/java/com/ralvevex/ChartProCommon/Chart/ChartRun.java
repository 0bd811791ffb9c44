package com.ralvevex.ChartProCommon.Chart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartProCommon.R;
import com.ralvevex.ChartProCommon.SymbolListAdapter;
import com.ralvevex.ChartProCommon.SymbolView;

import com.ralvevex.ChartProCommon.Service.SubscriptionHub;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import app.chart.DataSeries;
import standin.MarketDataServer;

/** Opens the chart as the watch list does (row tap, request 1024) and reads what it shows. */
final class ChartRun {
    private ChartRun() {
    }

    /** The main screen as the launcher starts it, on a workspace of its own (the singleton outlives a test). */
    static SymbolView main() throws Exception {
        ReflectionHelpers.setField(com.ralvevex.ChartProCommon.WorkspaceManager.getInstance(), "workspace", null);
        FinancialChart.resetCache();
        SymbolView main = Robolectric.buildActivity(SymbolView.class).setup().get();
        AppRun.waitFor(() -> ((ListView) main.findViewById(R.id.quickWatchList)).getChildCount() > 0, 5000);
        return main;
    }

    /** Taps the watch-list row of the symbol and builds the chart from the Intent the list sends. */
    static ActivityController<FinancialChart> tap(SymbolView main, String code) throws Exception {
        ListView list = main.findViewById(R.id.quickWatchList);
        int row = Arrays.asList(((SymbolListAdapter) list.getAdapter()).getSymbolCodes()).indexOf(code);
        list.performItemClick(list.getChildAt(row), row, row);
        return open(shadowOf(main).getNextStartedActivityForResult());
    }

    /** Builds the chart from a started request (it must be request 1024) and waits for its bars. */
    static ActivityController<FinancialChart> open(org.robolectric.shadows.ShadowActivity.IntentForResult started) throws Exception {
        if (started.requestCode != 1024) throw new AssertionError("request " + started.requestCode);
        ActivityController<FinancialChart> c = Robolectric.buildActivity(FinancialChart.class, started.intent).setup().visible();
        opened.add(c);
        AppRun.waitFor(() -> bars(c.get()).size() > 0 && mainView(c.get()).getHeadingText() != null, 8000);
        return c;
    }

    static List<?> bars(FinancialChart chart) {
        return ((DataSeries) ReflectionHelpers.getField(chart, "dataProvider")).getAll();
    }

    static ChartView mainView(FinancialChart chart) {
        return chart.findViewByTag("_main");
    }

    static ChartSettingsItem settings(FinancialChart chart) {
        return FinancialChart.getSettings((String) ReflectionHelpers.getField(chart, "symbol"));
    }

    /** The data legend rows of the bar under the crosshair, as "key text" entries. */
    static String legend(ChartView view) {
        List<List<app.chart.LegendEntry>> rows = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(view, "chartModel"),
                "getLegendRows", ReflectionHelpers.ClassParameter.from(int.class, ReflectionHelpers.getField(view, "highlightedBar")),
                ReflectionHelpers.ClassParameter.from(app.chart.Timeframe.class, ReflectionHelpers.getField(view, "dateMode")),
                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, view.getContext()));
        StringBuilder out = new StringBuilder();
        for (List<app.chart.LegendEntry> row : rows)
            for (app.chart.LegendEntry e : row) out.append(e.getKey()).append(' ').append(e.getText()).append("; ");
        return out.toString();
    }

    /** Sends a one-finger gesture to a view: down at the first point, moves through the others, up at the last. */
    static void drag(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Spreads two fingers apart on a view, centred on (x, y), from one span to another. */
    static void pinch(View v, float x, float y, float from, float to) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - from / 2, y, 0));
        for (int step = 0; step <= 10; step++) {
            float span = from + (to - from) * step / 10;
            MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                c[i] = new MotionEvent.PointerCoords();
                c[i].x = x + (i == 0 ? -span : span) / 2;
                c[i].y = y;
                c[i].pressure = 1;
                c[i].size = 1;
            }
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == 10 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (step + 1), action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + to / 2, y, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static final List<ActivityController<?>> opened = new java.util.ArrayList<>();

    /** Destroys the charts opened since the last call, which stops their refresh threads. */
    static void closeAll() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        opened.clear();
    }

    /** Starts the market-data stand-in for each test; afterwards closes the charts opened and stops it. */
    static ExternalResource standIn() {
        return new ExternalResource() {
            private MarketDataServer server;

            @Override
            protected void before() throws Throwable {
                server = AppRun.startServer();
            }

            @Override
            protected void after() {
                closeAll();
                SubscriptionHub.setRefreshInterval(30000);
                server.stop();
            }
        };
    }

    /** The text field of the dialog shown last. */
    static android.widget.EditText edit() {
        return first(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class);
    }

    /** The first view of the class in a view tree, or null. */
    static <T> T first(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = first(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    /** Presses a button of the dialog shown last. */
    static void press(int button) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(button)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(button)).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Builds the screen the caller started last, with the Intent it sent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity caller, Class<T> cls) throws Exception {
        Intent intent = shadowOf(caller).peekNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(cls.getName())) throw new AssertionError(intent.getComponent());
        T screen = Robolectric.buildActivity(cls, shadowOf(caller).getNextStartedActivity()).setup().get();
        AppRun.waitFor(() -> false, 100);
        return screen;
    }

    /** Hands the screen's result to the caller, as the system does when it finishes. */
    static void back(Activity screen, Activity caller) throws Exception {
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppRun.waitFor(() -> false, 200);
    }
}
