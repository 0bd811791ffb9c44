/*
 * Supplies position rows to the shared symbol-list adapter. The tagOf and symbolOf hooks key each
 * Position by its order id or symbol, and createItemView builds or recycles a PositionView for it.
 * A symbol filter hides the summary headers and action areas in every row and shows an active or
 * inactive marker taken from that filter's account state. setSymbolFilter reapplies this to rows
 * already created.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import android.view.View;
import android.view.ViewGroup;

import com.ralvevex.ChartProCommon.AbstractSymbolListAdapter;
import com.ralvevex.ChartProCommon.SymbolQuoteView;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Service.ChartManager;

import app.market.AccountState;

import java.util.Iterator;
import java.util.List;

public class PositionList extends AbstractSymbolListAdapter {
    @Override
    protected String tagOf(Object position) {
        return getRowTag((Position)position);
    }

    @Override
    protected String symbolOf(Object position) {
        return positionSymbol((Position)position);
    }

    @Override
    protected SymbolQuoteView createItemView(int position, View existingView, ViewGroup parent) {
        Position item = (Position)getItemAt(position);
        PositionView view;
        // A new PositionView fills its fields in its constructor; a recycled one is pointed at the
        // new position and given the quote getQuoteInfo returns for its symbol.
        if(existingView == null) {
            view = new PositionView(parent.getContext(), item);
        }
        else {
            view = (PositionView)existingView;
            view.setPosition(item);
            view.setQuoteInfo(getQuoteInfo(item.getSymbol()));
        }
        view.setTag(getRowTag(item));
        bindListeners(view, position);
        updateRowVisibility(view);
        return view;
    }

    private void updateRowVisibility(View row) {
        View detailsHeader = row.findViewById(ViewIds.detailsHeader);
        detailsHeader.setVisibility(symbolFilter == null ? View.VISIBLE : View.GONE);
        View costViewHeader = row.findViewById(ViewIds.costHeader);
        costViewHeader.setVisibility(symbolFilter == null ? View.VISIBLE : View.GONE);

        // With no filter, or no account state for the filter, the row counts as active.
        AccountState accountDetails = symbolFilter != null? 
            ChartManager.getInstance().getDetails(symbolFilter) : null;
        boolean active = accountDetails != null? accountDetails.isActive() : true;

        row.findViewById(ViewIds.activeIndicator).setVisibility(active? View.VISIBLE : View.GONE);
        row.findViewById(ViewIds.inactiveIndicator).setVisibility(active? View.GONE : View.VISIBLE);

        row.findViewById(ViewIds.unfilteredHeader).setVisibility(symbolFilter == null ?
            View.VISIBLE : View.GONE);
        row.findViewById(ViewIds.unfilteredSummary).setVisibility(symbolFilter == null ?
            View.VISIBLE : View.GONE);
        row.findViewById(ViewIds.unfilteredActions).setVisibility(symbolFilter == null ?
            View.VISIBLE : View.GONE);
    }

    protected String getRowTag(Position position) {
        // A position whose order id ChartUtils.isEmpty treats as empty is tagged by its symbol, so
        // two such rows for one symbol share a tag.
        return !ChartUtils.isEmpty(position.getPositionId())? position.getPositionId() :
            position.getSymbol();
    }

    protected String positionSymbol(Position position) {
        return position.getSymbol();
    }
    public String getSymbolFilter() {
        return symbolFilter;
    }

    public String getAccountFilter() {
        return accountFilter;
    }

    /**
     * Scans linearly and returns the first position whose symbol compares equal, or null if none
     * does.
     */
    public Position findPosition(String positionSymbol) {
        for(Iterator i = getItems().iterator(); i.hasNext(); ) {
            Position p = (Position)i.next();
            if(p.getSymbol().compareTo(positionSymbol) == 0) return p;
        }
        return null;
    }

    public Position[] getPositions() {
        List positions = super.getItems();
        return (Position[])positions.toArray(new Position[positions.size()]);
    }   

    public void addPosition(Position position) {
        super.add(position);
    }

    public void setSymbolFilter(String symbolFilter) {
        this.symbolFilter = symbolFilter;
        // Only views the adapter already holds are updated here; rows built later get the same
        // treatment in createItemView.
        for(Iterator rows = viewIterator(); rows.hasNext(); ) {
            updateRowVisibility((View)rows.next());
        }
    }

    /**
     * This value is only stored; nothing in this class reads it except getAccountFilter.
     */
    public void setAccountFilter(String accountFilter) {
        this.accountFilter = accountFilter;
    }

    private String symbolFilter;
    private String accountFilter;
}
