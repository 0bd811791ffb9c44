/*
 * Tests the workspace, a JSONObject that WorkspaceManager builds from the "ChartProSettings"
 * preferences and writes back to them under "workspace". One test puts older versions' keys into
 * the preferences and checks what the rebuilt workspace holds. The other feeds copies to
 * onWorkspaceLoaded and checks that only a newer one, confirmed in a dialog, replaces the local
 * copy. Each test starts and ends with Screens.reset.
 */
package com.ralvevex.ChartProCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.RealTabHost;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.MarketDataServer;

/** The workspace's rules: built and migrated from older versions' settings, and a copy loaded from the service merged in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class WorkspaceManagerTest {
    @Before
    public void start() {
        Screens.reset();
    }

    @After
    public void stop() {
        Screens.reset();
    }

    // Same preferences file that the manager reads its settings from and stores "workspace" in.
    static SharedPreferences prefs() {
        return ChartApplication.getAppContext().getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
    }

    static JSONObject load() {
        // Clearing the cached workspace makes getWorkspace build it again from the preferences,
        // which are changed between loads.
        WorkspaceManager.getInstance().workspace = null;
        return WorkspaceManager.getInstance().getWorkspace();
    }

    @Test
    public void olderVersionsSettingsAreMigratedIntoTheWorkspace() throws Exception {
        // Old-style keys with no "workspace" entry, so the workspace must be made from them.
        prefs().edit().putString("symbolList", "[\"MSFT\"]").putLong("refreshInterval", 60000).putInt("alertServiceRunType", 5).commit();
        JSONObject ws = load();
        assertEquals(60000, ws.getLong("refreshInterval"));
        // Migration does not carry alertServiceRunType 5 over; the workspace holds 0.
        assertEquals(0, ws.getInt("alertServiceRunType"));
        // The bare "MSFT" of the old list becomes a symbol key that ends with it.
        String code = (String) UserDataStore.getQuickWatchSymbols(0).get(0);
        assertTrue(code, SymbolDetails.isKeyFormat(code) && code.endsWith("MSFT"));
        // Building the workspace also stores it, as the same JSON text.
        assertEquals(ws.toString(), prefs().getString("workspace", null));

        // a stored workspace is migrated when it comes from an older version, and kept as it is otherwise
        prefs().edit().putString("workspace", "{\"alertServiceRunType\":5}").commit();
        // A stored workspace with no appVersion counts as older and is migrated, so 5 becomes 0
        // again.
        assertEquals(0, load().getInt("alertServiceRunType"));
        prefs().edit().putString("workspace", "{\"appVersion\":1,\"alertServiceRunType\":5}").commit();
        // With appVersion 1 it is kept, and 5 stays.
        assertEquals(5, load().getInt("alertServiceRunType"));
    }

    @Test
    public void aLoadedCopyReplacesTheLocalOneOnlyWhenNewerAndConfirmed() throws Exception {
        MarketDataServer server = AppRun.startServer();
        try {
            Screens.main();
            WorkspaceManager m = WorkspaceManager.getInstance();
            // Local copy saved at time 1000 with refreshInterval 30000.
            prefs().edit().putString("workspace", "{\"appVersion\":1,\"time\":1000,\"refreshInterval\":30000}").commit();
            load();
            // Remembered so that a dialog opened later can be detected.
            Dialog shown = ShadowDialog.getLatestDialog();
            m.onWorkspaceLoaded(1, "{\"appVersion\":1,\"time\":1000,\"refreshInterval\":60000}");
            AppRun.waitFor(() -> false, 0);
            // A copy with the same time, 1000, opens no new dialog, so the latest dialog is
            // unchanged.
            assertSame(shown, ShadowDialog.getLatestDialog());

            String newer = "{\"appVersion\":1,\"time\":2000,\"refreshInterval\":60000}";
            // Time 2000 is newer than 1000, so the user is asked whether to take it.
            m.onWorkspaceLoaded(2, newer);
            AppRun.waitFor(() -> false, 0);
            Screens.press(DialogInterface.BUTTON_NEGATIVE);
            // Declining keeps the local 30000.
            assertEquals(30000, m.getWorkspace().getLong("refreshInterval"));

            m.onWorkspaceLoaded(3, newer);
            AppRun.waitFor(() -> false, 0);
            // Confirming takes the newer copy: 60000 in memory and in the stored JSON, and the
            // dialog is closed.
            Screens.press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(60000, m.getWorkspace().getLong("refreshInterval"));
            assertEquals(60000, new JSONObject(prefs().getString("workspace", null)).getLong("refreshInterval"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.stop();
        }
    }
}
