/*
 * Lists one symbol's transactions as rows with a checkbox, a side label, an amount, a commission
 * and an optional date. Prices and commissions use the symbol's decimal places from the symbol
 * cache, or 2 when the symbol is unknown. Checkbox changes are written into checkedRows, one slot
 * per array index, which isRowChecked reads back.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Adapter over a fixed array of transactions for one symbol. It records the checkbox state of each
 * position so it can be read later.
 */
public class TransactionAdapter extends BaseAdapter {
    public TransactionAdapter(Context context, PortfolioTransaction[] transactions, String symbol) {
        this.transactions = transactions;
        this.symbol = symbol;
        inflater = LayoutInflater.from(context);
        // Sized once to the array length; Java starts every entry at false, which is the unchecked
        // default.
        checkedRows = new boolean[this.transactions.length];
    }
    
    public PortfolioTransaction[] getTransactions() {
        return transactions;
    }
    
    public String getSymbol() {
        return symbol;
    }
    
    /**
     * Reads the checkbox state recorded for this position. A row that has never been
     * shown counts as unchecked.
     */
    public boolean isRowChecked(int position) {
        return checkedRows[position];
    }

    @Override
    public int getCount() {
        return transactions.length;
    }

    @Override
    public Object getItem(int position) {
        return transactions[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int fraction = 2;
        SymbolDetails symbolInfo = SymbolDataCache.getInstance().get(symbol);
        if(symbolInfo != null) fraction = symbolInfo.getFraction();
        
        PortfolioTransaction transaction = transactions[position];
        View row = null;
        if(convertView == null) {
            row = inflater.inflate(LayoutRes.transactionRow, null);
        }
        else row = convertView;
        final int rowPosition = position;
        CheckBox selectBox = (CheckBox)row.findViewById(ViewIds.selectCheckBox);
        // The listener is removed before setChecked because a recycled box still carries the
        // listener of the row it last showed. Without this, restoring the state would write into
        // that other row's slot.
        selectBox.setOnCheckedChangeListener(null);
        selectBox.setChecked(checkedRows[position]);
        // rowPosition is final so the new listener captures this row's index.
        selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkedRows[rowPosition] = isChecked;
            }
        });
        TextView sideView = (TextView)row.findViewById(ViewIds.transactionTypeValue);
        // A positive quantity reads as buy, a negative one as sell, and zero as a cash entry.
        if(transaction.getQuantity() != 0) {
            sideView.setText(row.getResources().getString(
                transaction.getQuantity() > 0 ? 
                StringIds.buyLabel : StringIds.sellLabel));
        }
        else sideView.setText(row.getResources().getString(StringIds.cashLabel));
        StringBuilder priceText = new StringBuilder();
        // Cash entries show only the price. Trades prefix the absolute quantity and " x ", so a
        // sale of -5 at 12.5 shows 5 without its minus sign, followed by the price rounded to the
        // symbol's decimal places.
        if(transaction.getQuantity() != 0) {
            priceText.append(Math.abs(transaction.getQuantity())); 
            priceText.append(" x ");
        }
        priceText.append(ChartUtils.formatRounded(transaction.getPrice(), fraction));
        ((TextView)row.findViewById(ViewIds.transactionAmountValue)).setText(priceText.toString());
        ((TextView)row.findViewById(ViewIds.commissionValue)).setText(ChartUtils.formatRounded(transaction.getCommission(), fraction));
        TextView dateText = (TextView)row.findViewById(ViewIds.transactionDateValue);
        // The date view is optional in the row layout; when present it shows an abbreviated
        // English month name, the day and the year.
        if(dateText != null) dateText.setText(dateFormat.format(transaction.getTransactionTime()));
        return row;
    }
    private PortfolioTransaction[] transactions;
    private boolean[] checkedRows;
    private String symbol;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
    private LayoutInflater inflater;
}
