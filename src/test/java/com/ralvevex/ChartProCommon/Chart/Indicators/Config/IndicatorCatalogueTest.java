/*
 * Checks the indicator catalogue that IndicatorConfigRegistry returns: its size, order, groups and
 * destination panels. It also checks the gate that hides four advanced indicators and limits
 * panels until a purchase flag is stored. Last, it round-trips every config through chart settings
 * JSON. The gate test pops started intents from the application shadow, so each purchase-screen
 * check sees only starts made since the last read.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ralvevex.ChartPro.PurchaseScreen;
import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.Misc.FeatureRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import core.ChartCore;

import static org.robolectric.Shadows.shadowOf;

/** The indicator catalogue as ChartProApp registers it through ChartCore, its premium gate, and its configs as chart settings store them. */
@RunWith(RobolectricTestRunner.class)
public class IndicatorCatalogueTest {
    /**
     * Root names of the advanced group in catalogue order, since the list comparison below is
     * order-sensitive.
     */
    private static final List<String> PREMIUM = Arrays.asList("AutoTrend", "CP", "WaveTrend", "ZigZag");

    @Test
    public void catalogueHoldsEightyIndicatorsSortedAndGrouped() {
        IndicatorConfig[] all = IndicatorConfigRegistry.getInstance().getAllConfigs();
        assertEquals(80, all.length);
        Map<String, Integer> groups = new TreeMap<>();
        List<String> premium = new ArrayList<>();
        for (int i = 0; i < all.length; i++) {
            IndicatorConfig c = all[i];
            // Descriptions ascend, and equal neighbours are allowed.
            if (i > 0) assertTrue(all[i - 1].getDescription().compareTo(c.getDescription()) <= 0);
            assertFalse(c.getRootName().isEmpty());
            assertFalse(c.getDescription().isEmpty());
            assertTrue(c.getName(), Arrays.asList("_main", "_volume", "_indicators").contains(c.getDestinationPanel()));
            // String.valueOf turns a missing group into the key "null", which a naturally ordered
            // TreeMap would refuse as a real null; the sorted keys keep the string below stable,
            // and its counts add up to 80.
            groups.merge(String.valueOf(c.getGroup()), 1, Integer::sum);
            if ("Advanced indicators".equals(c.getGroup())) premium.add(c.getRootName());
        }
        assertEquals("{Accumulation/Distribution=1, Advanced indicators=4, Bands and channels=3, Bill Williams=6, "
                + "Chaikin=2, Momentum=6, Money flow=1, Moving averages=8, Oscillators=9, Trend=3, Volatility=3, "
                + "Volume=10, null=24}", groups.toString());
        assertEquals(PREMIUM, premium);
    }

    @Test
    public void premiumIndicatorsAndPanelsAreGatedUntilPaid() {
        Application app = RuntimeEnvironment.getApplication();
        IndicatorConfigRegistry registry = IndicatorConfigRegistry.getInstance();
        IndicatorConfig[] all = registry.getAllConfigs();
        IndicatorConfig zigZag = byRoot(all, "ZigZag");

        // Unpaid: a saved chart loses the four premium indicators, picking one opens the purchase screen,
        // and only the first three panels may be used.
        IndicatorConfig[] available = registry.filterAvailableConfigs(all);
        // The 80 configs less the four advanced ones leave 76.
        assertEquals(76, available.length);
        for (IndicatorConfig c : available) assertFalse(PREMIUM.contains(c.getRootName()));
        // Refusing ZigZag also starts the purchase screen, which the next line reads.
        assertNull(ChartCore.getIndicators().filterConfig(zigZag, true));
        assertEquals(PurchaseScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Panel index 2 passes and index 3 fails with a purchase prompt, so indexes 0 to 2 are the
        // usable panels.
        assertTrue(ChartCore.getIndicators().checkAndPromptIndicator(2));
        assertFalse(ChartCore.getIndicators().checkAndPromptIndicator(3));
        assertEquals(PurchaseScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Paid, as the billing registry stores the purchase.
        app.getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE).edit().putBoolean("premiumYearly", true).commit();
        FeatureRegistry.instance.loadStates();
        assertEquals(80, registry.filterAvailableConfigs(all).length);
        assertSame(zigZag, ChartCore.getIndicators().filterConfig(zigZag, true));
        // Index 7 now passes, and no activity is started.
        assertTrue(ChartCore.getIndicators().checkAndPromptIndicator(7));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void everyConfigSurvivesTheEditorCopyAndChartSettingsJson() throws Exception {
        IndicatorConfig[] all = IndicatorConfigRegistry.getInstance().getAllConfigs();
        IndicatorConfig[] copies = new IndicatorConfig[all.length];
        // Edits go to these copies rather than to the instances that the registry's getInstance
        // hands out.
        for (int i = 0; i < all.length; i++) copies[i] = all[i].createCopy();
        // MACD edited as the config editor sets its values: periods and the signal's moving-average type.
        MACDIndicatorConfig macd = (MACDIndicatorConfig) byRoot(copies, "MACD");
        // Elements 0 to 2 are MACD's periods and element 6 is its signal's average type as a code;
        // updateDisplayList rebuilds the name, giving MACD(5,13,4).
        IndicatorElement[] e = macd.getElements();
        e[0].setValue(5);
        e[1].setValue(13);
        e[2].setValue(4);
        e[6].setValue(MACDIndicatorConfig.MovingAverageType.EMA.getCode());
        macd.updateDisplayList();

        ChartSettingsItem item = new ChartSettingsItem("AAPL");
        item.indicatorsJSON = IndicatorConfig.toObjectArray(copies).toString();
        // The whole settings item goes through toJSON and fromJSON before its indicators JSON is
        // parsed back.
        IndicatorConfig[] read = ChartSettingsItem.getIndicators(ChartSettingsItem.fromJSON(item.toJSON()).indicatorsJSON);

        assertEquals(80, read.length);
        for (int i = 0; i < read.length; i++) {
            // Each index keeps the same class, name and object form, so order and values survive
            // the round trip.
            assertSame(copies[i].getClass(), read[i].getClass());
            assertEquals(copies[i].getName(), read[i].getName());
            assertEquals(copies[i].toObject().toString(), read[i].toObject().toString());
        }
        MACDIndicatorConfig back = (MACDIndicatorConfig) byRoot(read, "MACD");
        assertEquals("MACD(5,13,4)", back.getName());
        assertEquals(MACDIndicatorConfig.MovingAverageType.EMA, back.getSignalCalculationType());
    }

    private static IndicatorConfig byRoot(IndicatorConfig[] all, String rootName) {
        for (IndicatorConfig c : all) if (c.getRootName().equals(rootName)) return c;
        // Fails the test with the missing root name when no config matches.
        throw new AssertionError(rootName);
    }
}
