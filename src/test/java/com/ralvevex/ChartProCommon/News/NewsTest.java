/*
 * Checks news three ways: a NewsList started with a symbol extra, an article opened from its first
 * row, and the chart's news panel. The panel is shown because the workspace flag says so, its row
 * text must contrast with its background, and closing it clears the flag. Helpers read the first
 * quick-watch symbol, open the first article and compare its title, and compute a colour's
 * perceived brightness. News arrives asynchronously, so both tests wait up to eight seconds for
 * rows before reading them.
 */
package com.ralvevex.ChartProCommon.News;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.R;
import com.ralvevex.ChartPro.RealTabHost;
import com.ralvevex.ChartProCommon.AbstractSymbolListAdapter;
import com.ralvevex.ChartProCommon.Screens;
import com.ralvevex.ChartProCommon.Chart.FinancialChart;
import com.ralvevex.ChartProCommon.SymbolView;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.WorkspaceManager;
import com.ralvevex.ChartProCommon.Service.NewsItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** A symbol's news from the stand-in, one article opened from the list, and the chart's news panel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class NewsTest {
    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn(Screens::reset);

    static String firstSymbol(SymbolView main) {
        // The first row of the quick-watch adapter gives the symbol string.
        return (String) ((AbstractSymbolListAdapter) ((ListView) main.findViewById(ViewIds.quickWatchList)).getAdapter()).getItemAt(0);
    }

    /** Taps the first news row and opens the article it starts. */
    static void readFirst(Activity screen, ListView news) throws Exception {
        // The item is read before the click, so its title can be compared with what the article
        // shows.
        NewsItem item = (NewsItem) news.getAdapter().getItem(0);
        news.performItemClick(null, 0, 0);
        Activity article = Screens.opened(screen);
        assertEquals(item.getTitle(), ((TextView) article.findViewById(ViewIds.J3)).getText().toString());
        assertTrue(((TextView) article.findViewById(ViewIds.H3)).getText().length() > 0);
    }

    @Test
    public void newsListOfASymbolOpensAnArticle() throws Exception {
        String symbol = firstSymbol(Screens.main());
        // Nothing in the app starts NewsList; it is started with the extra it reads.
        NewsList list = Robolectric.buildActivity(NewsList.class, new Intent().putExtra("symbol", symbol)).setup().get();
        ListView news = list.findViewById(ViewIds.o1);
        // Waits up to eight seconds for the adapter to be set and to hold at least one row.
        assertTrue(AppRun.waitFor(() -> news.getAdapter() != null && news.getAdapter().getCount() > 0, 8000));
        readFirst(list, news);
    }

    /** Perceived brightness of a colour, 0 to 255; the colour's alpha is left aside. */
    static int brightness(int color) {
        // The weights sum to 1000, so white gives 255000/1000 = 255 and pure red gives 76245/1000
        // = 76, with integer division.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    @Test
    public void chartNewsPanelListsNewsAndCloses() throws Exception {
        SymbolView main = Screens.main();
        // The panel opens as the workspace left it.
        WorkspaceManager.getInstance().getWorkspace().put("newsPanelShown", true);
        ListView rows = main.findViewById(ViewIds.quickWatchList);
        // The view tagged "0" inside the first row's r2 area is clicked, which opens the chart for
        // that row.
        rows.getAdapter().getView(0, null, rows).findViewById(ViewIds.r2).findViewWithTag("0").performClick();
        FinancialChart chart = Screens.opened(main);
        View panel = chart.findViewById(R.id.newsPanel);
        ListView news = panel.findViewById(R.id.newsList);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(AppRun.waitFor(() -> news.getAdapter() != null && news.getAdapter().getCount() > 0, 8000));
        // the rows' text reads clearly on what is behind them
        int back = ((ColorDrawable) (news.getBackground() != null ? news.getBackground() : panel.getBackground())).getColor();
        View row = news.getAdapter().getView(0, null, news);
        for (int id : new int[] {android.R.id.text1, android.R.id.text2})
            assertTrue(Math.abs(brightness(((TextView) row.findViewById(id)).getCurrentTextColor()) - brightness(back)) > 125);
        readFirst(chart, news);

        // Closing must hide the panel and store false under newsPanelShown.
        panel.findViewById(R.id.newsPanelClose).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(WorkspaceManager.getInstance().getWorkspace().getBoolean("newsPanelShown"));
    }
}
