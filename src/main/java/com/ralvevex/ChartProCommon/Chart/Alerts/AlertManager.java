/*
 * Keeps every alert in the workspace JSON and parses it again from there on each call through
 * loadAllBundles. Edits such as remove, rename, clear and prune rewrite the whole "alerts" array
 * through saveBundle, which then re-evaluates that symbol. triggerAlerts and runAlertsNow rebuild
 * the pendingAlerts queue in evaluateAlerts, attach trigger listeners and start the bundles and
 * the shared service queue. flushPendingAlerts ends a run: it carries last tick times onto freshly
 * loaded bundles, saves them, detaches every pending bundle and stops the service. The static
 * state is a running flag, the pending queue and listener list (each locked on itself), and one
 * ServiceRequestQueue handed to every bundle built here.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.Chart.FinancialChart;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.FeatureGate;
import com.ralvevex.ChartProCommon.Misc.ProviderHolder;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.WorkspaceManager;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.IndicatorBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static hub for alerts. They are stored in the workspace JSON under "alerts", one bundle per
 * symbol, keyed by the bundle's getName(). pendingAlerts holds the bundles currently attached for
 * evaluation.
 */
public abstract class AlertManager {
    /**
     * Set to true once the service has been started on the main thread or by runAlertsNow, and
     * cleared by flushPendingAlerts. isMonitorRunning reports only this flag.
     */
    private static boolean running = false;
    /**
     * Every access synchronizes on this queue object. The lock is reentrant, so runAlertsNow can
     * hold it around evaluateAlerts, which takes it again.
     */
    private static Queue<AlertBundle> pendingAlerts = new LinkedList();
    /**
     * Guarded by its own monitor. addListener skips duplicates, so each listener is called at most
     * once per change.
     */
    private static ArrayList<AlertListener> listeners = new ArrayList();
    /**
     * The same instance goes into every AlertBundle created here, so starting or stopping it
     * affects all bundles at once.
     */
    private static ServiceRequestQueue service = new ServiceRequestQueue();

    /**
     * When no alert is stored at all, nothing happens: work is neither scheduled nor cancelled.
     * Otherwise the service switch decides between scheduling and cancelling.
     */
    public static void scheduleWork(Context context) {
        if (getAlerts().size() > 0) {
            if (isServiceEnabled(context)) {
                // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
                PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AlertWorker.class, 15, TimeUnit.MINUTES).build();
                synchronized (AppHelper.prefsLock) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE).edit();
                    editor.putString("alertServiceWorkId", request.getId().toString());
                    // commit writes synchronously, so the id cancelScheduledWork will read is
                    // stored before the work is enqueued.
                    editor.commit();
                }
                // One unique periodic work: a new request replaces the scheduled one, whose id is
                // the one kept above.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork("alertServiceWork", ExistingPeriodicWorkPolicy.REPLACE, request);
            } else {
                // Cancels only the work whose id was stored by an earlier schedule.
                cancelScheduledWork(context);
            }
        }
    }

    /**
     * Drops each condition whose operand names a curve that none of item's indicators shows any
     * more. An Alert left with no conditions is dropped, and other IAlert types pass through
     * unchanged. For example, an alert with one condition on an "RSI" curve and one on price keeps
     * only the price condition once RSI is removed from the chart. Any exception is printed and
     * swallowed, and nothing is saved in that case.
     */
    public static void pruneAlertsForItem(String symbol, ChartSettingsItem item) {
        try {
            AlertBundle bundle = getAlertBundle(symbol);
            if (bundle == null) {
                return;
            }
            IndicatorConfig[] configs = ChartSettingsItem.getIndicators(item.indicatorsJSON);
            Iterator<IAlert> iterator = bundle.getAlerts().iterator();
            ArrayList<IAlert> retainedAlerts = new ArrayList<>();
            IndicatorConfig[] indicatorConfigs = configs;
            while (iterator.hasNext()) {
                IAlert alertLight = iterator.next();
                if (alertLight instanceof Alert) {
                    Alert alert1 = (Alert) alertLight;
                    Iterator<AlertCondition> conditionsIterator = alert1.getConditions().iterator();
                    ArrayList<AlertCondition> retainedConditions = new ArrayList<>();
                    while (conditionsIterator.hasNext()) {
                        AlertCondition condition = conditionsIterator.next();
                        boolean expired = false;
                        AlertOperandReference operandReference = condition.getOperand1Reference();
                        AlertOperandReference operandReference2 = condition.getOperand2Reference();
                        // A missing reference or one without a curve name is not tied to an
                        // indicator, so it never expires the condition.
                        if (!(operandReference == null || operandReference.getCurveName() == null)) {
                            expired = !hasCurve(indicatorConfigs, operandReference.getCurveName());
                        }
                        // The second operand is checked only if the first did not already expire
                        // the condition.
                        if (!expired && operandReference2 != null && operandReference2.getCurveName() != null) {
                            expired = !hasCurve(indicatorConfigs, operandReference2.getCurveName());
                        }
                        if (!expired) {
                            retainedConditions.add(condition);
                        }
                    }
                    // The copy takes its settings from the old alert and keeps its inactive state.
                    // null marks the alert for removal.
                    IAlert alertLight2 = retainedConditions.size() > 0 ? copyAlertWithConditions(alertLight, item, retainedConditions) : null;
                    alertLight = alertLight2;
                }
                if (alertLight != null) {
                    retainedAlerts.add(alertLight);
                }
            }
            // If every alert was pruned, saveBundle removes the symbol's entry instead of saving
            // an empty bundle, and then re-evaluates the symbol.
            saveBundle(symbol, new AlertBundle(service, bundle.getName(), bundle.getSymbol(), retainedAlerts));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Linear search that builds each indicator from its config and compares the visible curve
     * names exactly and case-sensitively. A config that fails to build is skipped. An empty array
     * gives false, which expires every condition that names a curve.
     */
    private static boolean hasCurve(IndicatorConfig[] configs, String curveName) {
        boolean found = false;
        int i = 0;
        while (!found && i < configs.length) {
            IndicatorBase indicator = null;
            try {
                indicator = IndicatorBase.createIndicator(configs[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (indicator != null) {
                int curveIdx = 0;
                while (true) {
                    if (curveIdx < indicator.getVisibleCurveCount()) {
                        String candidateName = indicator.getVisibleCurveName(curveIdx);
                        if (candidateName != null && candidateName.compareTo(curveName) == 0) {
                            found = true;
                            break;
                        }
                        curveIdx++;
                    } else {
                        break;
                    }
                }
            }
            if (found) {
                break;
            }
            i++;
        }
        return found;
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public static void addListener(AlertListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static boolean isMonitorRunning(Context context) {
        return running;
    }

    /**
     * Schedules the background work and starts the live check of all alerts.
     */
    public static void startMonitor(Context context) {
        scheduleWork(context);
        triggerAllAlerts();
    }

    /**
     * Casts to Alert, so any other IAlert type throws ClassCastException. The new alert stays
     * inactive if the source was inactive.
     */
    public static IAlert copyAlertWithConditions(IAlert alert, ChartSettingsItem settings, Collection<AlertCondition> conditions) {
        Alert newAlert = new Alert(alert.getSettings(), alert.getName(), alert.getMessage(), alert.getNotificationUri(), ((Alert) alert).shouldRunOnlyOnce(), conditions);
        if (!alert.isActive()) {
            newAlert.deactivate();
        }
        return newAlert;
    }

    /**
     * Parsing and validation are done by Alert.createFromObject. Its failures surface as
     * AlertException or JSONException.
     */
    public static IAlert createAlert(JSONObject object, ChartSettingsItem settings) throws AlertException, JSONException {
        return Alert.createFromObject(object, settings);
    }

    /**
     * Empties the pending queue, detaching the bundles that match symbols (null means all). When
     * data sync is on, it refills the queue with freshly loaded bundles of those symbols, with
     * trigger listeners on their active alerts, and queues the running bundles of the other symbols
     * again. With data sync off the queue ends up empty.
     */
    private static void evaluateAlerts(List<String> symbols) {
        // If loading fails, the method returns early and leaves the pending queue and its
        // listeners untouched.
        HashMap bundles = null;
        try {
            bundles = loadAllBundles();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (bundles == null) {
            return;
        }

        int count = 0;
        boolean tooMany = false;
        // Data providers reported as locked, each recorded once. whenLoaded is called on them
        // after the queue lock is released.
        ArrayList<Object> symbolProviders = new ArrayList<>();
        HashMap<String, AlertBundle> runningBundles = new HashMap<>();

        // Only bundles already queued from an earlier pass go into runningBundles. Every bundle
        // this pass queues is a fresh one from bundles.
        synchronized (AlertManager.pendingAlerts) {
            while (AlertManager.pendingAlerts.size() > 0) {
                AlertBundle bundle = AlertManager.pendingAlerts.poll();
                // Bundles that don't match keep running with their listeners if queued again below.
                if (symbols == null || symbols.contains(bundle.getName())) {
                    detachAlert(bundle);
                } else {
                    runningBundles.put(bundle.getName(), bundle);
                }
            }

            if (FeatureGate.getInstance().isDataSync()) {
                Iterator iterator = bundles.values().iterator();
                while (iterator.hasNext()) {
                    AlertBundle bundle = (AlertBundle) iterator.next();

                    if (symbols == null || symbols.contains(bundle.getName())) {
                        SymbolDetails details = SymbolDataCache.getInstance().get(bundle.getName());

                        // The symbol is looked up by the bundle name, so a name missing from
                        // SymbolDataCache would make details null here.
                        if (ChartManager.getInstance().isLocked(details.getDataProvider()) &&
                            !symbolProviders.contains(details.getDataProvider())) {
                            symbolProviders.add(details.getDataProvider());
                        }

                        Iterator alertsIterator = bundle.getAlerts().iterator();
                        while (alertsIterator.hasNext()) {
                            IAlert alert = (IAlert) alertsIterator.next();
                            if (alert.isActive()) {
                                count++;
                                // Up to 250 alerts get a listener. The 251st shows the warning and
                                // stops the whole pass.
                                if (count <= 250) {
                                    // On firing, the listener posts a notification titled with the
                                    // display name and the alert name. An alert that is inactive
                                    // after firing is removed from its bundle and saved, which
                                    // re-evaluates that symbol, and UI listeners are then told.
                                    // The notification settings come from the captured alert, not
                                    // from firedAlert.
                                    alert.setOnAlertTriggerListener((AlertTriggerListener) (firedAlert) -> {
                                        AlertBundle firedBundle = firedAlert.getBundle();
                                        String alertSymbol = firedBundle.getName();
                                        AppHelper.showNotification(SymbolDataCache.getInstance().get(alertSymbol).getDisplayName() + " - " +
                                            firedAlert.getName(), firedAlert.getMessage(), firedAlert.getNotificationUri(), alertSymbol, alert.getSettings(), FinancialChart.class);

                                        if (!firedAlert.isActive()) {
                                            firedBundle.removeAlert(firedAlert);
                                            try {
                                                saveBundle(alertSymbol, firedBundle);
                                            } catch (Throwable ex) {
                                                ex.printStackTrace();
                                            }

                                            notifyListeners(firedAlert);
                                        }
                                    });
                                } else {
                                    // The break leaves the alert loop, and the check below then
                                    // leaves the bundle loop. This bundle and every later bundle
                                    // are not queued. For example, with 300 active alerts the
                                    // bundle holding the 251st is skipped, and unqueued running
                                    // bundles are detached below.
                                    showAlertLimitWarning(ChartApplication.getAppContext());
                                    tooMany = true;
                                    break;
                                }
                            }
                        }
                        if (tooMany) {
                            break;
                        }
                        // Queued here but not started; triggerAlerts or runAlertsNow starts it.
                        pendingAlerts.add(bundle);
                    } else if (runningBundles.containsKey(bundle.getName())) {
                        // The bundle is removed from the map so the detach loop below leaves it
                        // running.
                        pendingAlerts.add(runningBundles.remove(bundle.getName()));
                    }
                }
            }
            // Stops running bundles whose symbol has no saved bundle any more. When data sync is
            // off, or the pass ended at the limit, this stops every running bundle not queued
            // again.
            for (AlertBundle notQueued : runningBundles.values()) {
                detachAlert(notQueued);
            }
        }

        Iterator providerIterator = symbolProviders.iterator();
        while (providerIterator.hasNext()) {
            ChartManager.getInstance().whenLoaded((String) providerIterator.next(), null);
        }
    }

    /**
     * Removes the alert from its own bundle and saves, which drops an emptied bundle and
     * re-evaluates the symbol. An alert without a bundle throws inside the try and is only
     * printed.
     */
    public static void removeAlert(IAlert alert) {
        try {
            AlertBundle bundle = alert.getBundle();
            bundle.getAlerts().remove(alert);
            saveBundle(bundle.getName(), bundle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A symbol with no bundle throws a NullPointerException inside the try, which is printed. A
     * null alert at index is ignored.
     */
    public static void removeAlertAt(String symbol, int index) {
        try {
            IAlert alert = getAlertBundle(symbol).getAlert(index);
            if (alert != null) {
                removeAlert(alert);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The bundle is loaded fresh, so the new name is changed and saved there; objects already
     * running in pendingAlerts are rebuilt by the re-evaluation in saveBundle.
     */
    public static void renameAlert(String symbol, int index, String name) {
        try {
            AlertBundle bundle = getAlertBundle(symbol);
            IAlert alert = bundle.getAlert(index);
            if (alert != null) {
                alert.setName(name);
                saveBundle(symbol, bundle);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An emptied bundle is dropped from the workspace by saveBundle rather than stored with no
     * alerts.
     */
    public static void clearAlerts(String symbol) {
        try {
            AlertBundle bundle = getAlertBundle(symbol);
            if (bundle != null) {
                bundle.getAlerts().clear();
                saveBundle(symbol, bundle);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the whole "alerts" array with the given bundles, in the collection's iteration
     * order. apply false passes the workspace to applyWorkspace; apply true passes it to
     * saveWorkspace.
     */
    private  static void saveAlerts(Collection<AlertBundle> bundles, boolean apply) throws JSONException {
        JSONArray alerts = new JSONArray();
        Iterator iterator = bundles.iterator();
        while (iterator.hasNext()) {
            alerts.put(((AlertBundle) iterator.next()).toJSON());
        }
        JSONObject workspace = WorkspaceManager.getInstance().getWorkspace();
        workspace.put("alerts", alerts);
        if (!apply) {
            WorkspaceManager.getInstance().applyWorkspace(workspace);
        } else {
            WorkspaceManager.getInstance().saveWorkspace(workspace);
        }
    }

    /**
     * Writes through the applyWorkspace path and, unlike saveBundle, does not re-evaluate any
     * alerts.
     */
    public static void saveAll(HashMap<String, AlertBundle> bundles) throws JSONException {
        saveAlerts(bundles.values(),false);
    }

    /**
     * Does nothing if no id was ever stored. A stored id that is not a valid UUID makes
     * UUID.fromString throw.
     */
    public static void cancelScheduledWork(Context context) {
        String workId = null;
        synchronized (AppHelper.prefsLock) {
            SharedPreferences settings = context.getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
            workId = settings.getString("alertServiceWorkId", null);
        }
        if (workId != null) {
            WorkManager.getInstance(context).cancelWorkById(UUID.fromString(workId));
        }
    }

    /**
     * Merges the bundle into the stored set. For a symbol already stored, an empty bundle deletes
     * the entry; for a new symbol, the bundle is stored even when empty. Evaluation of the symbol
     * runs afterwards even if the save failed.
     */
    public static void saveBundle(String symbol, AlertBundle bundle) {
        try {
            HashMap<String, AlertBundle> all = loadAllBundles();
            if (all.containsKey(symbol)) {
                if (bundle.getAlerts().size() > 0) {
                    all.put(symbol, bundle);
                } else {
                    all.remove(symbol);
                }
            } else {
                all.put(symbol, bundle);
            }
            saveAll(all);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        triggerAlerts(Arrays.asList(symbol));
    }

    /**
     * Clears every trigger listener so a bundle that is still alive can no longer notify or save.
     */
    private static void detachAlert(AlertBundle bundle) {
        bundle.stop();
        Iterator iterator = bundle.getAlerts().iterator();
        while (iterator.hasNext()) {
            ((IAlert) iterator.next()).setOnAlertTriggerListener(null);
        }
    }

    /**
     * A null symbol list means every symbol.
     */
    public static void triggerAllAlerts() {
        triggerAlerts(null);
    }

    /**
     * Does nothing when the service is disabled. The service is started on the main thread, so
     * this may be called from any thread.
     */
    public static void triggerAlerts(List<String> symbols) {
        // A disabled service leaves the current pending queue and listeners as they are.
        if (!isServiceEnabled(ChartApplication.getAppContext())) {
            return;
        }

        evaluateAlerts(symbols);
        synchronized (AlertManager.pendingAlerts) {
            Iterator iterator = AlertManager.pendingAlerts.iterator();
            while (iterator.hasNext()) {
                AlertBundle bundle = (AlertBundle) iterator.next();
                // Bundles of other symbols are already running.
                if (symbols == null || symbols.contains(bundle.getName())) {
                    // Only bundles of the requested symbols are started. With null, every queued
                    // bundle starts.
                    bundle.start(true);
                }
            }
        }

        // service.start runs later on the main thread, so running becomes true only after this
        // method has returned.
        Runnable r = new Runnable() {
            public void run() {
                service.start();
                running = true;
            }
        };

        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Before the shutdown, each running bundle's last tick times are copied by position onto the
     * freshly loaded bundle of the same symbol code. For example, if the pending bundle holds 3
     * alerts and the stored one holds 2, only the first two are copied. The result is saved
     * through saveWorkspace without re-evaluation. Then every pending bundle is detached, and the
     * service is stopped.
     */
    public static void flushPendingAlerts() {
        synchronized (AlertManager.pendingAlerts) {
            try {
                HashMap<String, AlertBundle> newBundles = loadAllBundles();
                Iterator pendingsIterator = pendingAlerts.iterator();

                while (pendingsIterator.hasNext()) {
                    AlertBundle pendingBundle = (AlertBundle) pendingsIterator.next();
                    // The fresh bundles are looked up by symbol code, while loadAllBundles keys
                    // them by bundle name.
                    AlertBundle newBundle = newBundles.get(pendingBundle.getSymbol().getCode());
                    if (newBundle == null) continue;

                    Iterator oldIterator = pendingBundle.getAlerts().iterator();
                    int idx = 0;
                    while (oldIterator.hasNext()) {
                        IAlert newAlert = newBundle.getAlert(idx);
                        if (newAlert == null) {
                            break;
                        }
                        newAlert.setLastTickTime(((IAlert) oldIterator.next()).getLastTickTime());
                        idx += 1;
                    }
                }

                saveAlerts(newBundles.values(),true);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            // Runs even when the save failed, so the queue always ends empty.
            while (AlertManager.pendingAlerts.size() > 0) {
                detachAlert(AlertManager.pendingAlerts.poll());
            }
        }

        service.stop();
        running = false;
    }

    /**
     * Runs every bundle once and blocks until each has reported completion or 2 minutes pass, then
     * flushes. The pendingAlerts lock is held only while the bundles are queued, so an alert that
     * triggers meanwhile can save its bundle.
     */
    public static void runAlertsNow(Context context) {
        if (!isServiceEnabled(context)) {
            Log.i(AlertManager.class.getName(), "Cannot trigger alerts, the service is disabled");
            return;
        }
        final Queue<AlertBundle> queue;
        // The snapshot is taken under the same lock as the evaluation, so it matches the queue
        // that evaluateAlerts built.
        synchronized (AlertManager.pendingAlerts) {
            evaluateAlerts(null);
            queue = new LinkedList<>(AlertManager.pendingAlerts);
        }
            service.start();
            running = true;

            // Shared by this thread and the worker thread below. The worker clears it when all
            // bundles are done, and this thread clears it after the timeout, which also ends the
            // worker's polling.
            final AtomicBoolean keepWaiting = new AtomicBoolean(true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Starts at the number of queued bundles, and each bundle's completion
                    // callback lowers it by one.
                    AtomicInteger count = new AtomicInteger(queue.size());

                    Iterator it = queue.iterator();
                    while (it.hasNext()) {
                        AlertBundle bundle = (AlertBundle) it.next();
                        bundle.setListener(new CompletionCallback() {
                            @Override
                            public void onComplete() {
                                count.decrementAndGet();
                            }
                        });

                        bundle.start(false);
                    }

                    // Polls every 100 ms. With an empty queue the count is already 0, so the loop
                    // ends at once.
                    while (count.get() > 0 && keepWaiting.get()) {
                        try {
                            Thread.sleep(100);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }

                    // notify must be called while holding the monitor the caller waits on.
                    synchronized (keepWaiting) {
                        keepWaiting.set(false);
                        keepWaiting.notify();
                    }
                }
            }).start();

            try {
                synchronized (keepWaiting) {
                    // 2 * 60 * 1000 = 120000 ms. The loop recomputes what remains after each
                    // wake-up, so spurious or early wake-ups do not shorten the wait.
                    long deadline = System.currentTimeMillis() + 2 * 60 * 1000;
                    long remaining;
                    while (keepWaiting.get() && (remaining = deadline - System.currentTimeMillis()) > 0) {
                        keepWaiting.wait(remaining);
                    }
                }

                // Signal internal thread to finish up, we have waited
                // for it to finish but if we are still here after 2 minutes
                // then give up.

                keepWaiting.set(false);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            // Clears only the snapshot. flushPendingAlerts then empties the real queue and stops
            // the service.
            queue.clear();
            flushPendingAlerts();
    }

    public static void removeListener(AlertListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Re-keys every stored bundle. A code not yet in key format is converted by the provider from
     * code and exchange; otherwise the code itself is the key. Each bundle is rebuilt with the new
     * name and SymbolDetails and saved without re-evaluation. Without a provider nothing changes.
     * If two old keys map to the same new key, the one iterated later replaces the other.
     */
    public static void updateSymbolNames() {
        ProviderHolder.MiscProvider provider = ProviderHolder.getProvider();
        if (provider == null) return;
        try {
            HashMap<String, AlertBundle> allBundles = loadAllBundles();
            HashMap<String, AlertBundle> newBundles = new HashMap<String, AlertBundle>();

            Iterator<String> iterator = allBundles.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();

                SymbolDetails details = SymbolDataCache.getInstance().get(key);
                AlertBundle bundle = allBundles.get(key);

                String newKey;
                if (!SymbolDetails.isKeyFormat(details.getCode())) {
                    newKey = provider.getSetting(details.getCode(), details.getExchange());
                } else {
                    newKey = details.getCode();
                }

                newBundles.put(newKey,
                               new AlertBundle(service, newKey, new SymbolDetails(newKey, details), bundle.getAlerts()));
            }

            saveAll(newBundles);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when the symbol has no stored bundle. The bundles are parsed from the workspace
     * again on each call.
     */
    public static AlertBundle getAlertBundle(String symbol) throws AlertException, JSONException {
        return loadAllBundles().get(symbol);
    }

    /**
     * A missing or unreadable "alerts" array gives an empty map. A bad entry throws out of
     * fromJSON and aborts the whole load. Two entries with the same name keep the later one.
     */
    public static HashMap<String, AlertBundle> loadAllBundles() throws AlertException, JSONException {
        HashMap<String, AlertBundle> bundles = new HashMap<>();
        JSONArray alerts = null;
        JSONObject workspace = WorkspaceManager.getInstance().getWorkspace();

        try {
            if (workspace.has("alerts")) {
                alerts = workspace.getJSONArray("alerts");
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }

        if (alerts != null) {
            for (int i = 0; i < alerts.length(); i++) {
                AlertBundle bundle = AlertBundle.fromJSON(service, alerts.getJSONObject(i));

                // Index each bundle by its key

                bundles.put(bundle.getName(), bundle);
            }
        }

        return bundles;
    }

    /**
     * Names are listed in the bundle's order. A missing bundle or an error gives an empty list.
     */
    public static List<String> getAlertNames(String symbol) {
        ArrayList<String> items = new ArrayList<String>();
        try {
            AlertBundle bundle = AlertManager.getAlertBundle(symbol);
            if (bundle != null) {
                Iterator iterator = bundle.getAlerts().iterator();
                while (iterator.hasNext()) {
                    IAlert alert = (IAlert) iterator.next();
                    items.add(alert.getName());
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return items;
    }

    /**
     * Flattens all stored bundles and sorts them by IAlert's natural order. Bundles read before a
     * failure still appear in the result.
     */
    public static List<IAlert> getAlerts() {
        ArrayList<IAlert> alerts = new ArrayList<>();
        try {
            Iterator bundleIterator = loadAllBundles().values().iterator();
            while (bundleIterator.hasNext()) {
                alerts.addAll(((AlertBundle) bundleIterator.next()).getAlerts());
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        Collections.sort(alerts);
        return alerts;
    }

    /**
     * Any stored run type other than 0 or -1 is reset to 0. For example, 2 becomes 0, which counts
     * as enabled in isServiceEnabled. Nothing is written when the key is absent.
     */
    public static void normalizeRunType() {
        JSONObject workspace = WorkspaceManager.getInstance().getWorkspace();
        try {
            if (workspace.has("alertServiceRunType")) {
                int runType = workspace.getInt("alertServiceRunType");
                if (!(runType == 0 || runType == -1)) {
                    runType = 0;
                }
                workspace.put("alertServiceRunType", runType);
                WorkspaceManager.getInstance().applyWorkspace(workspace);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The #number# placeholder in the message is replaced with the limit.
     */
    public static void showAlertLimitWarning(Context context) {
        try {
            // 250 matches the count <= 250 check in evaluateAlerts.
            AppHelper.showToastMessage(context.getString(StringIds.alertLimitMessage).replace("#number#", Integer.toString(250)), Toast.LENGTH_LONG, Gravity.BOTTOM);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Listeners run on the main thread while the listeners lock is held. Adding
     * or removing listeners from inside onAlertChanged would modify the list mid-iteration.
     */
    private static void notifyListeners(IAlert alert) {
        Runnable notifier = new Runnable() {
            public void run() {
                synchronized (listeners) {
                    Iterator iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        ((AlertListener) iterator.next()).onAlertChanged(alert);
                    }
                }
            }
        };

        new Handler(Looper.getMainLooper()).post(notifier);
    }

    /**
     * Returns the one queue shared by all bundles and started or stopped by this class.
     */
    public static ServiceRequestQueue getService() {
        return service;
    }

    /**
     * A missing or unreadable run type counts as 0, so the service is on unless the value is
     * exactly -1.
     */
    public static boolean isServiceEnabled(Context context) {
        JSONObject workspace = WorkspaceManager.getInstance().getWorkspace();
        int runType = 0;
        try {
            if (workspace.has("alertServiceRunType")) {
                runType = workspace.getInt("alertServiceRunType");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return runType != -1;
    }
}
