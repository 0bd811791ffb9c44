/*
 * Feeds a list view from a fixed array of orders, one row per array element. getView reuses or
 * inflates a row and looks up the symbol's display name in the shared symbol cache. It turns
 * status, side, quantity, price and time into text through OrderFormatter and writes them with
 * bindRow. It then colours the status text and shades every other row.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.ColorIds;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

public class OrderAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private Order[] orders;
    
    public OrderAdapter(Context context, Order[] orders) {
        this.context = context;
        this.orders = orders;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Uses no adapter state, so it fills any row whose layout has all seven view ids; a missing id
     * makes findViewById return null and setText throw.
     */
    public static void bindRow(View row, String id, String symbol, String status, String side,
                        String quantity, String price, String date) {
        ((TextView)row.findViewById(ViewIds.orderIdValue)).setText(id);
        ((TextView)row.findViewById(ViewIds.orderSymbolValue)).setText(symbol);
        ((TextView)row.findViewById(ViewIds.orderStatusValue)).setText(status);
        ((TextView)row.findViewById(ViewIds.orderSideValue)).setText(side);
        ((TextView)row.findViewById(ViewIds.quantityValue)).setText(quantity);
        ((TextView)row.findViewById(ViewIds.priceValue)).setText(price);
        ((TextView)row.findViewById(ViewIds.orderTimeValue)).setText(date);
    }
    
    @Override
    public int getCount() {
        return orders.length;
    }

    @Override
    public Object getItem(int position) {
        return orders[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Records whether this row was just inflated rather than recycled; applyStatusColor
        // receives this flag.
        boolean created = false;
        if(v == null) {
            v = inflater.inflate(LayoutRes.orderRow, null, false);
            created = true;
        }
        Order order = orders[position];
        SymbolDetails symbolInfo = SymbolDataCache.getInstance().get(order.getSymbol());
        bindRow(v, order.getId(), symbolInfo.getDisplayName(),
            OrderFormatter.getStatusLabel(context, order.getStatus()),
            OrderFormatter.getSideLabel(context, order.getSide()),
            OrderFormatter.formatPrice(order.getQuantity()),
            OrderFormatter.formatPrice(order.getPrice()),
            OrderFormatter.formatDate(order.getTime()));
        TextView status = (TextView)v.findViewById(ViewIds.orderStatusValue);
        OrderFormatter.applyStatusColor(status, order.getStatus(), created);
        int color;
        // Odd positions get the alternate background. Even ones are set to transparent explicitly,
        // because a recycled view may still carry the alternate colour from an odd row. For
        // example, row 3 is shaded and row 4 is not.
        if((position%2) != 0)
            color = context.getResources().getColor(ColorIds.alternateRowBackground);
        else
            color = context.getResources().getColor(android.R.color.transparent);
        v.setBackgroundColor(color);
        return v;
    }

}
