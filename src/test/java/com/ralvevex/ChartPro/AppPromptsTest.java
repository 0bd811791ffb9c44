/*
 * Each test seeds the app's preferences, builds the main screen, and checks the dialog its start
 * leaves on top. It then checks what the answer wrote back to the same preferences. The local
 * server comes from the rule for each test.
 */
package com.ralvevex.ChartPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralvevex.ChartProCommon.SymbolView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/** The prompts the app variant shows as the main screen starts: rate the app every fifth day, and what is new after an update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class AppPromptsTest {
    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn(null);
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ChartProSettings", 0);


    @Test
    public void rateQuestionOnTheFifthDayOpensTheStore() {
        // A counter one short of five plus a past access date make this start a new day that
        // reaches the count, so the rate question is due. commit() writes the values before the
        // screen reads them.
        prefs.edit().putInt("openRateCounter", 4).putString("lastAccessDate", "2000-01-01").commit();
        SymbolView main = Robolectric.buildActivity(SymbolView.class).setup().get();
        // This is the newest dialog of any kind, here the androidx one.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.rateQuestion), ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so that any start queued by the click is done before it is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.example.app", shadowOf(main).getNextStartedActivity().getDataString());
        // Answering turns the question off and resets the counter to 0.
        assertFalse(prefs.getBoolean("showAppRateQuestion", true));
        assertEquals(0, prefs.getInt("openRateCounter", -1));
    }

    @Test
    public void whatsNewAfterAnUpdate() {
        // A stored version older than the installed one makes the start show what is new.
        prefs.edit().putString("changesShownForVersion", "3.7.8").commit();
        Robolectric.buildActivity(SymbolView.class).setup();
        AlertDialog changes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1.0", ((TextView) changes.findViewById(R.id.versionText)).getText().toString());
        // The stored version moves to the installed one, so the dialog shows once per update.
        assertEquals("3.7.9", prefs.getString("changesShownForVersion", null));
    }
}
