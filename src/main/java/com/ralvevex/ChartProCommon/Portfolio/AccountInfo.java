/*
 * Shows one balance row per user account. checkInitialization sends a userAccounts request for
 * each symbol that has chart details and records each request id with its symbol. onUserAccounts
 * looks the symbol up by request id and requests the balance of every returned account. Each
 * onAccountBalance then adds a row on the UI thread. The other OrderResponseHandler callbacks are
 * left empty.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.OrderPreview;
import com.ralvevex.ChartProCommon.Service.OrderResponseHandler;

import java.util.HashMap;
import java.util.List;

/**
 * User account details are shown in this activity.
 *
 */
public class AccountInfo extends BaseAdActivity implements OrderResponseHandler
{
    /**
     * Maps each userAccounts request id, boxed as Integer, to its symbol. The map is read in
     * onUserAccounts, so every access locks on the map.
     */
    private HashMap requestSymbols = new HashMap();

    /**
     * The row is inflated against the container so it gets that parent's layout parameters, but is
     * not attached yet (false). addView below attaches it. Amount, profit/loss, cash and return
     * percent each pass through PortfolioRow.formatNumber.
     */
    private void addPortfolioRow(PortfolioRow portfolio)
    {
        ViewGroup root = (ViewGroup)findViewById(ViewIds.b);
        ViewGroup view = (ViewGroup)LayoutInflater.from(this).inflate(
                LayoutRes.d, (ViewGroup)findViewById(ViewIds.b), false
        );

        TextView label = (TextView)view.findViewById(ViewIds.b3);
        label.setText(PortfolioRow.formatNumber(portfolio.amount));
        label = (TextView)view.findViewById(ViewIds.q3);
        label.setText(PortfolioRow.formatNumber(portfolio.profitLoss));
        label = (TextView)view.findViewById(ViewIds.t3);
        label.setText(PortfolioRow.formatNumber(portfolio.cash));
        label = (TextView)view.findViewById(ViewIds.C3);
        label.setText(PortfolioRow.formatNumber(portfolio.returnPercent));

        // Dynamically adding row
        root.addView(view);
    }

    @Override
    public void onPositions(int requestId, Position[] positions)
    { }

    @Override
    public void onOrders(Order[] orders)
    { }

    @Override
    public void onUserAccounts(int requestId, String[] accountNumbers)
    {
        String symbol;

        synchronized (requestSymbols)
        {
            // The int id is boxed to an Integer, matching the keys written in checkInitialization.
            symbol = (String) requestSymbols.get(requestId);
        }

        // Each account gets its own balance request, and each reply adds a separate row.
        for (String accountNumber : accountNumbers)
        {
            ServiceRequestQueue.getInstance().accountBalance(symbol, accountNumber, this);
        }
    }

    @Override
    protected void checkInitialization()
    {
        // The base class runs first, then requests are sent for every symbol whose details are
        // available.
        super.checkInitialization();
        synchronized (requestSymbols)
        {
            List<String> symbols = ChartManager.getInstance().getNames();
            for (String symbol : symbols)
            {
                // Get only available symbols now.
                if (ChartManager.getInstance().getDetails(symbol) == null)
                    continue;

                // Stores the id while still holding the lock, so onUserAccounts can find its
                // symbol.
                int requestId = ServiceRequestQueue.getInstance().userAccounts(symbol, this);
                requestSymbols.put(requestId, symbol);
                // The icon is shown once per request sent and hidden when any balance arrives.
                showPurchaseIcon();
            }
        }
    }

    @Override
    public void onCancel(int requestId, boolean isMarketOpen)
    { }

    @Override
    public void onClose(int requestId, boolean completed)
    { }

    @Override
    public void onSend(int requestId, String message)
    { }

    @Override
    public void onOrders(int requestId, Order[] orders)
    { }

    @Override
    public void onAccountBalance(int requestId, final PortfolioRow portfolioRow)
    {
        // The row is added on the UI thread because it changes the view hierarchy.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addPortfolioRow(portfolioRow);
                hidePurchaseIcon();
            }
        });
    }

    @Override
    public void onPreview(int requestId, OrderPreview symbol)
    { }

    @Override
    public void onPortfolioRows(PortfolioRow[] portfolioRows)
    { }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setAppName("AccountInfo");
        super.onCreate(savedInstanceState);
        // Rows are added to this layout's container as balances arrive; nothing is shown until
        // then.
        setContentView(LayoutRes.c);

        ToolbarPanel panel = getAdsManager();
        panel.setTitleRes(StringIds.a);
        panel.setBackVisible(true);
    }
}
