package com.ralvevex.ChartProCommon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartProCommon.Service.SubscriptionHub;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Walks the app's screens as a user does: the main screen, the screen a menu or click opens, Back. */
public final class Screens {
    private Screens() {
    }

    /**
     * Leaves the process-wide state a test changed as a fresh start finds it: the workspace, the symbol cache
     * built from it and the refresh interval outlive the test's application.
     */
    public static void reset() {
        SharedPreferences prefs = ChartApplication.getAppContext().getSharedPreferences("ChartProSettings", 0);
        SymbolDataCache.getInstance().reset();
        WorkspaceManager.getInstance().workspace = null;
        WorkspaceManager.getInstance().synced = WorkspaceManager.getInstance().syncPending = WorkspaceManager.getInstance().confirmShowing = false;
        prefs.edit().clear().commit();
        SubscriptionHub.setRefreshInterval(SubscriptionHub.getDefaultRefreshInterval());
    }

    /** The main screen as the launcher starts it. */
    public static SymbolView main() throws Exception {
        SymbolView main = Robolectric.buildActivity(SymbolView.class).setup().get();
        AppRun.waitFor(() -> false, 1500);
        return main;
    }

    /** Builds the screen the caller started last, with the Intent it sent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T opened(Activity caller) throws Exception {
        Intent intent = shadowOf(caller).peekNextStartedActivity();
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(c, shadowOf(caller).getNextStartedActivity()).setup().get();
        AppRun.waitFor(() -> false, 300);
        return screen;
    }

    /** Presses Back on the screen and hands its result to the caller, as the system does. */
    static void back(Activity screen, Activity caller) throws Exception {
        screen.onBackPressed();
        ShadowActivity s = shadowOf(screen);
        shadowOf(caller).receiveResult(screen.getIntent(), s.getResultCode(), s.getResultIntent());
        AppRun.waitFor(() -> false, 200);
    }

    /** Presses the button of the dialog shown last. */
    static void press(int button) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(button) : ((androidx.appcompat.app.AlertDialog) d).getButton(button)).performClick();
        AppRun.waitFor(() -> false, 0);
    }
}
