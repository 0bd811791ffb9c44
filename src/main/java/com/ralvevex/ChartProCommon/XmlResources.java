/*
 * Copies the generated R.xml ids of the preference screens into named constants on an abstract
 * holder. Renaming an XML file changes only the right-hand side of its entry here.
 */
package com.ralvevex.ChartProCommon;

/**
 * Preference XML resource ids by name (file names are lower case).
 */
public abstract class XmlResources {
	public static final int alertPreferences = R.xml.alert_preferences;
	public static final int allPreferences = R.xml.all_preferences;
	public static final int dataSyncPreferences = R.xml.data_sync_preferences;
	public static final int generalPreferences = R.xml.general_preferences;
	public static final int preferenceHeaders = R.xml.preference_headers;
	public static final int sortPreferences = R.xml.sort_preferences;
	public static final int chartPreferences = R.xml.chart_preferences;
}
