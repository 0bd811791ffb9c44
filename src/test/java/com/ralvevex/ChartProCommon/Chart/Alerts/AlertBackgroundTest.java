/*
 * Tests the background alert path: a boot broadcast enqueues the unique work "alertServiceWork",
 * the test forces it to run, and then it checks the notifications it posts, the screen they open,
 * and which alerts stay active. The second test runs an AlertBundle on its own
 * ServiceRequestQueue. It compares the bundle's operand values with bars from a separate
 * AutoRefreshLoader configured the same way. Before each test, a market data server starts, then
 * WorkManager, then the alert store is cleared and the user is marked paid. After each test, the
 * alerts are cleared before the server stops.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.Chart.FinancialChart;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.SymbolDataCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.chart.AutoRefreshLoader;
import app.chart.DataSeries;
import app.chart.PriceField;
import app.chart.SeriesListener;
import standin.MarketDataServer;

/** Alerts checked away from the screens: scheduled at boot, run by WorkManager on the stand-in's bars and quotes. */
@RunWith(RobolectricTestRunner.class)
public class AlertBackgroundTest {
    /**
     * Assigned anew in startServer for each test and stopped in stopServer, so no server outlives
     * its test.
     */
    private MarketDataServer server;

    @Before
    public void startServer() throws Exception {
        // The server has to be up before any alert is checked, because both tests read their bars
        // and quotes from it.
        server = AppRun.startServer();
        AlertTesting.startWorkManager();
        AlertTesting.clearAlerts();
        // Both tests here run as a paid user, since setPaid is called for every test in this
        // class.
        setPaid();
    }

    @After
    public void stopServer() throws Exception {
        // Clearing alerts here as well as in startServer means a failed test cannot leave stored
        // alerts for the next one.
        AlertTesting.clearAlerts();
        server.stop();
    }

    /**
     * The future's get() blocks until WorkManager answers, and get(0) throws on an empty list, so
     * this must only be called once the work has been enqueued.
     */
    private static WorkInfo work(Application app) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("alertServiceWork").get().get(0);
    }

    @Test
    public void bootSchedulesTheCheckWhoseRunNotifiesMetAlertsAndEndsRunOnceOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this grant, the app would not be allowed to post notifications on recent Android
        // versions, and the notification count below would stay at zero.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // "Up" compares the close with 0 using Greater, so any positive close meets it; its
        // run-once flag is the one asserted inactive at the end. "Never", with Less than 0, is
        // expected to stay silent.
        store(GOOG, alert(FinancialChart.getSettings(GOOG), "Up", true, close(false, ComparisonOperator.Greater, 0)),
                alert(FinancialChart.getSettings(GOOG), "Never", false, close(false, ComparisonOperator.Less, 0)));
        // An alert without chart settings is checked on the symbol's quote.
        store(MSFT, new Alert(null, "Quote", "MSFT trades", "", false,
                Arrays.asList(new AlertCondition(LogicalOperator.And, new AlertOperandReference("__symbol__"), 0.0, ComparisonOperator.Greater, 0))));

        // The app's boot receiver reacts to this broadcast by scheduling the check.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The condition is always false, so this just waits the full 200 ms to let the broadcast
        // be handled.
        AppRun.waitFor(() -> false, 200);
        // ENQUEUED shows the work is scheduled but has not run yet.
        assertEquals(WorkInfo.State.ENQUEUED, work(app).getState());

        // The period is due: WorkManager starts the scheduled work as the job scheduler makes it do.
        WorkManagerImpl.getInstance(app).startWork(work(app).getId().toString());
        // Exactly two notifications are expected, "GOOG - Up" and "MSFT - Quote", because "Never"
        // must not fire.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(AppRun.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 2, 20000));
        // After its run, the periodic work returns to ENQUEUED for its next period. A failed
        // lookup counts as "not yet" rather than failing the wait.
        assertTrue(AppRun.waitFor(() -> {
            try {
                return work(app).getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                return false;
            }
        }, 20000));

        // Titles are collected in the same order as the notifications, so indexOf on this list
        // finds the matching notification.
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications())
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        // Titles read "symbol - alert name".
        assertTrue(titles.containsAll(Arrays.asList("GOOG - Up", "MSFT - Quote")));
        Notification up = shadowOf(notifications).getAllNotifications().get(titles.indexOf("GOOG - Up"));
        // The notification's pending intent is unwrapped to the intent it would start, so the test
        // can check where a tap leads.
        Intent opens = shadowOf(up.contentIntent).getSavedIntents()[0];
        assertEquals(FinancialChart.class.getName(), opens.getComponent().getClassName());
        assertEquals(GOOG, opens.getStringExtra("symbol"));
        // The chart is built from that intent to show the notification opens a chart that does not
        // close at once.
        FinancialChart chart = Robolectric.buildActivity(FinancialChart.class, opens).setup().get();
        assertFalse(chart.isFinishing());

        // The run-once "Up" alert turned inactive after firing. "Never" and the MSFT quote alert,
        // which are not run-once, stay active.
        assertFalse(stored(GOOG, 0).isActive());
        assertTrue(stored(GOOG, 1).isActive());
        assertTrue(stored(MSFT, 0).isActive());
    }

    @Test
    public void operandsReadTheLastBarTheOneBeforeItAndIndicatorCurves() throws Exception {
        // The "A/D" curve read at the last assertion is looked up through these settings.
        ChartSettingsItem settings = AlertTesting.withAccumulation(GOOG);
        // The queue must be started before the bundle and the loader send requests through it, and
        // it is stopped last.
        ServiceRequestQueue service = new ServiceRequestQueue();
        service.start();
        Alert alert = alert(settings, "Bars", false, close(false, ComparisonOperator.Greater, 0));
        AlertBundle bundle = new AlertBundle(service, GOOG, SymbolDataCache.getInstance().get(GOOG), Arrays.asList(alert));
        bundle.start(false);
        // The same bars, loaded the way the bundle loads them.
        List<DataSeries> ready = new ArrayList<>();
        // A second loader with the same symbol and compression gives the test its own copy of the
        // bars to check the bundle against.
        AutoRefreshLoader bars = new AutoRefreshLoader(service, false);
        bars.configure(SymbolDataCache.getInstance().get(GOOG), settings.compression, false, new SeriesListener() {
            public void onCountChanged(int count) { }
            public void onDataReady(DataSeries series) { ready.add(series); }
            public void onBarChanged(DataSeries series, PriceBar bar, boolean isNew) { }
        }, null);
        // The boolean result is ignored; the call runs on the loader with these settings, as the
        // chart uses it.
        FinancialChart.isPeriodCovered(bars, settings);
        // "__symbol__" refers to the alert's own symbol rather than an indicator curve.
        AlertOperandReference lastClose = new AlertOperandReference("__symbol__", PriceField.Close, AlertOperandReference.BarTime.Current);
        // NaN means the bundle has no bars yet, so the wait ends only once both the loader and the
        // bundle have data.
        assertTrue(AppRun.waitFor(() -> !ready.isEmpty() && !Double.isNaN(bundle.resolveOperand(alert, lastClose)), 10000));

        List<PriceBar> all = bars.getAll();
        // At least two bars are needed, so that a previous bar exists.
        PriceBar last = all.get(all.size() - 1), previous = all.get(all.size() - 2);
        // Values of the previous bar must match exactly (delta 0), while the last close below may
        // differ by up to 2 percent. For example, a last close of 100 accepts anything from 98 to
        // 102.
        assertEquals(previous.close, bundle.resolveOperand(alert, new AlertOperandReference("__symbol__", PriceField.Close, AlertOperandReference.BarTime.Previous)), 0);
        assertEquals(previous.high, bundle.resolveOperand(alert, new AlertOperandReference("__symbol__", PriceField.High, AlertOperandReference.BarTime.Previous)), 0);
        assertEquals(last.close, bundle.resolveOperand(alert, lastClose), last.close * 0.02);
        // An indicator reference names the indicator and its curve; a number rather than NaN shows
        // the curve was computed for the bundle.
        assertFalse(Double.isNaN(bundle.resolveOperand(alert, new AlertOperandReference("A/D", "A/D", PriceField.Close, AlertOperandReference.BarTime.Previous))));
        // The bundle and the loader are stopped before the queue they send requests through.
        bundle.stop();
        bars.destroy();
        service.stop();
    }
}
