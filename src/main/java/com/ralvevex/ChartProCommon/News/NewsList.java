/*
 * Lists recent news for one symbol. The symbol comes from the intent or from saved state, and its
 * details come from SymbolDataCache. The toolbar title starts with the chart code, and the
 * ListView is handed to a NewsListController that fetches and fills it. Lifecycle callbacks are
 * forwarded to the controller's pause, resume and release. The purchase icon is shown while a
 * fetch is pending and hidden when the controller reports back through onChanged.
 */
package com.ralvevex.ChartProCommon.News;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.MenuRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.SymbolDataCache;

/**
 * Shows list of recent news items of security.
 */
public class NewsList extends BaseAdActivity implements NewsListController.ChangeListener
{
	/**
	 * Written to the saved state so a recreated activity can find it again when the intent has no
	 * "symbol" extra.
	 */
	private String symbol;
    private String stockExchange;
    private NewsListController newsController;

    @Override
    public void onChanged() {
        // The controller calls this straight from onError on whatever thread reports the error, so
        // the view change is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePurchaseIcon();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setAppName("NewsList");
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.P);

        ToolbarPanel panel = getAdsManager();
        panel.setBackVisible(true);

        // The intent extra takes precedence over saved state.
        if (getIntent().hasExtra("symbol"))
            symbol = getIntent().getStringExtra("symbol");
        else if (savedInstanceState != null && savedInstanceState.containsKey("symbol"))
        {
            symbol = savedInstanceState.getString("symbol");
            stockExchange = savedInstanceState.getString("stockExchange");
        }

        SymbolDetails stock = SymbolDataCache.getInstance().get(symbol);
        // This replaces any exchange restored from saved state with the one from the cached
        // details.
        stockExchange = stock.getExchange();

        ChartManager manager = ChartManager.getInstance();
        String chartCode = manager.getCode(stock.getHistoryDataProvider());

        panel.setTitle(chartCode + " " + getString(StringIds.d5));
        // The controller built below starts fetching at once, so the icon stays visible until the
        // first news batch or error arrives.
        showPurchaseIcon();

        // View for listview of items
        ListView listView = (ListView)findViewById(ViewIds.o1);

        newsController = new NewsListController(this, listView, stock);
        newsController.setListener(this);

        initializeAds(ViewIds.e);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(MenuRes.g, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // release clears the controller's listener, so callbacks arriving after destruction no
        // longer reach this activity.
        newsController.release();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        // For this item the icon is shown again and start is called, which only restarts the
        // refresh thread.
        if (item.getItemId() == ViewIds.I2)
       	{
            showPurchaseIcon();
            newsController.start();
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
	protected void onPause()
	{
		super.onPause();
        // Stops the hub while hidden; onResume starts it and its refresh thread again.
        newsController.pause();
	}
	
    @Override
	protected void onResume()
	{
		super.onResume();
        newsController.resume();
	}

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Both values are stored before super so they are in the bundle a recreated activity reads
		// in onCreate.
		savedInstanceState.putString("symbol", symbol);
        savedInstanceState.putString("stockExchange", stockExchange);
		super.onSaveInstanceState(savedInstanceState);
	}
}
