/*
 * Vertical row for one search result: a top line holds the display name and the stock exchange in
 * bold, and below it a single description line is set to ellipsize at the end. The constructor
 * builds the text views once and hands the data to bind, which an adapter calls again to repaint a
 * recycled row with another result. The symbol code and data provider are kept as fields because
 * no view shows them, while the other getters read their text back from the views.
 */
package com.ralvevex.ChartProCommon;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.Misc.ChartUtils;

public class SymbolRowView extends LinearLayout {

	private TextView displayName;
	private TextView symbolDescription;
	private TextView stockExchange;
	private String dataProvider;
	private String symbolCode;
	
	public SymbolRowView(Context context, String symbolCode, String stockExchange, String symbolDescription, String searchMask, String dataProvider, String displayName, String additionalInfo) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout topLayout = new LinearLayout(getContext());
		topLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		topLayout.setOrientation(LinearLayout.HORIZONTAL); 

		this.displayName = new TextView(getContext());
		this.displayName.setTextColor(getResources().getColor(ColorIds.text));
		this.displayName.setTypeface(this.displayName.getTypeface(), Typeface.BOLD);
		topLayout.addView(this.displayName);

		this.stockExchange = new TextView(getContext());
		// A left padding of 20 pixels keeps the exchange apart from the name on the same line.
		this.stockExchange.setPadding(20, 0, 0, 0);
		this.stockExchange.setTextColor(getResources().getColor(ColorIds.text));
		this.stockExchange.setTypeface(this.stockExchange.getTypeface(), Typeface.BOLD);
		topLayout.addView(this.stockExchange);

		this.addView(topLayout);

		this.symbolDescription = new TextView(getContext());
		this.symbolDescription.setTextColor(getResources().getColor(ColorIds.text));
		this.symbolDescription.setEllipsize(TextUtils.TruncateAt.END);
		this.symbolDescription.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(this.symbolDescription);

		bind(symbolCode, stockExchange, symbolDescription, searchMask, dataProvider, displayName, additionalInfo);
	}
	
	/**
	 * Appends second after a space, or returns first alone when ChartUtils.isEmpty says second is
	 * empty; for example, "Alpha Corp" and "pref" give "Alpha Corp pref".
	 */
	private static String joinNonEmpty(String first, String second) {
		return ChartUtils.isEmpty(second)?first:(first + " " + second);
	}
	
	/**
	 * Overwrites every shown field, so a recycled row keeps no text from its previous result.
	 */
	public void bind(String symbolCode, String stockExchange, String symbolDescription, String searchMask, String dataProvider, String displayName, String additionalInfo) {
		this.symbolCode = symbolCode;
		this.displayName.setText(displayName);
		this.stockExchange.setText(stockExchange);
		this.symbolDescription.setText(joinNonEmpty(symbolDescription, additionalInfo));
		this.dataProvider = dataProvider;
	}
	
	public String getDataProvider() {
		return this.dataProvider;
	}
	
	public String getDisplayName() {
		return this.displayName.getText().toString();
	}
	
	public String getStockExchange() {
		return this.stockExchange.getText().toString();
	}
	
	public String getSymbolCode() {
		return this.symbolCode;
	}
	
	/**
	 * Returns the shown text, which includes any additional info appended by bind, not the raw
	 * description.
	 */
	public String getSymbolDescription() {
		return this.symbolDescription.getText().toString();
	}
}
