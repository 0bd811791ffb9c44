/*
 * A fresh local server and main screen are made before each test, and the server is stopped after.
 * One test walks the menu to the package list, opens each package's screen from its row, and
 * presses buy, which the store answers as unavailable. The other test calls the gated features
 * through ChartCore while nothing is bought. It checks that they refuse or lead to the purchase
 * screen.
 */
package com.ralvevex.ChartPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ralvevex.ChartProCommon.AdsFullScreen;
import com.ralvevex.ChartProCommon.Misc.FeatureRegistry;
import com.ralvevex.ChartProCommon.PurchasePackagesScreen;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.SymbolView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import core.ChartCore;
import standin.MarketDataServer;

/** The purchase screens from the main menu, and the gated screens, while the store answers unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class PurchaseTest {
    private MarketDataServer server;
    private SymbolView main;

    @Before
    public void start() throws Exception {
        server = AppRun.startServer();
        main = Robolectric.buildActivity(SymbolView.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void packagesListEachFeatureAndTheFlowStaysUnpaid() {
        // Each screen is built from the start its click queued.
        shadowOf(main).clickMenuItem(R.id.menuPurchase);
        PurchasePackagesScreen packages = Robolectric.buildActivity(PurchasePackagesScreen.class, AppRun.started(PurchasePackagesScreen.class)).setup().get();
        List<String> texts = AppRun.texts(packages);
        assertTrue(texts.toString(), texts.contains(packages.getString(R.string.advanced_features)));
        assertTrue(texts.toString(), texts.contains(packages.getString(R.string.trading)));
        ViewGroup rows = packages.findViewById(R.id.packages_container);
        // There are two rows: the second opens the trading screen and the first opens the offer
        // screen.
        assertEquals(2, rows.getChildCount());

        rows.getChildAt(1).findViewById(R.id.buy_button).performClick();
        PurchaseTradingScreen trading = Robolectric.buildActivity(PurchaseTradingScreen.class, AppRun.started(PurchaseTradingScreen.class)).setup().get();
        assertTrue(AppRun.texts(trading).contains(trading.getString(R.string.trading_message)));
        rows.getChildAt(0).findViewById(R.id.buy_button).performClick();
        PurchaseScreen offer = Robolectric.buildActivity(PurchaseScreen.class, AppRun.started(PurchaseScreen.class)).setup().get();
        assertTrue(AppRun.texts(offer).contains(offer.getString(R.string.package_not_purchased)));

        // Buying fails with a toast. Nothing is marked bought, and the button stays visible for
        // another try.
        offer.findViewById(R.id.purchase_button).performClick();
        assertEquals(offer.getString(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(FeatureRegistry.instance.isPurchased(FeatureRegistry.Feature.PREMIUM_YEARLY));
        assertEquals(View.VISIBLE, offer.findViewById(R.id.purchase_button).getVisibility());
    }

    @Test
    public void gatedScreensLeadToPurchaseScreenWhileUnpaid() {
        // Theme 1 is refused without a purchase.
        assertFalse(ChartCore.getSettings().isThemeAllowed(main, 1));
        ChartCore.getSettings().exportWorkspace(main, Intent.ACTION_CREATE_DOCUMENT, 1);
        // False means the indicator is refused.
        assertFalse(ChartCore.getIndicators().checkAndPromptIndicator(100));
        ChartCore.getAlerts().openAlertList(main, new SymbolDetails("IBM", "", null, "Yahoo"));
        List<String> opened = new ArrayList<>();
        // Drains every queued start and skips ad screens, which the main screen may start on its
        // own. An intent without a component gives null in the compare and is kept as the string
        // null.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            if (!AdsFullScreen.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName()))
                opened.add(String.valueOf(i.getComponent()));
        // The calls above must together have queued exactly four purchase-screen starts and
        // nothing else.
        assertEquals(Collections.nCopies(4, new ComponentName(main, PurchaseScreen.class).toString()), opened);
        // A period of 5000 is refused as well.
        assertFalse(ChartCore.getSettings().isPeriodAllowed(5000));
    }
}
