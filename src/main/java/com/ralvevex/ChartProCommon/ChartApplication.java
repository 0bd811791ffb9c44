/*
 * Base application class that keeps one static context for the app and runs shared work from it.
 * onCreate stores the application context and only then calls the subclass's initApp, so that init
 * code can already read getAppContext. Any code can call showUrlConfirm to open the URL
 * confirmation screen. It opens only when setAppContext has been given an Activity, since the
 * application context stored in onCreate is not one. When the UI is hidden, pending alerts are
 * flushed and rescheduled off the main thread.
 */
package com.ralvevex.ChartProCommon;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.market.MarketService;

import com.ralvevex.ChartProCommon.Chart.Alerts.AlertManager;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.UrlConfirmNotRobot;

import java.util.Date;

public abstract class ChartApplication extends Application {
	/**
	 * Shared by all calls; starting at 0 lets the first call pass the five-minute check.
	 */
	private static long lastCheckTime = 0;
	private static Context appContext;
	public static void openUrlConfirm(MarketService market, String url, String sitePageUrl){
		showUrlConfirm(market,url,sitePageUrl,false);
	}

	public static void showUrlConfirm(MarketService market,String url, String sitePageUrl, boolean silent) {
		if (market == null) return;

		try {
			// don't allow to get back to dialog until timeout is elapsed
			long nowDate = new Date().getTime();
			// and show only if the context is an activity
			if (nowDate - lastCheckTime > 5 * 60 * 1000 && appContext instanceof Activity){ // reset timeframe
				// The stamp is set before the UI work is posted, so a call at 4 minutes is skipped
				// even if that work fails, while one at 6 minutes runs.
				lastCheckTime = nowDate;
				final Activity activity = (Activity)appContext;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!silent)
							AppHelper.showToastResource(R.string.urlCheckMessage, Toast.LENGTH_LONG);
						final Intent dialog = new Intent(appContext, UrlConfirmNotRobot.class);
						dialog.putExtra("url", url);
						dialog.putExtra("origUrl", sitePageUrl);
						dialog.putExtra("providerName", market.getName());						
						dialog.putExtra("silent", silent);
						// Result code 1010 comes back to this activity's onActivityResult.
						activity.startActivityForResult(dialog, 1010);	
					}
				});
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}		
	}

    public static Context getAppContext() {
		return appContext;
	}

	public static void setAppContext(Context appContext) {
		ChartApplication.appContext = appContext;
	}

	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        support.ContextInstaller.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

		appContext = getApplicationContext();

		initApp();
    }

    protected abstract void initApp();
    
    // the UI was hidden: process pending alerts in the background
    @Override
    public void onTrimMemory(int level){
    	super.onTrimMemory(level);
    	if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN){
    		Runnable allQueue = new Runnable() {
				
				@Override
				public void run() {
    				// Flushing happens before scheduling, so the scheduled work starts from an
    				// emptied queue.
    				AlertManager.flushPendingAlerts();
    				AlertManager.scheduleWork(appContext); // schedule now		
				}
			};
			new Thread(allQueue).start();
		}
    }
}
