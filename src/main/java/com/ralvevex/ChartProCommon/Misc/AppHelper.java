/*
 * Static helpers shared by the app's screens: dialogs, toasts, notifications, navigation intents,
 * and lookups that decide which timeframes, chart styles and time ranges a symbol supports through
 * ChartManager. Persistent state lives in the "ChartProSettings" shared preferences, and every
 * read or write of it here is done inside prefsLock with a synchronous commit(). Two day-based
 * counters there pace the rate prompt and the update prompt, and each advances at most once per
 * calendar day. The version info cached in a static field is built lazily from the package's
 * version name, then replaced by whatever credentials checkVersionUpdate receives.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.ads.consent.ConsentStatus;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.ColorIds2;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Chart.Alerts.AlertManager;
import com.ralvevex.ChartProCommon.Chart.ChartType;
import com.ralvevex.ChartProCommon.Chart.FinancialChart;
import com.ralvevex.ChartProCommon.Chart.TimeRange;
import com.ralvevex.ChartProCommon.Service.ApiCredentials;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.GcmRegistarttionIntentService;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.SymbolView;

import app.chart.Timeframe;
import core.ChartCore;
import app.market.GoogleFinanceSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public abstract class AppHelper {
	/**
	 * Guards every access to "ChartProSettings" in this class, so a read-modify-write such as the
	 * day counters is not interleaved with another thread's write.
	 */
	public static Object prefsLock = new Object();
	/**
	 * Produces "yyyy-MM-dd" day keys. The fixed US locale keeps the digits comparable across
	 * device locales, and comparing these strings is how a new day is detected.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static String[] codeList = { "as","ax","co","de","f","hk","ks","kq","l","mi","mc","me","ns","nz","ob","pa","ta","tw","sa","si","ss","st","sw","vi","to","v","vi"};
	private static ApiCredentials versionInfo;
	/**
	 * Last notification id handed out; nextNotificationId pre-increments, so the first id used is
	 * 2.
	 */
	private static int notificationId=1;
	public static ConsentStatus consentStatus;

	/**
	 * Counts the distinct days on which this runs and offers the rating dialog on every fifth such
	 * day, unless the user has turned the question off. The counter is saved as counter % 5, so it
	 * stays in 0..4. For example, a stored 4 becomes 5 on the first call of a new day; modulo 0
	 * shows the prompt and 0 is saved. Later calls on the same day change nothing.
	 */
	public static void showAppRatePromptIfDue(Activity activity){
		final Activity self = activity;
		String currentDate = dateFormat.format(new Date());
		String lastdate;
		int counter;

		synchronized (prefsLock){
			SharedPreferences settings = activity.getSharedPreferences("ChartProSettings", 0);
			lastdate = settings.getString("lastAccessDate", "");
			counter = settings.getInt("openRateCounter", 0);
		}

		// lastdate is "" on first run, so the first call always counts as a new day.
		if(currentDate.compareTo(lastdate) != 0){
			++counter;
			int modulo = counter % 5;
			if(modulo == 0){
				final String packageName = ChartCore.getSettings().getStoreUrl();
				// showCheckboxDialog does nothing if "showAppRateQuestion" is already false, so
				// the counter keeps cycling but no dialog appears.
				showCheckboxDialog(activity, StringIds.appTitle, StringIds.rateQuestion, "showAppRateQuestion", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						openMarketPage(self, packageName);

						synchronized (prefsLock) {
							SharedPreferences settings = activity.getSharedPreferences("ChartProSettings", 0);
							SharedPreferences.Editor editor = settings.edit();
							// Accepting the rating opens the store and disables the question for
							// good, whether or not the checkbox was ticked.
							editor.putBoolean("showAppRateQuestion", false);
							editor.commit();
						}
					}

				}, true);
			}

			synchronized (prefsLock){
				SharedPreferences settings = activity.getSharedPreferences("ChartProSettings", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("openRateCounter", modulo);
				editor.putString("lastAccessDate", currentDate);
				editor.commit();
			}
		}
	}

	/**
	 * Builds and posts a notification whose tap opens activityClass, with the message, symbol and
	 * extra data as extras. The channel is created on every call; creating a channel that already
	 * exists only updates its name and description, so this repeat ensures the channel exists
	 * before posting.
	 */
	public synchronized static void showNotification(String title, String message, String channelId, String symbol, Parcelable additionalData, Class<?> activityClass) {
		Context appContext = ChartApplication.getAppContext();

		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		channelId = appContext.getString(StringIds.channelId);
		String channelName=  appContext.getString(StringIds.channelName);
		String description = appContext.getString(StringIds.channelDescription);
		createNotificationChannel(appContext, channelId, channelName, description, defaultSoundUri);

		// The message may contain HTML markup; compact mode renders it for both the collapsed text
		// and the expanded big-text style.
		Spanned text = Html.fromHtml(message,Html.FROM_HTML_MODE_COMPACT );
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(appContext, channelId)
						.setSmallIcon(ColorIds2.smallIcon)
						.setContentTitle(title)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
						.setContentText(text)
						.setAutoCancel(true)
						.setSound(defaultSoundUri).setPriority(NotificationCompat.PRIORITY_DEFAULT);
		Intent intent = new Intent(appContext, activityClass);
		intent.putExtra("startupMessage", message);
		if(symbol!=null)
			intent.putExtra("symbol", symbol);
		if(additionalData!=null)
			intent.putExtra("notifAdditionalData", additionalData);
		// A fresh id also serves as the PendingIntent request code. With FLAG_UPDATE_CURRENT,
		// reusing a request code would overwrite the extras of an earlier notification's
		// still-pending intent.
		int notifId =  nextNotificationId();
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
		// Adds the parent activities declared for SymbolView in the manifest, so Back from the
		// opened screen returns through the app's hierarchy instead of leaving the app.
		stackBuilder.addParentStack(SymbolView.class);
		stackBuilder.addNextIntent(intent);

		builder.setContentIntent(stackBuilder.getPendingIntent(notifId, PendingIntent.FLAG_UPDATE_CURRENT |  PendingIntent.FLAG_IMMUTABLE ));
		NotificationManagerCompat notifManager = NotificationManagerCompat.from(appContext);
		// Without the notification permission nothing is posted; the call only logs.
		if(ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS)
				== PackageManager.PERMISSION_GRANTED)
			notifManager.notify(notifId,
				builder.build());
		else
			Log.i(AppHelper.class.getName(), "Notifications are not granted");
	}

	public static void showToastResource(int textId, int length) {
		showToastResourceAt(textId, length, Gravity.BOTTOM);		
	}
	
	public static void showToastResourceAt(int textId, int length, int gravity) {		
		showToastMessage(Html.fromHtml(ChartApplication.getAppContext().getString(textId)), length, gravity);
	}
	
	/**
	 * The offset from the screen edge is 10dp for bottom toasts and 50dp for any other gravity,
	 * converted to pixels for the current density.
	 */
	public static void showToastMessage(CharSequence message, int length, int gravity) {
		Context context = ChartApplication.getAppContext();
		int offset = 0;
		if(gravity == Gravity.BOTTOM)
			offset = 10;
		else
			offset = 50;
		Toast toast = Toast.makeText(context, message, length);		
		toast.setGravity(gravity, 0, dpToPx(context,offset));
		toast.show();
	}
	
	public static void showDialog(Context context, int titleId, int messageId, DialogInterface.OnClickListener onOK) {
		showDialogWithNegative(context, titleId, messageId, onOK, null);
	}
	
	/**
	 * The message resource is parsed as HTML and flattened to plain text, which drops formatting
	 * but keeps resolved entities.
	 */
	public static void showDialogWithNegative(Context context, int titleId, int messageId, DialogInterface.OnClickListener onOK, DialogInterface.OnClickListener onCancel) {
		String msg = Html.fromHtml(context.getResources().getString(messageId)).toString();
		showAlertDialog(context, titleId, msg, onOK, onCancel);
	}
	
	/**
	 * The OK button calls onOK with a null dialog and which set to 0 rather than forwarding the
	 * real arguments. Cancel does the same with onCancel, and only when onCancel was given.
	 */
	public static void showAlertDialog(Context context, int titleId, String message, DialogInterface.OnClickListener onOK, DialogInterface.OnClickListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleId);
		builder.setMessage(message);
		builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onOK.onClick(null, 0);
			}
		});
		builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(onCancel!=null)
					onCancel.onClick(null, 0);
			}
		});
		builder.show();
	}

	/**
	 * Schedules alert work, starts the registration service, then resets settings. startService
	 * can throw IllegalStateException when the app is in the background on newer Android versions;
	 * the catch lets the reset still run.
	 */
	public static void startBackgroundServices(Context context) {
		AlertManager.scheduleWork(context);
		try {
			context.startService(new Intent(context, GcmRegistarttionIntentService.class));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		ChartCore.getSettings().onReset();
	}
	
	/**
	 * Returns false instead of throwing on any failure, since Throwable is caught. A null sound
	 * leaves the channel's default sound untouched.
	 */
	public static boolean createNotificationChannel(Context context, String channelId, String name, String description, Uri sound) {
		boolean result = true;
		try {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationChannel channel = new NotificationChannel(channelId, name,
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(description);
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			if(sound!=null) {
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.build();
				channel.setSound(sound,audioAttributes);
			}

			notificationManager.createNotificationChannel(channel);
		} catch (Throwable e){
			result = false;
			Log.e(AppHelper.class.getName(), "Cannot create notification channel", e);
		}

		return  result;
	}
	
	public static void hideCalendarView(DatePicker datePicker) {
		datePicker.setCalendarViewShown(false);
	}
	
	/**
	 * Adds 0.5 before truncating, which rounds to the nearest pixel: 10dp at density 2.75 gives
	 * 27.5, plus 0.5 is 28.0, so the result is 28.
	 */
	public static int dpToPx(Context context, float valueInDp) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    float px = valueInDp * metrics.density;
	    return (int) (px + 0.5f); // round and convert to int
	}
	
	/**
	 * After the user confirms, runs the action and then forces the app back to SymbolView with the
	 * exit flag; nothing happens on cancel.
	 */
	public static void runAfterConfirm(final Context context, final Runnable action) {
		showDialog(context, StringIds.appTitle, StringIds.confirmMessage, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				action.run();
				forceExit(context);
			}
		});
	}
	
	/**
	 * CLEAR_TOP removes any activities above an existing SymbolView, so it receives the
	 * "force_exit" extra as the top of the task.
	 */
	public static void forceExit(Context context){
		Intent intent = new Intent(context, SymbolView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("force_exit", true);
        context.startActivity(intent);
	}
	
	/**
	 * Returns 0 when saveAdsId has never stored an id.
	 */
	public static int getLastAdsId(Context context){
		synchronized (prefsLock){
			SharedPreferences settings = context.getSharedPreferences("ChartProSettings", 0);
			return settings.getInt("lastAdsId", 0);
		}		
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized ApiCredentials getVersionInfo(Context context){
		if(versionInfo==null)
			versionInfo = new ApiCredentials(getAppVersionName(context), true, null);
		return versionInfo;
	}
	
	/**
	 * Picks the provider used to list periods: the shared history/intraday provider when both are
	 * set and equal, otherwise the symbol's general data provider. Intraday periods are kept only
	 * when ChartManager reports that the intraday provider contains the symbol. Daily and longer
	 * periods are always kept, in the order ChartManager returned them.
	 */
	public static Timeframe[] getFilteredBars(SymbolDetails symbol){
		String historyProvider =  symbol.getHistoryDataProvider();
		String intradayProvider = symbol.getIntradayDataProvider();
		String markeName = (historyProvider != null && intradayProvider != null) && historyProvider.compareTo(intradayProvider)==0
						   ? historyProvider
						   : symbol.getDataProvider();

		ArrayList<Timeframe> bars = new ArrayList<Timeframe>();
		Timeframe[] barList = ChartManager.getInstance().getAvailablePeriods(markeName, symbol);
		boolean allowIntraday = ChartManager.getInstance().containsItem(intradayProvider, symbol);
		for(int i =0;i<barList.length;++i){
			if(Timeframe.isIntraday(barList[i])){
				if(allowIntraday)
					bars.add(barList[i]);
			} else
				bars.add(barList[i]);
		}

		return bars.toArray(new Timeframe[bars.size()]);		
	}		

	/**
	 * Keeps savedRange if it is among the ranges available for the symbol and bar, otherwise falls
	 * back to the first available one, so available must be non-empty. The result is then matched
	 * to the bar. An intraday bar needs an alternate-label range, or else the first intraday range
	 * is taken. A non-intraday bar cannot use an intraday range, so the first chart range is taken
	 * instead.
	 */
	public static TimeRange resolveTimeRange(String symbolName, TimeRange savedRange, Timeframe bar){
		SymbolDetails symbol = SymbolDataCache.getInstance().get(symbolName);
		TimeRange[] available = ChartManager.getInstance().getAvailableCharts(symbol, bar);
		TimeRange[] intersected = TimeRange.intersect(new TimeRange[] {savedRange}, available);
		TimeRange activeRange = intersected.length > 0 ? savedRange : available[0];
		if(Timeframe.isIntraday(bar)) {
			if (!activeRange.isAltLabel())
				activeRange = TimeRange.filterIntraday(available)[0];
		}
		else if(activeRange.isIntraday())
			activeRange = TimeRange.filterChartRanges(available)[0];

		return activeRange;
	}

	/**
	 * Styles come from the intraday provider for intraday bars and from the history provider
	 * otherwise.
	 */
	public static ChartType[] getChartTypes(SymbolDetails symbol, Timeframe bar){
		String provider = Timeframe.isIntraday(bar)
				? symbol.getIntradayDataProvider()
				: symbol.getHistoryDataProvider();
	    return  ChartManager.getInstance().getAvailableStyles(provider, symbol);
	}
	
	public synchronized static int nextNotificationId(){
		return ++notificationId;
	}
	
	/**
	 * Returns "" when the package lookup fails, so callers never get an exception from here.
	 */
	public static String getAppVersionName(Context context){
		String versionName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName =  packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;		
	}
	
	/**
	 * Linear search over getFilteredBars by code; returns false when the list is empty.
	 */
	public static boolean hasBarOfType(SymbolDetails symbol, int type) {
		Timeframe[] bars = getFilteredBars(symbol);
		boolean hasType = false;
		for(int i=0;i<bars.length; ++i)
			if(bars[i].getCode() == type){
				hasType = true;
				break;
			}

		return hasType;
	}
	
	/**
	 * Same search as hasBarOfType, over the chart styles for the given bar.
	 */
	public static boolean hasChartType(SymbolDetails symbol, Timeframe bar, int type) {
		ChartType[] types = getChartTypes(symbol, bar);
		boolean hasType = false;
		for(int i=0;i<types.length; ++i)
			if(types[i].getCode() == type){
				hasType = true;
				break;
			}

		return hasType;
	}
	
	/**
	 * packageName holds the store URL from settings and is opened as a VIEW intent. Failures, such
	 * as no app able to handle it, are logged rather than thrown.
	 */
	private static void openMarketPage(Activity activity, String packageName) {
		try{
			Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageName));
			activity.startActivity(storeIntent);
		} catch(Throwable ex){
			Log.e(AppHelper.class.getName(), "Cannot open market", ex);
		}
	}
	
	/**
	 * Request code 1024 lets the calling activity identify this result in onActivityResult.
	 */
	private static void startChartActivity(Activity activity, Class<?> classRef, String searchCode) {
		Intent intent = new Intent(activity, classRef);
		intent.putExtra("symbol", searchCode);
    	intent.putExtra("symbolListEnabled", true);
    	activity.startActivityForResult(intent, 1024);
	}
	
	public static void openFinancialChart(Activity activity, String searchCode){
		if(activity == null || searchCode==null)
			return;

		startChartActivity(activity, FinancialChart.class, searchCode);
	}
	
	/**
	 * Each step has its own try, so a failure while clearing the preference still lets the billing
	 * task be stopped.
	 */
	public static void clearInitCheckDate(Context appContext){
		try{
			synchronized (prefsLock){
				SharedPreferences settings = appContext.getSharedPreferences("ChartProSettings", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("lastInitCheckDate");
				editor.commit();
			}
		}catch(Throwable ex){ex.printStackTrace();}
		try{
			BackgroundTask billing = BackgroundTask.Billing;
			if(billing!=null)
				billing.stop();
		}catch(Throwable ex){ex.printStackTrace();}
	}
	
	public static void openSymbolView(){
		Intent intent = new Intent(ChartApplication.getAppContext(), SymbolView.class);
		// NEW_TASK is required when starting an activity from the application context. CLEAR_TASK
		// drops every activity already in that task, so SymbolView becomes its root.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ChartApplication.getAppContext().startActivity(intent);
	}
	
	public static void saveAdsId(Context context, int id){
		synchronized (prefsLock){
			SharedPreferences settings = context.getSharedPreferences("ChartProSettings", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("lastAdsId", id);
			editor.commit();
		}
	}
	
	/**
	 * Stores a non-empty token as the history URL, both in preferences and on GoogleFinanceSource.
	 * When the received key differs from the cached one, an update dialog is offered on every
	 * second new day. For example, a stored counter of 1 becomes 2 on a new day; modulo 0 shows
	 * the dialog and 0 is saved. Finally the cached version info is replaced by credentials.
	 */
	public static void checkVersionUpdate(Activity activity, ApiCredentials credentials){
		String googleHistory = credentials.getToken();
		
		if(!ChartUtils.isEmpty(googleHistory)) {
			synchronized (prefsLock){
				SharedPreferences settings = activity.getSharedPreferences("ChartProSettings", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("googleHistory", googleHistory);
				editor.commit();
			}
			GoogleFinanceSource.historyUrl = googleHistory;
		}

		final Activity self = activity;
		ApiCredentials currentVersion = getVersionInfo(activity);
		if(currentVersion.getKey().compareTo(credentials.getKey()) != 0){
			String currentDate = dateFormat.format(new Date());
			String lastdate;
			int counter;
			synchronized (prefsLock){
				SharedPreferences settings = activity.getSharedPreferences("ChartProSettings", 0);
				lastdate = settings.getString("lastVersionCheckDate", "");
				counter = settings.getInt("newVersionAlertCounter", 0);
			}
			if(currentDate.compareTo(lastdate) != 0){
				++counter;
				int modulo = counter % 2;
				if(modulo == 0){
					final String packageName = ChartCore.getSettings().getStoreUrl();
					// No dialog is shown without a store URL or on a finishing activity; the
					// counter and date are still saved below.
					if(packageName != null && !activity.isFinishing())
						try{
							showDialog(activity, StringIds.appTitle, StringIds.updateMessage, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									openMarketPage(self, packageName);
								}

							});
						} catch(Throwable ex){
							ex.printStackTrace();
						}
				}
				synchronized (prefsLock){
					SharedPreferences settings = activity.getSharedPreferences("ChartProSettings", 0);					
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("newVersionAlertCounter", modulo);
					editor.putString("lastVersionCheckDate", currentDate);
					editor.commit();
				}
			}
		}
		
		versionInfo = credentials;
	}
	
	/**
	 * Same as showOptionalDialog, with a Cancel button.
	 */
	public static boolean showCheckboxDialog(Activity activity, int titleId, int messageId, String prefName, DialogInterface.OnClickListener okListener, boolean processCancel){
		return showOptionalDialog(activity, titleId, messageId, prefName, okListener, processCancel, true);
	}
	
	/**
	 * Shows a message dialog with a "don't show again" checkbox, unless prefName is already false;
	 * it defaults to true. Ticking the box and pressing OK saves false, while Cancel saves it only
	 * when processCancel is set. Returns whether a dialog was shown.
	 */
	public static boolean showOptionalDialog(Activity activity, int titleId, int messageId, String prefName, DialogInterface.OnClickListener okListener, boolean processCancel, boolean showNegative){
		boolean show;
		synchronized (prefsLock){
			SharedPreferences settings = activity.getSharedPreferences("ChartProSettings", 0);
			show = settings.getBoolean(prefName, true);
		}
		
		if(!show)
			return false;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(LayoutRes.checkboxLayout, null);		
		final CheckBox checkBox = (CheckBox)view.findViewById(ViewIds.checkbox);
		builder.setView(view);
		builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(checkBox.isChecked())
					synchronized (prefsLock){
						SharedPreferences settings = activity.getSharedPreferences("ChartProSettings", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(prefName, false);
						editor.commit();
					}

				if(okListener != null)
					okListener.onClick(dialog, which);
			}
		});

		if(showNegative)
			builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(!processCancel)
					return;

				if(checkBox.isChecked())
					synchronized (prefsLock){
						SharedPreferences settings = activity.getSharedPreferences("ChartProSettings", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(prefName, false);
						editor.commit();
					}
			}
		});

		builder.setTitle(titleId);
		builder.setMessage(Html.fromHtml(activity.getString(messageId)));
		builder.show();				
		
		return true;
	}
	
	/**
	 * On first run (no stored version), or when the version is unchanged, only records
	 * currentAppVersion and shows nothing. Otherwise the changes dialog is shown once and the
	 * version is recorded.
	 */
	public static void showChangesIfUpdated(Activity activity, String currentAppVersion){
		String lastShownVersion;
		synchronized (prefsLock){
			SharedPreferences settings = activity.getSharedPreferences("ChartProSettings", 0);
			lastShownVersion = settings.getString("changesShownForVersion", null);
		}
		if(lastShownVersion==null || lastShownVersion.compareTo(currentAppVersion) == 0){
			synchronized (prefsLock){
				SharedPreferences settings = activity.getSharedPreferences("ChartProSettings", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("changesShownForVersion", currentAppVersion);
				editor.commit();
			}
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(LayoutRes.changesLayout);

		builder.setPositiveButton(StringIds.close, null);
		// The view is inflated when the dialog is shown, so findViewById must come after show().
		Dialog dialog = builder.create();
		dialog.show();
		TextView version = (TextView)dialog.findViewById(ViewIds.versionText);
		version.setText(getAppVersionName(activity));

		// Sizing starts from the window's current attributes and sets them to 360x400dp. This
		// happens after showing, so the dialog window exists.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		int dpWidth = 360;
		int dpHeight = 400;
		lp.width = dpToPx(activity, dpWidth);
		lp.height = dpToPx(activity, dpHeight);
		dialog.getWindow().setAttributes(lp);
		
		synchronized (prefsLock){
			SharedPreferences settings = activity.getSharedPreferences("ChartProSettings", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("changesShownForVersion", currentAppVersion);
			editor.commit();
		}
	}
	
	/**
	 * Shows an error-titled dialog only for a live activity; a failure to show it is logged.
	 */
	public static void showMessageDialog(Activity activity, int messageId){
		if(!ChartUtils.isActivityAlive(activity))
			return;
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setPositiveButton(StringIds.ok, null);
		alertBuilder.setTitle(StringIds.errorTitle);
		alertBuilder.setMessage(Html.fromHtml(activity.getResources().getString(messageId)));
		try{
			alertBuilder.show();
		} catch(Throwable ex){
			Log.e("ApplicationManager", "Cannot show dialog", ex);
		}
	}
}
