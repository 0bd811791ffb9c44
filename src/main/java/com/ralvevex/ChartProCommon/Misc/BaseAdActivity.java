package com.ralvevex.ChartProCommon.Misc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.Service.AdsResponseHandler;
import com.ralvevex.ChartProCommon.Service.AdvertismentData;
import com.ralvevex.ChartProCommon.Service.ApiCredentials;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.SettingsResponseHandler;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import core.ChartCore;

//##################################################################
// class BaseAdActivity
// Base of the app's screens: toolbar panel, busy indicator, ads container,
// the init step and the results that arrive before it
//##################################################################
public class BaseAdActivity extends AppCompatActivity {

	private String appName;
	private ToolbarPanel adsManager;
	private ProgressBar progressIcon;
	private boolean initStarted;
	private ActivityResultData pendingResult;
	private boolean activityVisible;

	/**
	 * Name of the screen; set before super.onCreate().
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public ToolbarPanel getAdsManager() {
		// Built on first use, after the subclass has set its content view.
		if (adsManager == null)
			adsManager = new ToolbarPanel(this);
		return adsManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ChartApplication.setAppContext(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityVisible = true;
		// The current activity is the context that showUrlConfirm and the broker sign-in need.
		ChartApplication.setAppContext(this);
		ChartCore.getSettings().onActivityResumed(this);

		// The init step runs once, when the subclass has built its views.
		if (!initStarted) {
			initStarted = true;
			requestInitCheck();
			checkInitialization();
			// Results that arrived before init are handed on now.
			if (pendingResult != null) {
				ActivityResultData result = pendingResult;
				pendingResult = null;
				onActivityResult(result.getRequestCode(), result.getResultCode(), result.getData());
			}
		}
	}

	@Override
	protected void onPause() {
		activityVisible = false;
		super.onPause();
	}

	public boolean isActivityVisible() {
		return activityVisible;
	}

	public boolean isInitStarted() {
		return initStarted;
	}

	public void setPendingResult(ActivityResultData pendingResult) {
		this.pendingResult = pendingResult;
	}

	/**
	 * Called once the init step is done; subclasses load their data here, after super.
	 */
	protected void checkInitialization() {
	}

	// The app settings are asked for once a day; the answer carries the latest version.
	private void requestInitCheck() {
		String currentDate = AppHelper.dateFormat.format(new Date());
		String lastDate;
		synchronized (AppHelper.prefsLock) {
			lastDate = getSharedPreferences("ChartProSettings", 0).getString("lastInitCheckDate", "");
		}
		if (currentDate.compareTo(lastDate) != 0)
			ServiceRequestQueue.getInstance().appSettings(initCheckHandler, getPackageName());
	}

	private final SettingsResponseHandler initCheckHandler = new SettingsResponseHandler() {
		@Override
		public void onSettings(int requestId, final ApiCredentials settings) {
			synchronized (AppHelper.prefsLock) {
				getSharedPreferences("ChartProSettings", 0).edit().putString("lastInitCheckDate", AppHelper.dateFormat.format(new Date())).commit();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing())
						AppHelper.checkVersionUpdate(BaseAdActivity.this, settings);
				}
			});
		}

		@Override
		public void onError(int requestId, int errorCode, String message) {
			// The date is not stored, so the check is made again on the next start.
		}
	};

	//---------------------------------------------------------
	// busy indicator
	//---------------------------------------------------------
	public void showProgressIcon() {
		if (progressIcon == null) {
			progressIcon = new ProgressBar(this);
			progressIcon.setIndeterminate(true);
			((ViewGroup) getWindow().getDecorView()).addView(progressIcon, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		}
		progressIcon.setVisibility(View.VISIBLE);
	}

	public void showPurchaseIcon() {
		showProgressIcon();
	}

	public void hidePurchaseIcon() {
		if (progressIcon != null)
			progressIcon.setVisibility(View.GONE);
	}

	//---------------------------------------------------------
	// ads: the container is shown only while ads are enabled; no ad network is attached, house ads
	// come from the app's own service
	//---------------------------------------------------------
	public void initializeAds(int containerViewId) {
		View container = findViewById(containerViewId);
		boolean adsEnabled = FeatureGate.getInstance().isAdsEnabled();
		if (container != null)
			container.setVisibility(adsEnabled ? View.VISIBLE : View.GONE);
		if (adsEnabled) {
			ChartCore.getSettings().requestConsent(this);
			ServiceRequestQueue.getInstance().adsData(AppHelper.getLastAdsId(this), houseAdsHandler);
			showPushedAd();
			onAdsLoaded();
		}
	}

	// A picture ad that a push message stored is shown once, full screen as the house ads are.
	private void showPushedAd() {
		String stored;
		synchronized (AppHelper.prefsLock) {
			SharedPreferences prefs = getSharedPreferences("ChartProSettings", 0);
			stored = prefs.getString("adsData", null);
			if (stored != null)
				prefs.edit().remove("adsData").commit();
		}
		if (stored != null) {
			try {
				FeatureGate.getInstance().showFullScreenAd(this, AdvertismentData.createFromObject(new JSONObject(stored)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// House ads: the service answers the ad after the last one shown, which is shown full screen.
	private final AdsResponseHandler houseAdsHandler = new AdsResponseHandler() {
		@Override
		public void onAdsData(int requestId, final AdvertismentData data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing())
						FeatureGate.getInstance().showFullScreenAd(BaseAdActivity.this, data);
				}
			});
		}

		@Override
		public void onError(int requestId, int errorCode, String message) {
			// No new ad.
		}
	};

	/**
	 * Called once the ads container is shown, so the screen can lay itself out again.
	 */
	protected void onAdsLoaded() {
	}

	public void restartApp() {
		finish();
		AppHelper.openSymbolView();
	}

	//---------------------------------------------------------
	// menu: the app variant adds and handles its own items
	//---------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		ChartCore.getSettings().onPrepareMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up leaves the screen as Back does, with its saving and its result.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		ChartCore.getSettings().onMenuItemSelected(this, item);
		return super.onOptionsItemSelected(item);
	}

	//---------------------------------------------------------
	// default error handling of the requests a screen makes
	//---------------------------------------------------------
	public void onError(int requestId, int errorCode, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hidePurchaseIcon();
				if (!ChartUtils.isEmpty(message))
					AppHelper.showToastMessage(message, Toast.LENGTH_LONG, Gravity.BOTTOM);
			}
		});
	}

	public void onOrderError(int requestId, int errorCode, String message) {
		onError(requestId, errorCode, message);
	}

	public void onRequestError(int requestId, int errorCode, String message) {
		onError(requestId, errorCode, message);
	}
}
