/*
 * Runs GeneralSettings as the main SymbolView's menu opens it. It checks that choices reach the
 * workspace JSON, SubscriptionHub and the quick-watch list once Back returns to the main screen.
 * The static helpers find the shown preference fragment that holds a key, click its row, pick a
 * list entry from the dialog it opens, and answer activities the screen starts. Tests cover the
 * phone and tablet (xlarge-land) layouts, export gated by a premium flag, import, account sync
 * against a newer copy held by the service, and a refresh interval stored before start-up. The
 * "ChartProSettings" shared preferences are written directly to set up state and read directly to
 * observe it.
 */
package com.ralvevex.ChartProCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.PurchaseScreen;
import com.ralvevex.ChartProCommon.Misc.FeatureRegistry;
import com.ralvevex.ChartPro.RealTabHost;
import com.ralvevex.ChartProCommon.Service.SubscriptionHub;

import core.ChartCore;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;


/** The settings screen as SymbolView's menu opens it: values saved on Back and applied by the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class GeneralSettingsTest {
    // Holds the exported workspace file; JUnit deletes the folder after each test.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    // The rule is given Screens::reset as its reset step.
    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn(Screens::reset);

    /** Clicks the preference's row; a list preference then has its entry picked in the dialog it shows. */
    static void choose(GeneralSettings settings, String key, int entry) throws Exception {
        ListView list = pane(settings, key).getListView();
        ListAdapter a = list.getAdapter();
        // Searches the adapter by key instead of using a fixed position, because positions differ
        // between the phone and tablet layouts. Every row whose preference has the key is clicked.
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) list.performItemClick(null, i, i);
        // An entry of -1 means the row acts on the click alone, such as a toggle or an action, so
        // no dialog is answered.
        if (entry >= 0) {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            d.getListView().performItemClick(null, entry, entry);
            d.dismiss(); // the list posts this to a window Robolectric does not lay out
        }
        // Runs main-looper tasks due within the next second, so work posted by the click has run
        // before the test goes on.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The shown section holding the preference: the one screen of a phone, or the header opened on a tablet. */
    static PreferenceFragment pane(GeneralSettings settings, String key) {
        // Only added fragments are searched, so a tablet section that has been replaced is
        // skipped. The method returns null when no shown section has the key, and callers then
        // fail with a NullPointerException.
        for (Fragment f : settings.getFragmentManager().getFragments())
            if (f.isAdded() && ((PreferenceFragment) f).findPreference(key) != null) return (PreferenceFragment) f;
        return null;
    }

    static GeneralSettings openSettings(SymbolView main) throws Exception {
        shadowOf(main).clickMenuItem(ViewIds.menuSettings);
        // Screens.opened returns the settings screen that the menu click started.
        return Screens.opened(main);
    }

    @Test
    public void settingsAreSavedOnBackAndApplied() throws Exception {
        SymbolView main = Screens.main();
        GeneralSettings settings = openSettings(main);
        choose(settings, "refreshInterval", 3);
        choose(settings, "removeClosed", -1);
        choose(settings, "quickWatchSort", 2);
        choose(settings, "alertService", 1);
        Screens.back(settings, main);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(60000, SubscriptionHub.getRefreshInterval());
        JSONObject ws = WorkspaceManager.getInstance().getWorkspace();
        assertTrue(ws.getBoolean("removeClosedTransactions"));
        assertEquals(-1, ws.getInt("alertServiceRunType"));
        assertEquals(2, ws.getJSONObject("headerSortIndex").getInt("0"));
        AbstractSymbolListAdapter rows = (AbstractSymbolListAdapter) ((ListView) main.findViewById(ViewIds.quickWatchList)).getAdapter();
        // More than two rows are required, so the order check below compares at least two adjacent
        // pairs.
        assertTrue(rows.getCount() > 2);
        // Each earlier row must compare greater than or equal to the next row by
        // compareDisplayName, which is the order that sort entry 2 is expected to give.
        for (int i = 1; i < rows.getCount(); i++)
            assertTrue(SymbolDataCache.getInstance().get((String) rows.getItemAt(i - 1))
                    .compareDisplayName(SymbolDataCache.getInstance().get((String) rows.getItemAt(i))) >= 0);
    }

    /** Answers the document picker or account chooser the screen started with the given action. */
    static void answer(Activity screen, String action, Intent data) {
        Intent picker = shadowOf(screen).getNextStartedActivity();
        // The account chooser is answered with a null action, so for that case the started intent
        // must carry no action.
        assertEquals(action, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, data);
    }

    static String value(GeneralSettings settings, String key) {
        // Reads the preference's current value from the shown section; a key that is not a
        // ListPreference throws ClassCastException.
        return ((ListPreference) pane(settings, key).findPreference(key)).getValue();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletHeadersEachOpenTheirSectionAndTheOpenedOnesAreSaved() throws Exception {
        SymbolView main = Screens.main();
        GeneralSettings settings = openSettings(main);
        ListView headers = settings.getListView();
        assertEquals(4, headers.getAdapter().getCount());
        choose(settings, "removeClosed", -1);
        headers.performItemClick(null, 3, 3);
        // Gives the fragment change started by the header click a turn, so the new section is
        // added before choose searches it.
        AppRun.waitFor(() -> false, 0);
        choose(settings, "alertService", 1);
        Screens.back(settings, main);
        JSONObject ws = WorkspaceManager.getInstance().getWorkspace();
        assertTrue(ws.getBoolean("removeClosedTransactions"));
        assertEquals(-1, ws.getInt("alertServiceRunType"));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void aBackgroundSyncBeforeTheTabletOpensItsDataSyncSectionKeepsTheScreenOpen() throws Exception {
        SymbolView main = Screens.main();
        SharedPreferences prefs = main.getSharedPreferences("ChartProSettings", 0);
        prefs.edit().remove("lastSyncTime").commit();
        ChartCore.getSettings().setWorkspaceKey(ACCOUNT);
        GeneralSettings settings = openSettings(main);
        // the sync thread's step; its answer reaches the screen from the service's thread
        WorkspaceManager.getInstance().syncQuietly();
        assertTrue(AppRun.waitFor(() -> prefs.getLong("lastSyncTime", 0) > 0, 5000));
        AppRun.waitFor(() -> false, 200);
        assertFalse(settings.isFinishing());
    }

    @Test
    public void exportIsPremiumAndImportBringsTheExportedWorkspaceBack() throws Exception {
        SymbolView main = Screens.main();
        GeneralSettings settings = openSettings(main);
        choose(settings, "exportWorkspace", -1);
        assertEquals(PurchaseScreen.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // paid, kept the way the billing registry keeps a purchase
        main.getSharedPreferences("ChartProSettings", 0).edit().putBoolean("premiumYearly", true).commit();
        // Re-reads the stored purchase states, so the flag written just above takes effect without
        // restarting.
        FeatureRegistry.instance.loadStates();
        File file = new File(tmp.getRoot(), "workspace.cprodat");
        choose(settings, "exportWorkspace", -1);
        answer(settings, Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(Uri.fromFile(file)));
        assertTrue(AppRun.waitFor(() -> file.length() > 0, 5000));
        assertTrue(new JSONObject(new String(Files.readAllBytes(file.toPath()))).has("quickWatch"));

        choose(settings, "refreshInterval", 3);
        choose(settings, "importWorkspace", -1);
        answer(settings, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(file)));
        String imported = settings.getString(StringIds.workspaceImported);
        assertTrue(AppRun.waitFor(() -> imported.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("30000", value(settings, "refreshInterval"));
        Screens.back(settings, main);
        assertEquals(30000, WorkspaceManager.getInstance().getWorkspace().getLong("refreshInterval"));
    }

    @Test
    public void syncNowSavesToTheServiceAndANewerCopyThereIsLoadedAndTakenOver() throws Exception {
        SymbolView main = Screens.main();
        SharedPreferences prefs = main.getSharedPreferences("ChartProSettings", 0);
        String olderCopy = prefs.getString("workspace", null);
        // Keeps the clock time of the next save apart from that of the copy just read.
        Thread.sleep(20);
        // device one: a changed setting, then its account and "sync now"
        GeneralSettings settings = openSettings(main);
        choose(settings, "refreshInterval", 3);
        Screens.back(settings, main);
        settings = openSettings(main);
        choose(settings, "account", -1);
        answer(settings, null, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        choose(settings, "syncNow", -1);
        assertTrue(AppRun.waitFor(() -> prefs.getLong("lastSyncTime", 0) > 0, 5000));
        Screens.back(settings, main);
        assertEquals(ACCOUNT, prefs.getString("account", null));

        // device two, same account, holding the older copy: the service has a newer one, which it takes over
        prefs.edit().putString("workspace", olderCopy).remove("lastSyncTime").commit();
        // Clearing the cached workspace makes the next getWorkspace read the older copy back from
        // preferences.
        WorkspaceManager.getInstance().workspace = null;
        assertEquals(30000, WorkspaceManager.getInstance().getWorkspace().getLong("refreshInterval"));
        settings = openSettings(main);
        choose(settings, "syncNow", -1);
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(60000, WorkspaceManager.getInstance().getWorkspace().getLong("refreshInterval"));
        assertEquals(60000, SubscriptionHub.getRefreshInterval());
    }

    @Test
    public void theStoredRefreshIntervalRunsFromTheStart() throws Exception {
        Screens.main();
        SharedPreferences prefs = ChartApplication.getAppContext().getSharedPreferences("ChartProSettings", 0);
        JSONObject stored = new JSONObject(prefs.getString("workspace", null)).put("refreshInterval", 300000L);
        prefs.edit().putString("workspace", stored.toString()).commit();
        WorkspaceManager.getInstance().workspace = null;
        SubscriptionHub.setRefreshInterval(SubscriptionHub.getDefaultRefreshInterval());
        Screens.main();
        assertEquals(300000, SubscriptionHub.getRefreshInterval());
    }

    // One account name serves both the device-one and device-two steps and the background-sync
    // test.
    private static final String ACCOUNT = "trader.one@example.com";
}
