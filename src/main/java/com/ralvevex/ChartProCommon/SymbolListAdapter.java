/*
 * List adapter whose items are symbol code strings. Both the tag and the symbol are the string
 * itself, passed through overridable normalize hooks that return it unchanged here. Each row built
 * by the base class then has its portfolio badge and lock icon set from SymbolDataCache and
 * ChartManager.
 */
package com.ralvevex.ChartProCommon;

import android.view.View;
import android.view.ViewGroup;

import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import java.util.List;

public class SymbolListAdapter extends AbstractSymbolListAdapter {

	public String[] getSymbolCodes() {
		List symbolCodes = super.getItems();
		// Items are cast to strings here; toArray fills the correctly sized String array and
		// returns it.
		return (String[])symbolCodes.toArray(new String[symbolCodes.size()]);
	}

	@Override
	protected String tagOf(Object item) {
		return normalizeTag((String)item);
	}

	protected String normalizeSymbol(String t) {
		return t;
	}

	@Override
	protected String symbolOf(Object item) {
		return normalizeSymbol((String)item);
	}

	protected String normalizeTag(String t) {
		return t;
	}
	
	@Override
	protected SymbolQuoteView createItemView(int position, View convertView, ViewGroup parent) {
		SymbolQuoteView view = super.createItemView(position, convertView, parent);
		updateIcons(view);
		return view;
	}
	
	/**
	 * Shows the badge when ChartManager has details for the symbol's data provider. The lock check
	 * uses the data provider if a portfolio exists for it and the quote data provider otherwise,
	 * and shows the lock icon when that code is blocked.
	 */
	private void updateIcons(SymbolQuoteView view) {
		SymbolDetails symbolInfo = SymbolDataCache.getInstance().get(view.getSymbolCode());
		boolean inPortfolio = ChartManager.getInstance().getDetails(symbolInfo.getDataProvider()) != null;
		view.findViewById(ViewIds.portfolioBadge).setVisibility(inPortfolio?View.VISIBLE:View.GONE);
		
		String lockedSymbolCode = symbolInfo.getDataProvider();
		if (ChartManager.getInstance().findPortfolio(lockedSymbolCode) == null)
			lockedSymbolCode = symbolInfo.getQuoteDataProvider();
		boolean isLocked = ChartManager.getInstance().isBlocked(lockedSymbolCode);
		view.findViewById(ViewIds.lockIcon).setVisibility(isLocked?View.VISIBLE:View.GONE);
	}
}
