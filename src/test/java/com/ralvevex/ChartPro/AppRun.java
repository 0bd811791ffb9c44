package com.ralvevex.ChartPro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.junit.rules.ExternalResource;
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
        return startServer(75);
    }

    /** As startServer(), with the AlphaVantage calls it allows per key and minute. */
    public static MarketDataServer startServer(int callsPerMinute) throws Exception {
        MarketDataServer server = new MarketDataServer(0, callsPerMinute);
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

    /** The next activity of that class that the app started (others started before it are passed over), or null. */
    public static Intent started(Class<?> cls) {
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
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

    /** Starts the stand-in before each test and stops it after; {@code reset}, if given, runs before and after. */
    public static class StandIn extends ExternalResource {
        private final Runnable reset;
        private MarketDataServer server;

        public StandIn(Runnable reset) {
            this.reset = reset;
        }

        public MarketDataServer server() {
            return server;
        }

        @Override
        protected void before() throws Throwable {
            if (reset != null) reset.run();
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
            if (reset != null) reset.run();
        }
    }
}
