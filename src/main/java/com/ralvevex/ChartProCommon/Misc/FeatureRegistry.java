/*
 * Abstract base for in-app purchase tracking. Subclasses supply the feature list and the map from
 * each Feature to its SharedPreferences key, and implement load and purchase. Purchase flags are
 * stored as booleans in the "ChartProSettings" preferences, read back by loadStates and pushed
 * through applyState. applyState records them in a static map shared by every instance and, for
 * PREMIUM_YEARLY, rebuilds the FeatureGate singleton. saveState only writes preferences, so a
 * saved value reaches isPurchased and FeatureGate only after applyState or the next loadStates.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class FeatureRegistry {  // Singleton 

	public enum Feature {
		PREMIUM_YEARLY,
		TRADING
	}

	public static FeatureRegistry instance;
	private HashMap prefKeys;
	private List features;
	/**
	 * Static, so purchase flags survive replacing the registry instance; a feature with no entry
	 * counts as not purchased.
	 */
	private static HashMap purchaseStates=new HashMap();

	//---------------------------------------------------------
	// FeatureRegistry
	//---------------------------------------------------------
	protected FeatureRegistry() {

		// This runs from the base constructor, before subclass field initialisers, so createKeyMap
		// and createFeatureList must not rely on subclass fields.
		initialize();
	}

	//---------------------------------------------------------
	// getFeatures()
	//---------------------------------------------------------
	public List getFeatures() {
		
		// Returns a copy, so callers can change the list without touching the registry.
		return new ArrayList(features);
	}

	//---------------------------------------------------------
	// @findByKey
	//---------------------------------------------------------
	protected Feature findByKey(String key) {
		
		Feature match=null;
		
		// Reverse lookup from preference key to Feature. The first match in HashMap iteration
		// order wins, and null means no feature uses that key. key must be non-null because it is
		// passed to compareTo.
		Iterator iterator=prefKeys.keySet().iterator();
		
		while (iterator.hasNext()) {
			
			Feature feature=(Feature)iterator.next();
			
			String value=(String)prefKeys.get(feature);
			
			if (value.compareTo(key)==0) {
				
				match=feature;
				break;
			}
		}
		
		return match;
	}

	//---------------------------------------------------------
	// getLabel()
	//---------------------------------------------------------
	public abstract String getLabel(Feature feature);
				
	//---------------------------------------------------------
	// getPrefKey()
	//---------------------------------------------------------
	protected String getPrefKey(Feature feature) {
		
		return (String)prefKeys.get(feature);
	}

	//---------------------------------------------------------
	// onActivityResult()
	//---------------------------------------------------------
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// By default the result is reported as not handled; subclasses can override to handle
		// results and return true.
		return false;
	}
	
	//---------------------------------------------------------
	// getAllPrefKeys()
	//---------------------------------------------------------
	protected List getAllPrefKeys() {
		
		return new ArrayList(prefKeys.values());
	}
	
	//---------------------------------------------------------
	// isPurchased()
	//---------------------------------------------------------
	public boolean isPurchased(Feature feature) {
		
		if (purchaseStates.containsKey(feature)) {
			
			return (Boolean)purchaseStates.get(feature);
		}
		
		return false;
	}

	//---------------------------------------------------------
	// initialize()
	//---------------------------------------------------------
	protected void initialize() {
	
		prefKeys=createKeyMap();
		features=createFeatureList();
	}
	
	//=========================================================
	// Virtual Functions
	//=========================================================
	protected abstract List createFeatureList( );
	protected abstract HashMap createKeyMap();
	public abstract void load();
	//---------------------------------------------------------
	// loadStates()
	//---------------------------------------------------------
	public void loadStates() {
		
		Context context=com.ralvevex.ChartProCommon.ChartApplication.getAppContext( );
		
		//Get prefs and evaluate current states
		if (prefKeys!=null) {
			
			Iterator iterator=prefKeys.keySet().iterator();
			
			while (iterator.hasNext()) {
				
				Feature f=(Feature)iterator.next();
				
				String prefKey=getPrefKey(f);
				
				// Stays false when reading fails, so a read error is applied as not purchased.
				boolean value=false;
				
				//Don't load preferences from multiple points at the same time
				synchronized (AppHelper.prefsLock) {
					
					try {
						
						SharedPreferences preferences=context.getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
						value=preferences.getBoolean(prefKey, false);
					}
					catch (Throwable throwable) {
						
						throwable.printStackTrace();
					}
				}
				
				// Applied outside the lock; for PREMIUM_YEARLY each call rebuilds the FeatureGate
				// instance.
				applyState(f,value);
			}
		}
	}

	//---------------------------------------------------------
	// purchase()
	//---------------------------------------------------------
	public abstract void purchase(Activity activity, Feature feature);
		
	//---------------------------------------------------------
	// saveState()
	//---------------------------------------------------------
	protected void saveState(Feature feature, boolean value) {
		
		Context context=com.ralvevex.ChartProCommon.ChartApplication.getAppContext( );
		
		//Save pref state for this feature
		String prefKey=(String)prefKeys.get(feature);
		
		// A feature without a preference key is not saved.
		if (prefKey!=null) {
			
			//Don't save preferences from multiple points at the same time
			synchronized (AppHelper.prefsLock) {
				
				try {
				
					SharedPreferences preferences=context.getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
					
					
					
					//Set state in preferences
					SharedPreferences.Editor editor=preferences.edit();
					// The value is written with commit(), which saves synchronously on the calling
					// thread.
					editor.putBoolean(prefKey,value);
					
					//Save it back
					editor.commit();
				}
				catch (Throwable throwable) {
					
					throwable.printStackTrace();
				}
			}
		}
	}
	
	//---------------------------------------------------------
	// applyState()
	//---------------------------------------------------------
	protected void applyState(Feature feature, boolean value) {
		
		// Only PREMIUM_YEARLY changes FeatureGate. Its true branch turns on full-screen ads,
		// banner ads, trial, premium and data sync and turns adsEnabled off. Every feature, this
		// one included, is then recorded in purchaseStates.
		if (feature==Feature.PREMIUM_YEARLY) {
		
			//If we no longer have a premium subscription, reset to defaults (free tier)
			if (value==false ) {
			
				FeatureGate.resetToDefaults();
			}
			else {
				
				//premiumUnlocked
				FeatureGate.createInstance(true, true, true, true, true, false);
			}
		}
		
		//Save it 
		purchaseStates.put(feature, value);
	}
}
