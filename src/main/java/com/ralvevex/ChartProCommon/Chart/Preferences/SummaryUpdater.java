package com.ralvevex.ChartProCommon.Chart.Preferences;

import android.preference.ListPreference;

public abstract class SummaryUpdater {
	/**
	 * Sets the summary of the list to the entry whose entry value matches the given value
	 * @param value The value to look up among the entry values
	 */
	public static void setSummaryForValue(ListPreference list, Object value){
		CharSequence []options = list.getEntryValues();
		int index = -1;
		for(int n=0; n < options.length; n++){
			if(options[n].toString().compareTo(value.toString()) == 0){
				index = n;
				break;
			}
		}			
		if(index >= 0)
			list.setSummary(list.getEntries()[index]);
	}
}
