package com.ralvevex.ChartProCommon.Misc;

//##################################################################
// enum BackgroundTask
// The app's background jobs by name. The billing job is the store
// connection, which the store stand-in never opens: stopping it has
// nothing to end.
//##################################################################
public enum BackgroundTask {
	Billing;

	public void stop() {
	}
}
