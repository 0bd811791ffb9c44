/*
 * Keeps the sign-in state of a trading portfolio that ChartManager finds by name. Tokens are kept
 * encrypted in shared preferences under AppHelper.prefsLock and are then either handed to the
 * broker or replaced by starting a sign-in activity. login reads and decrypts the stored tokens,
 * applies the live-mode flag, and then passes the credentials on or starts an activity.
 * saveCredentials stores only a complete set, forwards the values to the broker, and when nothing
 * was stored clears the entries and calls login again. Most methods call getBroker() without a
 * null check, so the portfolio has to be registered before they run.
 */
package provider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import app.provider.ApiKeyStore;

import com.ralvevex.ChartPro.PlatformCommon.Providers.TradeStationLogin;
import com.ralvevex.ChartPro.PlatformCommon.Providers.TradeStationOAuth;
import com.ralvevex.ChartPro.PlatformCommon.TradeStationSetup;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.FeatureRegistry;
import com.ralvevex.ChartProCommon.Service.ChartManager;

import indicators.TradingBridge;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;

public abstract class TradeStationAuth {
    /**
     * Written only by updateMode; initIfEnabled reads it through isEnabled.
     */
    private static boolean tradingEnabled;

    /**
     * The code exchange runs on a new thread so the caller is not blocked; nothing is reported
     * back, and a missing broker throws on that thread.
     */
    public static void updateInBackground(String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getBroker().exchangeAuthCode(code);
            }
        }).start();
    }

    public static String getEncryptionKey() {
        return "ENCRYPTION_KEY_PLACEHOLDER";
    }

    /**
     * A null input returns null without touching the cipher, and any decryption failure is printed
     * and also gives null; the key is built again on every call from getEncryptionKey.
     */
    private static String decrypt(String str) {
        String res = null;

        if(str != null)
            try {
                res = TradingBridge.decrypt(str, new TradingBridge.KeySupplier() {
                    @Override
                    public SecretKey getKey() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
                        return TradingBridge.createDesKey(TradeStationAuth.getEncryptionKey());
                    }
                });
            } catch(Throwable ex) {
                ex.printStackTrace();
            }

        return res;
    }

    /**
     * Any failure is printed and gives null, which saveCredentials would then store as the token
     * value.
     */
    private static String encrypt(String str) {
        String res = null;

        try {
            res = TradingBridge.encrypt(str, new TradingBridge.KeySupplier() {
                @Override
                public SecretKey getKey() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
                    return TradingBridge.createDesKey(TradeStationAuth.getEncryptionKey());
                }
            });
        } catch(Throwable ex) {
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * Returns null when no portfolio of that name is registered, and throws ClassCastException if
     * it is of another type.
     */
    private static TradeStationBroker getBroker() {
        return (TradeStationBroker)ChartManager.getInstance().findPortfolio("TradeStation");
    }

    public static String getClientId() {
        return "CLIENT_ID_PLACEHOLDER";
    }

    /**
     * Providers are registered only while trading is enabled and the broker is still missing, so
     * later calls do nothing once it exists.
     */
    public static void initIfEnabled() {
        if(isEnabled() && getBroker() == null)
            ApiKeyStore.registerProviders(ChartApplication.getAppContext());
    }

    public static boolean isLiveTrading() {
        return getBroker().isLiveMode();
    }

    public static boolean needsLogin() {
        return !getBroker().getSession();
    }

    public static boolean isEnabled() {
        return tradingEnabled;
    }

    public static void login() {
        if(!needsLogin())
            return;

        // The activity chosen below depends on whether the application context is a
        // TradeStationSetup.
        boolean asClient = ChartApplication.getAppContext() instanceof TradeStationSetup;
        Log.d(TradeStationAuth.class.getName(), "Login request");

        String userId;
        String refreshToken;
        String accessToken;
        // All stored values are read under the same lock that saveCredentials and setLiveTrading
        // write under, so the tokens and the mode come from one consistent state.
        synchronized (AppHelper.prefsLock) {
            SharedPreferences prefs = ChartApplication.getAppContext().getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
            refreshToken = prefs.getString("tradeRefreshToken", null);
            accessToken = prefs.getString("tradeAccessToken", null);
            userId = prefs.getString("tradeUserId", null);
            // Live mode is the default when the flag was never stored.
            boolean liveTrading = prefs.getBoolean("tsLiveTrading", true);

            // decrypt catches its own errors and returns null, so a token that fails to decrypt
            // leads to the sign-in activity below.
            try {
                if (refreshToken != null)
                    refreshToken = decrypt(refreshToken);

                if (accessToken != null)
                    accessToken = decrypt(accessToken);
            } catch (Throwable ex) {
                ex.printStackTrace();
                refreshToken = null;
                accessToken = null;
            }

            getBroker().setLiveMode(liveTrading);
        }

        // Both tokens are required; userId may still be null when passed on.
        if (refreshToken != null && accessToken != null)
            getBroker().setCredentials(refreshToken, accessToken, userId);
        else
            ChartApplication.getAppContext().startActivity(new Intent(ChartApplication.getAppContext(), asClient? TradeStationOAuth.class : TradeStationLogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * All-null values make saveCredentials clear the broker, show a message, remove the stored
     * entries and call login, which opens sign-in if no session remains.
     */
    public static void logout() {
        saveCredentials(null, null, null);
    }

    public static void saveCredentials(String refreshToken, String accessToken, String userId) {
        boolean saved = false;

        try {
            synchronized (AppHelper.prefsLock) {
                SharedPreferences prefs = ChartApplication.getAppContext().getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
                // A partial set is never stored; the broker still receives it below, and the
                // stored entries are then removed.
                if (refreshToken != null && accessToken != null && userId != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("tradeRefreshToken", encrypt(refreshToken));
                    editor.putString("tradeAccessToken", encrypt(accessToken));
                    editor.putString("tradeUserId", userId);
                    editor.commit();
                    saved = true;
                }

                getBroker().setCredentials(refreshToken, accessToken, userId);
            }
        } catch(Throwable ex) {
            ex.printStackTrace();
        }

        // The message resource is shown only when all three values are null, meaning a logout.
        if(accessToken == null && refreshToken == null && userId == null)
            try {
                AppHelper.showToastResource(2131887095, Toast.LENGTH_LONG);
            } catch(Throwable ex) {
                ex.printStackTrace();
            }

        // login returns at once if the broker still reports a session, so the user is prompted
        // only when no session remains.
        if(!saved) {
            synchronized (AppHelper.prefsLock) {
                SharedPreferences.Editor editor = ChartApplication.getAppContext().getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE).edit();
                editor.remove("tradeRefreshToken");
                editor.remove("tradeAccessToken");
                editor.remove("tradeUserId");
                editor.commit();
            }
            login();
        }
    }

    /**
     * Other features are ignored, so only a TRADING update can change tradingEnabled.
     */
    public static void updateMode(FeatureRegistry.Feature feature) {
        if(feature == FeatureRegistry.Feature.TRADING)
            tradingEnabled = FeatureRegistry.instance.isPurchased(feature);
    }

    /**
     * Opens an external page with ACTION_VIEW; the context must be able to start activities.
     */
    public static void openAccountSignup(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://getstarted.tradestation.com/newaccount/preaccount_survey.aspx?offer=OFFER_CODE")));
    }

    /**
     * Nothing is written when the mode is unchanged; the stored flag and the broker mode are
     * updated together under the lock so that login later reads the same mode.
     */
    public static void setLiveTrading(boolean value) {
        if(isLiveTrading() != value) {
            synchronized (AppHelper.prefsLock) {
                SharedPreferences.Editor editor = ChartApplication.getAppContext().getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE).edit();
                editor.putBoolean("tsLiveTrading", value);
                editor.commit();
                getBroker().setLiveMode(value);
            }
        }
    }

    public static void openFundTransfer(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://clientcenter.tradestation.com/support/Transfer_Funds_Cashiering.aspx#")));
    }
}
