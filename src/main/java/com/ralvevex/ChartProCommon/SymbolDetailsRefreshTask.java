package com.ralvevex.ChartProCommon;

import android.os.Handler;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.Service.SymbolFundamentals;

// task for refreshing the info call result loaded (runs in UI thread)
class SymbolDetailsRefreshTask implements Runnable {

	final SymbolDetails activity;
	final SymbolFundamentals data;
	final int attempt;
	
	SymbolDetailsRefreshTask(SymbolDetails activity, SymbolFundamentals data, int attempt){
		this.activity = activity;
		this.data = data;
		this.attempt = attempt;
	}
	
	@Override
	public void run() {
		// Hides the loading icon shown by applySymbol, on success and on retry alike.
		activity.hidePurchaseIcon();
		// show description
		boolean result = activity.showDescription();
		if (result){ // shown, display props received earlier
			// size must equal the number of cases below; index 0 to 14 maps one field each.
			for (int i = 0, size = 15; i < size; i++){
				int labelId = 0;
				String value = null;
				switch (i){ // select value by loop and use this to get proper field
				case 0:
					labelId = R.id.foundedEdit;
					value = data.founded;
					break;
				case 1:
					labelId = R.id.ceoEdit;
					value = data.ceo;
					break;
				case 2:
					labelId = R.id.headquartersEdit;
					value = data.headquarters;
					break;
				case 3:
					labelId = R.id.lowEdit;
					value = data.low;
					break;
				case 4:
					labelId = R.id.bookValueEdit;
					value = data.bookValue;
					break;
				case 5:
					labelId = R.id.markCapEdit;
					value = data.marketCap;
					break;
				case 6:
					labelId = R.id.sharesOutEdit;
					value = data.sharesOutstanding;
					break;
				case 7:
					labelId = R.id.epsEdit;
					value = data.eps;
					break;
				case 8:
					labelId = R.id.peEdit;
					value = data.pe;
					break;
				case 9:
					labelId = R.id.yieldEdit;
					value = data.yield;
					break;
				case 10:
					labelId = R.id.revenueEdit;
					value = data.revenue;
					break;
				case 11:
					labelId = R.id.lowerPriceEdit;
					value = data.lowerPrice;
					break;
				case 12:
					labelId = R.id.lowestEdit;
					value = data.lowest;
					break;
				case 13:
					labelId = R.id.symbolNameEdit;
					value = data.name;
					break;
				case 14:
					labelId = R.id.exchangeEdit;
					value = data.exchange;
					break;
				}

				// Null fields leave the existing text in place.
				if (value != null){ // value exist -> update field
					TextView textView = activity.findViewById(labelId); // get corresponding view by edit id
					textView.setText(value); // update data
				}
			}			
		}
		
		// retryCount counts across all refreshes of this activity; up to 5 retries at 200 ms gives
		// about 1 s of waiting for the view.
		if (!result && activity.retryCount < 5){ // not showing result, reschedule for new attempt
			activity.retryCount++;
			new Handler().postDelayed(new SymbolDetailsRetryTask(this), 200); // schedule new call
		}		
	}	
}
