/*
 * Drives the main screen and the push-message service under Robolectric and checks how the app
 * handles ads and pushed messages. Each test starts a fresh local market-data server through the
 * rule. It builds the screens from the intents the app queued, and reads the results from shadows,
 * toasts and the ChartProSettings preferences. The last test depends on an order: the image push
 * must be stored before the main screen is built again, because that start is what shows the
 * stored ad and then clears it.
 */
package com.ralvevex.ChartPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvevex.ChartProCommon.AdsFullScreen;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.FeatureRegistry;
import com.ralvevex.ChartProCommon.Service.AdvertismentData;
import com.ralvevex.ChartProCommon.Service.ChartProGcmListenerService;
import com.ralvevex.ChartProCommon.SymbolView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;


/** Ads and push messages: the consent question, the house ad and the two kinds of push message. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class AdsAndPushTest {
    // Before and after each test this starts the local server and points the app's hosts at it;
    // with null there is no extra reset step.
    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn(null);
    private final Application app = RuntimeEnvironment.getApplication();


    @Test
    public void consentQuestionAtStartAndTheAdFreeAnswerOpensThePurchase() {
        // setup() runs create through resume, so the consent question is already up when it
        // returns.
        Robolectric.buildActivity(SymbolView.class).setup();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(form);
        // The question offers three answers. Index 2 is the ad-free one, which asks for the
        // purchase, and the store here reports the purchase as unavailable.
        assertEquals(3, shadowOf(form).getItems().length);
        shadowOf(form).clickOnItem(2);
        assertEquals(app.getString(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(FeatureRegistry.instance.isPurchased(FeatureRegistry.Feature.PREMIUM_YEARLY));
    }

    @Test
    public void houseAdIsFetchedAndShownFullScreen() throws Exception {
        Robolectric.buildActivity(SymbolView.class).setup();
        // A one-element array lets the lambda hand the found intent out, since a lambda may only
        // capture effectively final locals.
        Intent[] ad = new Intent[1];
        // started() pops queued starts until it meets the ad screen, so any other screens started
        // before it are dropped. The ad is fetched in the background, hence the wait.
        assertTrue(AppRun.waitFor(() -> (ad[0] = AppRun.started(AdsFullScreen.class)) != null, 10000));
        AdsFullScreen screen = Robolectric.buildActivity(AdsFullScreen.class, ad[0]).setup().get();
        ImageView image = (ImageView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The id of the shown ad is stored as the last one.
        assertEquals(1, AppHelper.getLastAdsId(app));
        // Tapping the image opens the ad's link and closes the ad screen.
        image.performClick();
        assertEquals("http://127.0.0.1/ads/premium", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
    }

    // Sends a message as if it came in on the ads topic. The pairs are extra keys and values in
    // turn, so an odd count throws at pairs[i + 1]. startCommand(0, 1) hands the intent to the
    // service with no flags and start id 1.
    private void push(String msgType, String... pairs) {
        Intent message = new Intent().putExtra("from", "/topics/adsForFree").putExtra("msgType", msgType).putExtra("title", "ChartPro");
        for (int i = 0; i < pairs.length; i += 2) message.putExtra(pairs[i], pairs[i + 1]);
        Robolectric.buildService(ChartProGcmListenerService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void pushTextIsANotificationThatOpensTheAppAndAnImageIsStoredAsAnAd() throws Exception {
        // Grants the notification permission so the service is allowed to post the notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("text", "message", "New indicators are out");
        assertTrue(AppRun.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1, 5000));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("ChartPro", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New indicators are out", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A pending intent can hold a stack of intents; the last one is the screen it brings up.
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(SymbolView.class.getName(), opens[opens.length - 1].getComponent().getClassName());

        // The image is served by the local server so the service can download it; the result is
        // written as JSON under adsData.
        push("image", "image", standIn.server().getBaseUrl() + "/ads/2.png", "link", "http://127.0.0.1/ads/alerts");
        assertTrue(AppRun.waitFor(() -> app.getSharedPreferences("ChartProSettings", 0).contains("adsData"), 5000));
        AdvertismentData stored = AdvertismentData.createFromObject(new JSONObject(app.getSharedPreferences("ChartProSettings", 0).getString("adsData", null)));
        assertEquals("http://127.0.0.1/ads/alerts", stored.getUrl());
        assertEquals(320, stored.getBitmap().getWidth());

        // the next screen start shows it full screen (beside the house ad), once
        Robolectric.buildActivity(SymbolView.class).setup();
        List<String> links = new ArrayList<>();
        // Ad screens for both the house ad and the pushed ad get queued, so each queued one is
        // drained and its link collected until the pushed ad's link shows up.
        assertTrue(AppRun.waitFor(() -> {
            for (Intent i; (i = AppRun.started(AdsFullScreen.class)) != null; ) links.add(((AdvertismentData) i.getParcelableExtra("data")).getUrl());
            return links.contains("http://127.0.0.1/ads/alerts");
        }, 5000));
        // Showing the stored ad removes it, so a later start does not show it again.
        assertFalse(app.getSharedPreferences("ChartProSettings", 0).contains("adsData"));
    }
}
