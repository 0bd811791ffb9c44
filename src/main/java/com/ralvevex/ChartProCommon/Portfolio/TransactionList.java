/*
 * Screen listing one symbol's transactions, sorted by time, with a checkbox per row and a button
 * that removes the checked ones. Deleting builds a new adapter from the unchecked rows and marks
 * the list modified; only then does leaving with back return the symbol and the remaining
 * transactions to the caller. The delete button is shown or hidden from the account state of the
 * symbol's data provider.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.market.AccountState;

import com.ralvevex.ChartProCommon.LayoutIds;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import java.util.ArrayList;
import java.util.List;

public class TransactionList extends BaseAdActivity implements View.OnClickListener {
    private TransactionAdapter adapter;
    private ListView listView;
    /**
     * Set once any delete removes rows; decides whether onBackPressed sets a result.
     */
    private boolean modified;

    /**
     * Builds a header row in the totals panel from the same layout as list rows, with column
     * titles in place of values.
     */
    private void addTotalsRow() {
        // add the total row
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout part2 = (LinearLayout) findViewById(ViewIds.totals_panel);
        // With a non-null root, inflate attaches the row and returns the root panel, so the
        // lookups below search the whole panel.
        View totalsRow = inflater.inflate(LayoutIds.transaction_row, part2);
        CheckBox check = (CheckBox) totalsRow.findViewById(ViewIds.selectCheckBox);
        // Invisible rather than gone, and given wrap-content width with 1 pixel height, so its
        // space is still reserved in the row.
        check.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, 1);
        check.setLayoutParams(params);
        TextView vendor = (TextView) totalsRow.findViewById(ViewIds.transactionTypeValue);
        vendor.setText(StringIds.vendor_column);
        TextView invested = (TextView) totalsRow.findViewById(ViewIds.transactionAmountValue);
        invested.setText(StringIds.invested_column);
        TextView commission = (TextView) totalsRow.findViewById(ViewIds.commissionValue);
        commission.setText(StringIds.commission_column);
        TextView date = (TextView) totalsRow.findViewById(ViewIds.transactionDateValue);
        // The date view may be absent from the row layout, so it is filled only when found.
        if (date != null)
            date.setText(StringIds.date_column);
    }

    /**
     * The result must be set before super.onBackPressed, which finishes the activity; with no
     * deletions no result is set.
     */
    public void onBackPressed() {
        if (modified) {
            Intent intent = getIntent();
            intent.putExtra("symbol", adapter.getSymbol());
            intent.putExtra("transactions", adapter.getTransactions());
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    /**
     * Keeps every unchecked row; if nothing was checked the counts match and the list, adapter and
     * flag stay as they are.
     */
    public void onClick(View view) {
        List<PortfolioTransaction> active = new ArrayList<PortfolioTransaction>();
        for (int i=0; i < adapter.getCount(); i++) {
            boolean rowChecked = adapter.isRowChecked(i);
            if (!rowChecked) {
                PortfolioTransaction tran = (PortfolioTransaction)adapter.getItem(i);
                active.add(tran);
            }
        }
        if (active.size() != adapter.getCount()) {
            adapter = new TransactionAdapter(this, active.toArray(new PortfolioTransaction[active.size()]), adapter.getSymbol());
            listView.setAdapter(adapter);
            modified = true;
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        setAppName("TransactionList");
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.transaction_list);
        ToolbarPanel tb = getAdsManager();
        tb.setTitleRes(StringIds.transaction_list_title);
        tb.setBackVisible(true);
        Intent intent = getIntent();
        String symbol = intent.getStringExtra("symbol");

        Parcelable[] transactions = this.getIntent().getParcelableArrayExtra("transactions");
        // getTransactions sorts the parcelled array by transaction time before the adapter sees
        // it.
        PortfolioTransaction[] array = PortfolioTransaction.getTransactions(transactions);
        adapter = new TransactionAdapter(this, array, symbol);
        listView = (ListView) findViewById(ViewIds.transaction_list);
        listView.setAdapter(adapter);

        SymbolDetails details = SymbolDataCache.getInstance().get(symbol);
        AccountState state = ChartManager.getInstance().getDetails(details.getDataProvider());

        Button delete = (Button)findViewById(ViewIds.delete_checked);
        // The delete button is hidden when an account state exists and is not locked; with no
        // state or a locked one it is shown and handled by onClick.
        if (state != null && !state.isLocked()) {
            delete.setVisibility(View.GONE);
        }
        else
            delete.setOnClickListener(this);

        addTotalsRow();
    }
}
