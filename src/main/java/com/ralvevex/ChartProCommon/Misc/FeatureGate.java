/*
 * Process-wide switchboard for which monetisation features are active and which Activity classes
 * open the premium screens. State changes only by replacing the whole singleton through
 * createInstance, which resetToDefaults and FeatureRegistry.applyState call. The activity map from
 * ScreenId to Activity class is carried over across each rebuild, while every flag takes the new
 * values. Until one of those methods has run, getInstance returns null.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.ralvevex.ChartProCommon.AdsFullScreen;
import com.ralvevex.ChartProCommon.Service.AdvertismentData;

import java.util.HashMap;

public class FeatureGate {  // Singleton
	
	/**
	 * Callers that kept an earlier reference still see the old flags, since a rebuild creates a
	 * new object rather than changing this one.
	 */
	private static FeatureGate instance;
	private boolean fullScreenAds;
	private boolean bannerAds;
	private boolean trialEnabled;
	private boolean premiumUnlocked;
	private boolean dataSync;
	/**
	 * Keys are ScreenId values and values are Activity classes, as read by openScreen and
	 * hasActivity.
	 */
	private HashMap activityMap;
	private boolean adsEnabled=true;

	//----------------------------------------------------
	// getInstance()
	//----------------------------------------------------
	public static FeatureGate getInstance() {
		
		return instance;
	}

	// Build FeatureGate with the default settings (free tier)
	//---------------------------------------------------------
	// resetToDefaults()
	//---------------------------------------------------------
	public static void resetToDefaults() {
		
		// Argument order follows createInstance: full-screen ads, banner ads, trial and data sync
		// off; the premium-unlocked and ads-enabled flags on.
		createInstance(false, false, false, true, false, true);
	}

	// Build FeatureGate with the given attributes.  If we already
	// have an instance of FeatureGate then we need to preserve the
	// activity map when rebuilding
	//---------------------------------------------------------
	// createInstance()
	//---------------------------------------------------------
	public static void createInstance(boolean fullScreenAds, boolean bannerAds, 
			boolean trialEnabled, boolean premiumUnlocked, boolean dataSync, boolean adsEnabled) {
		
		// Stays null when no instance exists yet, so the first build starts with no activity map
		// until setActivityMap is called.
		HashMap activityMap = null;
		
		if (instance != null) {
			
			activityMap = instance.activityMap;
		}
		
		instance=new FeatureGate();

		//Set the features with the given values
		instance.fullScreenAds=fullScreenAds;
		instance.bannerAds=bannerAds;
		instance.trialEnabled=trialEnabled;
		instance.premiumUnlocked=premiumUnlocked;
		instance.dataSync=dataSync;
		instance.adsEnabled=adsEnabled;

		instance.setActivityMap(activityMap);
	}
	
	//---------------------------------------------------------
	// isAdsEnabled()
	//---------------------------------------------------------
	public boolean isAdsEnabled() {
		
		return adsEnabled;
	}
	
	//---------------------------------------------------------
	// isFullScreenAds()
	//---------------------------------------------------------
	public boolean isFullScreenAds() {
		
		return fullScreenAds;
	}

	//---------------------------------------------------------
	// isTrialEnabled()
	//---------------------------------------------------------
	public boolean isTrialEnabled() {
		
		return trialEnabled;
	}

	//---------------------------------------------------------
	// isBannerAds()
	//---------------------------------------------------------
	public boolean isBannerAds() {
		
		return bannerAds;
	}
	
	//---------------------------------------------------------
	// isDataSync()
	//---------------------------------------------------------
	public boolean isDataSync() {
		
		return dataSync;
	}
	
	public enum ScreenId {
		Alert,
		ChartTheme,
		AdvancedIndicators,
		AdvancedOptions
	}
	
	//---------------------------------------------------------
	// hasActivity()
	//---------------------------------------------------------
	public boolean hasActivity(Class clazz) {
		
		if (activityMap!=null) {
			
			// Searches the map's values, not its keys, so this answers whether any screen id is
			// bound to the given class, using a linear scan.
			return activityMap.values().contains(clazz);
		}
		
		return false;
	}
	
	//---------------------------------------------------------
	// isPremiumUnlocked()
	//---------------------------------------------------------
	public boolean isPremiumUnlocked() {
		
		return premiumUnlocked;
	}
	
	//---------------------------------------------------------
	// setActivityMap()
	//---------------------------------------------------------
	public void setActivityMap(HashMap activityMap) {
		
		this.activityMap=activityMap;
	}
	
	//---------------------------------------------------------
	// showFullScreenAd()
	//---------------------------------------------------------
	public void showFullScreenAd(Context context, AdvertismentData data) {
		
		Intent intent=new Intent(context, AdsFullScreen.class);
		// data must implement Parcelable, otherwise this cast throws ClassCastException before any
		// activity is started.
		intent.putExtra("data", (Parcelable) data);
		context.startActivity(intent);
	}

	//---------------------------------------------------------
	// openScreen()
	//---------------------------------------------------------
	public void openScreen(Context context, FeatureGate.ScreenId id) {
		
		if (activityMap!=null) {
			
			// With no map, or no entry for this id, the method does nothing.
			Class clazz=(Class)activityMap.get(id);
			
			if (clazz!=null) {
				
				Intent intent=new Intent(context, clazz);
				
				// The indicator gate passes the application context, which needs a new task.
				if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				context.startActivity(intent);
			}
		}
	}
	
}
