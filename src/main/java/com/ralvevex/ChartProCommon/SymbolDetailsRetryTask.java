package com.ralvevex.ChartProCommon;

// task for retrying the info call (runs in UI thread)
class SymbolDetailsRetryTask implements Runnable {

	final SymbolDetailsRefreshTask refresh;

	SymbolDetailsRetryTask(SymbolDetailsRefreshTask refresh){
		this.refresh = refresh;
	}
	
	@Override
	public void run() {
		// Reposts the same data and attempt value through the activity's normal delivery path.
		refresh.activity.onSymbolInfo(refresh.attempt, refresh.data);
	}
}
