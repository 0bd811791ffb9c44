/*
 * Opens the key screen from the main menu three times against the same main screen, and after each
 * close checks what the key store holds. The screen saves its choice when it is left by Up or by
 * Back, so the order matters: the custom key must be saved before the second opening can show it.
 * The last part seeds the symbol cache with a symbol that has only an old provider code, then runs
 * the migration from the screen. The server is stopped in finally.
 */
package com.ralvevex.ChartPro.PlatformCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.R;
import com.ralvevex.ChartPro.RealTabHost;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.SymbolView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.provider.ApiKeyStore;
import standin.MarketDataServer;

/** The AlphaVantage key screen from the main menu: default or custom key saved on Up or Back, and the Google-code migration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class AlphaVantageSetupTest {

    // Each menu click queues one start, which started() pops. If no start was queued it gives
    // null, and the build cannot use that.
    private AlphaVantageSetup open(SymbolView main) {
        shadowOf(main).clickMenuItem(R.id.alphaVantage);
        return Robolectric.buildActivity(AlphaVantageSetup.class, AppRun.started(AlphaVantageSetup.class)).setup().get();
    }

    @Test
    public void keyIsDefaultOrCustomSavedOnBackAndGoogleCodesMigrate() throws Exception {
        MarketDataServer server = AppRun.startServer();
        try {
            SymbolView main = Robolectric.buildActivity(SymbolView.class).setup().get();
            AlphaVantageSetup setup = open(main);
            // A fresh install starts on the default key.
            assertTrue(((RadioButton) setup.findViewById(R.id.default_key_radio)).isChecked());
            ((RadioButton) setup.findViewById(R.id.custom_key_radio)).setChecked(true);
            ((EditText) setup.findViewById(R.id.api_key)).setText("MY-OWN-KEY");
            // Up saves the custom key and closes the screen.
            shadowOf(setup).clickMenuItem(android.R.id.home);
            assertTrue(setup.isFinishing());
            assertEquals("MY-OWN-KEY", ApiKeyStore.getApiKey(RuntimeEnvironment.getApplication()));

            setup = open(main);
            assertEquals("MY-OWN-KEY", ((EditText) setup.findViewById(R.id.api_key)).getText().toString());
            ((RadioButton) setup.findViewById(R.id.default_key_radio)).setChecked(true);
            // Back with the default choice selected stores the default key string again.
            setup.onBackPressed();
            assertEquals("YOUR_ALPHA_VANTAGE_API_KEY", ApiKeyStore.getApiKey(RuntimeEnvironment.getApplication()));

            // Only the old provider's lower-case code is set, and history comes from that
            // provider.
            SymbolDetails ibm = new SymbolDetails("IBM", "NYSE", null, "Google");
            ibm.putProviderCode("Google", "ibm");
            ibm.setHistoryDataProvider("Google");
            SymbolDataCache.getInstance().add(ibm);
            setup = open(main);
            setup.findViewById(R.id.migrate_symbols).performClick();
            // The migration asks first. The positive button starts it, and idling the looper lets
            // it finish before the toast is read.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(setup.getString(R.string.migration_complete), ShadowToast.getTextOfLatestToast());
            // The new code is the upper-case symbol, and history moves to the new provider.
            assertEquals("IBM", ibm.getProviderCode("AlphaVantage"));
            assertEquals("AlphaVantage", ibm.getHistoryDataProvider());
        } finally {
            server.stop();
        }
    }
}
