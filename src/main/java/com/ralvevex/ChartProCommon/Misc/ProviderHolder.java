/*
 * Keeps one process-wide MiscProvider in a static field. Each setProvider call replaces it for
 * every caller, and getProvider returns null until the first set, so callers have to check before
 * use.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.app.Activity;

import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import org.json.JSONObject;

//##################################################################
// class ProviderHolder
// Holds the app's data-provider hooks: symbol migration, default
// symbols and the first-screen provider notice
//##################################################################
public class ProviderHolder {

	/**
	 * Hooks implemented elsewhere; this holder only stores one implementation and never calls any
	 * of them itself.
	 */
	public interface MiscProvider {
		JSONObject transformJson(JSONObject object);
		SymbolDetails findService(String key);
		void showActivity(Activity activity);
		String getSetting(String code, String exchange);
	}

	private static MiscProvider provider;

	public static MiscProvider getProvider() {
		return provider;
	}

	public static void setProvider(MiscProvider provider) {
		ProviderHolder.provider = provider;
	}
}
