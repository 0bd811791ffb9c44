package com.ralvevex.ChartPro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MarketDataServer;

/** Runs the app against the market-data stand-in: starts it, points the app's hosts at it, and waits for the screen. */
public final class AppRun {
    private AppRun() {
    }

    /** Starts the stand-in on a free port and points the providers' hosts at it. */
    public static MarketDataServer startServer() throws Exception {
        MarketDataServer server = new MarketDataServer(0, 75);
        server.start();
        System.setProperty("chartpro.hosts", server.getBaseUrl());
        return server;
    }

    /** Runs the main looper while background requests answer, until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    /** The texts of the shown views of a screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
