/*
 * Adapter over an array of search results that shows each result as a SymbolRowView built from the
 * result's fields, with the shared label passed as the row's search mask. setResults and clear
 * replace the array, and getCount treats an array that was never set as empty. Items are the
 * results themselves and ids are their positions.
 */
package com.ralvevex.ChartProCommon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvevex.ChartProCommon.Service.SearchInfo;

public class SearchInfoAdapter extends BaseAdapter {
	private String label;
	private SearchInfo[] results;
	
	/**
	 * Reuses convertView by rebinding it to the result at position instead of building a new row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SymbolRowView row;

		if (convertView == null) 
			row = new SymbolRowView(parent.getContext(), this.results[position].getSymbolCode(), this.results[position].getStockExchange(), this.results[position].getSymbolDescription(), label, this.results[position].getDataProvider(), this.results[position].getDisplayName(), this.results[position].getAdditionalInfo());
		else {
			row = (SymbolRowView) convertView;
			row.bind(this.results[position].getSymbolCode(), this.results[position].getStockExchange(), this.results[position].getSymbolDescription(), label, this.results[position].getDataProvider(), this.results[position].getDisplayName(), this.results[position].getAdditionalInfo());
		}
		
		return row;
	}
	
	public void clear() {
		// Uses an empty array rather than null; getCount gives zero in both cases.
		this.results = new SearchInfo[0];
	}

	@Override
	public int getCount() {
		int returnVal = 0;
		if (this.results != null)
			returnVal = this.results.length;
		return returnVal;
	}

	@Override
	public Object getItem(int position) {
		return this.results[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public void setResults(SearchInfo[] results) {
		this.results = results;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

}
