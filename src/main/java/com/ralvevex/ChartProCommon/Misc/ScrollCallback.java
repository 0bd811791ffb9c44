/*
 * Listener for a scroll operation's start and end, and for progress reported as a position out of
 * max.
 */
package com.ralvevex.ChartProCommon.Misc;

public interface ScrollCallback {

	public void onProgress(int pos, int max);
	public void onStart();
	public void onEnd();
}
