/*
 * Builds and copies the intent extras that name the chart panel and indicator a preference screen
 * works on. createPanelIntent sets them when launching a screen; copyPanelState puts them into a
 * fresh intent that the screen returns as its result.
 */
package com.ralvevex.ChartProCommon.Chart.Preferences;

import android.content.Context;
import android.content.Intent;

public abstract class PreferenceIntents {
	
	public static Intent createPanelIntent(Context currentContext, Class activity, String panelName, int panelIndex, int indicatorIndex, boolean resetOnCancel){
		Intent i = new Intent(currentContext, activity);
		i.putExtra("_currentPanelName", panelName);
		i.putExtra("_currentPanelIndex", panelIndex);
		i.putExtra("_currentIndicatorIndex", indicatorIndex);
		i.putExtra("_resetOnCancel",  resetOnCancel);
		return i;
	}
	
	/**
	 * Copies the panel state extras of the given intent into a new intent
	 * */
	public static Intent copyPanelState(Intent oldIntent){
		Intent i = new Intent();
		i.putExtra("_currentPanelName", oldIntent.getStringExtra("_currentPanelName"));
		// Missing extras fall back to 0 or false, and to a null panel name.
		i.putExtra("_currentPanelIndex", oldIntent.getIntExtra("_currentPanelIndex", 0));
		i.putExtra("_currentIndicatorIndex", oldIntent.getIntExtra("_currentIndicatorIndex", 0));
		i.putExtra("_resetOnCancel", oldIntent.getBooleanExtra("_resetOnCancel", false));
		return i;
	}
}
