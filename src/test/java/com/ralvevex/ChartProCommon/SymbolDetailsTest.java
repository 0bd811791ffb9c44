/*
 * Opens a watch-list row's SymbolDetails from the main screen, waits for its fundamentals, edits
 * the properties tab and presses Back. It then checks the SymbolDetails kept in SymbolDataCache
 * and the text the main screen shows. A provider's code is set by handing the details screen a
 * search result directly, and the help screen is checked for text. The second test checks that an
 * intraday provider outside the spinner's choices survives a save.
 */
package com.ralvevex.ChartProCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.RealTabHost;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** A watch-list row's details as its row menu opens them: fundamentals from the stand-in, edits saved on Back and read by the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SymbolDetailsTest {
    // Screens::reset keeps one test's saved edits from reaching the next.
    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn(Screens::reset);

    @Test
    public void detailsShowFundamentalsAndEditsAreSavedOnBackAndShownInTheList() throws Exception {
        SymbolView main = Screens.main();
        ListView list = main.findViewById(ViewIds.quickWatchList);
        AbstractSymbolListAdapter rows = (AbstractSymbolListAdapter) list.getAdapter();
        // The row's code is the cache key the saved details are read back by.
        String code = (String) rows.getItemAt(0);
        com.ralvevex.ChartProCommon.SymbolDetails details = openFirstRow(main, list);

        TextView marketCap = details.findViewById(R.id.markCapEdit);
        // Fundamentals load in the background, so this waits for the market cap text.
        assertTrue(AppRun.waitFor(() -> marketCap.getText().length() > 0, 5000));
        assertTrue(((TextView) details.findViewById(R.id.symbolDescription)).getText().length() > 0);

        TabLayout tabs = details.findViewById(R.id.tab_layout);
        assertEquals(details.getString(R.string.symbol_details_properties_page_title), tabs.getTabAt(0).getText());
        tabs.getTabAt(1).select();
        // The properties page's views are looked up after the tab is selected and may not exist at
        // once, so this waits for them.
        AppRun.waitFor(() -> details.findViewById(R.id.decimalsEdit) != null, 2000);
        ((TextView) details.findViewById(R.id.decimalsEdit)).setText("3");
        ((TextView) details.findViewById(R.id.displayNameEdit)).setText("Alpha");
        Spinner history = details.findViewById(R.id.historyProviderList);
        // The test takes the spinner's position 1 to hold ChartManager's second provider name.
        String provider = (String) ChartManager.getInstance().getNames().get(1);
        history.setSelection(1);
        // a provider's own code, picked through the search its row opens
        TableLayout table = details.findViewById(R.id.dataProvidersTable);
        // The row's button starts AddSymbol; rather than build that screen, the test hands back a
        // result holding one SearchInfo in an array under ActivityResult.
        table.getChildAt(1).findViewById(R.id.changeProviderSymbol).performClick();
        Intent search = shadowOf(details).getNextStartedActivity();
        assertEquals(AddSymbol.class.getName(), search.getComponent().getClassName());
        SearchInfo found = new SearchInfo("MSFT", "Microsoft", "NASDAQ", "EQUITY", "MSFT", provider);
        shadowOf(details).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("ActivityResult", new SearchInfo[] {found}));

        details.findViewById(R.id.helpButton).performClick();
        Activity help = Screens.opened(details);
        assertTrue(help instanceof SymbolDetailsHelp);
        assertFalse(AppRun.texts(help).isEmpty());

        Screens.back(details, main);
        // Back gives RESULT_OK, and the edits are in the cache afterwards.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        SymbolDetails saved = SymbolDataCache.getInstance().get(code);
        assertEquals(3, saved.getFraction());
        assertEquals(provider, saved.getHistoryDataProvider());
        // The stored code is the one ChartManager resolves from the search result, not the raw
        // symbol.
        assertEquals(ChartManager.getInstance().resolveSearchCode(provider, found), saved.getProviderCode(provider));
        // The main screen shows the new display name.
        assertTrue(AppRun.texts(main).contains("Alpha"));
    }

    @Test
    public void anIntradayProviderTheSpinnerDoesNotOfferIsKeptOnSave() throws Exception {
        SymbolView main = Screens.main();
        ListView list = main.findViewById(ViewIds.quickWatchList);
        AbstractSymbolListAdapter rows = (AbstractSymbolListAdapter) list.getAdapter();
        String code = (String) rows.getItemAt(0);
        SymbolDetails info = SymbolDataCache.getInstance().get(code);
        // the row's own provider, which has no intraday history, as the provider selected when the symbol was added
        String provider = info.getDataProvider();
        // The row's own provider is not among the intraday choices, so the spinner cannot show it;
        // saving must keep it all the same.
        assertFalse(ChartManager.getInstance().containsItem(provider, info));
        info.setIntradayDataProvider(provider);
        com.ralvevex.ChartProCommon.SymbolDetails details = openFirstRow(main, list);

        ((TabLayout) details.findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppRun.waitFor(() -> details.findViewById(R.id.decimalsEdit) != null, 2000);
        ((TextView) details.findViewById(R.id.decimalsEdit)).setText("3");
        Screens.back(details, main);
        SymbolDetails saved = SymbolDataCache.getInstance().get(code);
        assertEquals(3, saved.getFraction());
        assertEquals(provider, saved.getIntradayDataProvider());
    }

    /** Opens the first row's details through its row menu. */
    private static com.ralvevex.ChartProCommon.SymbolDetails openFirstRow(SymbolView main, ListView list) throws Exception {
        // Builds a fresh row from the adapter instead of searching laid-out children, then clicks
        // the view tagged 1 inside it to open the details.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(ViewIds.r2).findViewWithTag("1").performClick();
        return Screens.opened(main);
    }
}
