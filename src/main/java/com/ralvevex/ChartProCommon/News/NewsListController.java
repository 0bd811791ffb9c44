/*
 * Fetches news for one symbol and shows it in a ListView. It subscribes the symbol on a
 * SubscriptionHub built on the shared ServiceRequestQueue and registers itself as the handler.
 * Each batch delivered to onNews replaces the list adapter on the UI thread, and a tap opens
 * either NewsDescription or a browser. The host drives pause, resume and start, and must call
 * release last, because release nulls the hub those methods use.
 */
package com.ralvevex.ChartProCommon.News;

import adapters.NewsAdapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvevex.ChartProCommon.Service.NewsItem;
import com.ralvevex.ChartProCommon.Service.NewsResponseHandler;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.SubscriptionHub;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

/**
 * This class fetches news from server and shows in list view.
 */

public class NewsListController implements NewsResponseHandler
{
    /**
     * Called after every news batch and every error, so a host can update its busy indicators.
     */
    public interface ChangeListener
    {
        void onChanged();
    }

    private SubscriptionHub fetcher;
    private ListView listView;
    private NewsAdapter adapter;
    private Activity activity;
    private boolean closed;
    private SymbolDetails stock;
    private ChangeListener listener;

    public NewsListController(Activity activity, ListView listView, SymbolDetails stock)
    {
        this.activity = activity;
        this.listView = listView;
        this.stock = stock;

        fetcher = new SubscriptionHub(ServiceRequestQueue.getInstance());
        fetcher.subscribeTrade(stock);
        // Registers this object for the hub's callbacks, which include onNews and onError.
        fetcher.setOrderListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter is null until the first batch arrives, so taps before then do
                // nothing.
                if (adapter != null)
                {
                    NewsItem item = (NewsItem) adapter.getItem(position);
                    String description = item.getDescription();
                    String link = item.getLink();
                    Intent intent = null;
                    // A non-empty description opens NewsDescription with the title, description
                    // and link. Otherwise a non-empty link opens an ACTION_VIEW intent. If both
                    // are empty, nothing happens.
                    if (description != null && description.length() > 0)
                    {
                        intent = new Intent(listView.getContext(), NewsDescription.class);
                        intent.putExtra("newsTitle", item.getTitle());
                        intent.putExtra("newsDescription", description);
                        intent.putExtra("newsLink", link);
                    }
                    else if (link != null && link.length() > 0)
                    {
                        Uri url = Uri.parse(link);
                        intent = new Intent(Intent.ACTION_VIEW, url);
                    }

                    if (intent != null)
                        listView.getContext().startActivity(intent);
                }
            }
        });

        // Uses the same start-then-refresh-thread order as resume.
        fetcher.start();
        fetcher.startRefreshThread();
    }

    @Override
    public void onNews(final NewsItem[] items)
    {
        // Now update news in display
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A fresh adapter is built for each batch, so the list shows only the latest items
                // rather than growing.
                adapter = new NewsAdapter(listView.getContext(), items);
                listView.setAdapter(adapter);
                notifyListener();
            }
        });
    }

    @Override
    public void onError(int period, int count, String code)
    {
        // Unlike onNews, this notifies on the calling thread, so a listener has to switch to the
        // UI thread itself.
        notifyListener();
    }

    public synchronized void release()
    {
        listener = null;
        closed = true;
        fetcher.clearTrades();
        fetcher.stop();
        fetcher = null;
    }

    protected void notifyListener()
    {
        // Reading the field once means a concurrent release that nulls it cannot take effect
        // between the check and the call.
        ChangeListener current = listener;

        if (current != null)
            current.onChanged();
    }

    public void pause()
    {
        fetcher.stop();
    }

    public void start()
    {
        // Only the refresh thread is restarted; the hub is not started again here.
        fetcher.startRefreshThread();
    }

    public void resume()
    {
        fetcher.start();
        fetcher.startRefreshThread();
    }

    public void setListener(ChangeListener listener)
    {
        this.listener = listener;
    }
}
