/*
 * Keeps the app's workspace in memory and in the "ChartProSettings" preferences, and syncs it with
 * a remote store through ChartCore.getSettings(). The workspace is one JSON object holding lists,
 * portfolios, alerts, templates and settings. getWorkspace loads it lazily, building it from older
 * separate preference keys when no "workspace" entry exists, and may start a background loop that
 * requests a save each minute. storeWorkspace stamps, saves and sends changes. Replies come back
 * through onSaved, onError and onWorkspaceLoaded; the last hands off to SyncTask on the UI thread.
 * The fields workspace, workspaceJson, syncPending, confirmShowing and synced are shared with
 * SyncTask and the dialog listeners.
 */
package com.ralvevex.ChartProCommon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import com.ralvevex.ChartProCommon.Chart.Alerts.AlertManager;
import com.ralvevex.ChartProCommon.Chart.FinancialChart;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.FeatureGate;
import com.ralvevex.ChartProCommon.Service.SubscriptionHub;
import com.ralvevex.ChartProCommon.Service.WorkspaceLoadHandler;
import com.ralvevex.ChartProCommon.Service.WorkspaceSaveHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.ChartCore;

public class WorkspaceManager implements WorkspaceSaveHandler, WorkspaceLoadHandler {
	private static WorkspaceManager instance;
	
	/**
	 * Raw list of WorkspaceListener guarded by its own monitor; notifiers copy it first, so a
	 * callback may add or remove listeners.
	 */
	private ArrayList listeners = new ArrayList();

	/**
	 * onSyncStatus receives a load request id after a confirmed remote adoption, or -1 after
	 * updateWorkspace; onWorkspaceChanged runs on the UI thread after each recorded sync.
	 */
	public interface WorkspaceListener
	{
		void onSyncStatus(int status);
		void onWorkspaceChanged(boolean workspaceChanged);
	}

	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	static
	{
		instance = new WorkspaceManager();
	}
	
	/**
	 * Id of the outstanding save request; onError matches replies against it and resets it to -1.
	 */
	private int saveRequestId;
	
	/**
	 * Id of the load request that onError starts when a save reports progress 7.
	 */
	private int loadRequestId;
	
	/**
	 * Null until loadWorkspace first runs.
	 */
	JSONObject workspace;
	
	/**
	 * Text of workspace as last set. storeWorkspace skips a workspace whose text equals it, and
	 * setting it to null forces the next store through.
	 */
	String workspaceJson;
	
	/**
	 * Drives the minute loop and is what isSyncEnabled reports, which decides whether stores are
	 * sent at once.
	 */
	private boolean syncRunning;
	
	/**
	 * The loop exits once this no longer refers to it, so a restarted thread retires an older one.
	 */
	private Thread syncThread;
	
	/**
	 * Set when a change was stored before the first sync while sync is on; it is sent once a sync
	 * completes.
	 */
	boolean syncPending;
	
	/**
	 * True while the changed-workspace dialog is up; both dialog listeners clear it.
	 */
	boolean confirmShowing;
	
	/**
	 * Set after a load reply is handled or a load reports progress 3. Until then, stores with sync
	 * on keep the old time stamp and defer the send.
	 */
	boolean synced;
	
	public static WorkspaceManager getInstance()
	{
		return instance;
	}
	
	/**
	 * Keeps workspaceJson in step with workspace; code that writes preferences writes this text.
	 */
	final void setWorkspace(JSONObject workspace)
	{
		this.workspace = workspace;
		this.workspaceJson = workspace.toString();
	}
	
	/**
	 * Runs the upgrade steps and returns whether they ran; it returns false if any step throws.
	 */
	final boolean migrateOldVersion(JSONObject ws)
	{		
		boolean upgraded = false;
		try {
			String lastAppVersion = null;
			if(ws.has("appVersion"))
			{
				lastAppVersion = ws.getString("appVersion");
			}
			
			Context context = ChartApplication.getAppContext();
			// Compares text, not numbers: a missing appVersion or one that sorts before
			// WORKSPACE_VERSION triggers the steps, so "12" against "13" runs them.
			if(null == lastAppVersion || lastAppVersion.compareTo(context.getString(StringIds.WORKSPACE_VERSION)) < 0)
			{
				SymbolDataCache.migrateCache();
				UserDataStore.migrateCodes();
				FinancialChart.migrateCacheSymbols();
				AlertManager.updateSymbolNames();
				AlertManager.normalizeRunType();
				SymbolDataCache.upgradeDefaults();
				SymbolDataCache.getInstance().saveToWorkspace();
				AlertManager.triggerAllAlerts();
				upgraded = true;
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		return upgraded;
	}
	
	/**
	 * The quotes refresh at the interval of a workspace taken in; one without an interval keeps the
	 * current one.
	 */
	final void applyRefreshInterval(JSONObject ws)
	{
		if(ws.has("refreshInterval"))
		{
			SubscriptionHub.setRefreshInterval(ws.optLong("refreshInterval"));
		}
	}
	
	/**
	 * Returns 0 when "time" is absent, so such a workspace never counts as newer; a non-numeric
	 * "time" throws.
	 */
	final long getModTime(JSONObject workspace) throws JSONException
	{
		long lastMod = 0;
		
		if(workspace.has("time"))
		{
			lastMod = workspace.getLong("time");
		}
		return lastMod;
	}
	
	/**
	 * Runs r on the UI thread when the app context is an Activity; otherwise runs it at once on
	 * the caller's thread.
	 */
	private void postToUi(Runnable r)
	{
		Activity activity = null;
		if(ChartApplication.getAppContext() instanceof Activity)
		{
			activity = (Activity)ChartApplication.getAppContext();
		}
		
		if(null != activity)
		{
			activity.runOnUiThread(r);
		}
		else
		{
			r.run();
		}
	}
	
	/**
	 * The load reply is handed to SyncTask on the UI thread because it may show a dialog;
	 * requestId rides along as the listener status.
	 */
	@Override
	public void onWorkspaceLoaded(final int requestId, String result) {
		postToUi(new SyncTask(this, result, requestId));
	}

	
	/**
	 * Records when a sync finished and tells listeners, then sends any change that was held back
	 * until the sync.
	 */
	final void saveLastSyncTime(final boolean userConfirmed)
	{
		try {
			synchronized(AppHelper.prefsLock)
			{				
				Context context = ChartApplication.getAppContext();
				SharedPreferences prefs = context.getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("lastSyncTime", (new Date()).getTime());
				editor.commit();
			}
			
			notifySyncListeners(userConfirmed);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		// Clearing workspaceJson defeats the unchanged check in storeWorkspace, so the held
		// workspace is stored and sent again even though its text has not changed.
		if(syncPending)
		{
			workspaceJson = null;
			storeWorkspace(workspace, true);
		}
		
	}
	
	
	/**
	 * Duplicates, judged by equals, are ignored.
	 */
	public void addListener(WorkspaceListener listener)
	{
		synchronized(listeners)
		{
			if(!listeners.contains(listener))
			{
				listeners.add(listener);
			}
		}
	}
	
	public void stopSync()
	{
		stopSyncThread();
	}
	
	/**
	 * Replaces and saves the workspace under prefsLock without stamping a time or sending it,
	 * unlike storeWorkspace.
	 */
	public void saveWorkspace(JSONObject ws)
	{
		synchronized(AppHelper.prefsLock)
		{
			Context context = ChartApplication.getAppContext();
			
			setWorkspace(ws);
			SharedPreferences prefs = context.getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("workspace", workspaceJson);
			editor.commit();			
		}
	}
	
	/**
	 * Only replies whose id matches the current save or load request are acted on.
	 */
	@Override
	public void onError(int requestId, int progress, String data) {
		if(saveRequestId == requestId)
		{
			// Progress 7 on a save starts a load instead of toasting a failure; the new id feeds
			// the load branch below.
			if(7 == progress)
			{
				loadRequestId = ChartCore.getSettings().loadWorkspace(this);
			}
			else
			{
				postToUi(new Runnable() 
				{
					@Override
					public void run() {
						AppHelper.showToastResource(StringIds.SYNC_SAVE_FAILED, Toast.LENGTH_LONG);
					}
				});
			}
			// Reset so a repeated reply for this save is ignored.
			saveRequestId = -1;
		}
		
		if(loadRequestId == requestId)
		{
			if(3 == progress)
			{
				synced = true;
				if(syncPending)
				{
					// Clear the comparison text so the deferred change is stamped and pushed.
					workspaceJson = null;
					storeWorkspace(getWorkspace(), true);
				}
			}
			
			// Progress 0 on the load sends a save request.
			if(0 == progress)
			{
				syncQuietly();
			}
		}
	}
	
	/**
	 * Loads on first use. If loading throws, an empty workspace replaces whatever was partly
	 * built, so the result is not null.
	 */
	public JSONObject getWorkspace() 
	{
		try {
			loadWorkspace();
		}
		catch(Throwable t)
		{
			setWorkspace(new JSONObject());
			t.printStackTrace();
		}
		return workspace;
	}
	
	/**
	 * Reports whether the background loop is on, not whether any sync succeeded.
	 */
	public boolean isSyncEnabled()
	{
		return syncRunning;
	}
	
	/**
	 * Stored as a user change, so it is sent or deferred even with background sync off; status
	 * listeners then get -1.
	 */
	public void updateWorkspace(JSONObject ws)
	{
		storeWorkspace(ws, true);
		applyRefreshInterval(ws);
		notifySyncStatusListeners(-1);
	}
	
	protected void notifySyncStatusListeners(int status)
	{
		ArrayList listenersCopy;
		synchronized(listeners)
		{
			listenersCopy = new ArrayList(listeners);
		}

		Iterator itr = listenersCopy.iterator();
		while(itr.hasNext())
		{
			((WorkspaceListener)itr.next()).onSyncStatus(status);
		}
	}
	
	/**
	 * On the UI thread, shows the sync-completed toast, then passes each listener true when
	 * SyncTask found a newer remote copy, else false.
	 */
	protected void notifySyncListeners(final boolean userConfirmed)
	{
		postToUi(new Runnable() {
			
			@Override
			public void run() 
			{
				AppHelper.showToastResource(StringIds.SYNC_COMPLETED, Toast.LENGTH_LONG);

				ArrayList listenersCopy;
				synchronized(listeners)
				{
					listenersCopy = new ArrayList(listeners);
				}

				Iterator itr = listenersCopy.iterator();
				while(itr.hasNext())
				{
					((WorkspaceListener)itr.next()).onWorkspaceChanged(userConfirmed);
				}
			}
		});
	}
	
	/**
	 * Fills workspace only on the first call, under prefsLock. It uses the stored "workspace"
	 * text, or else assembles the workspace from older per-setting keys and stores it. When
	 * "autoSyncWorkspace" is set, the loop starts after the lock is released.
	 */
	protected void loadWorkspace() throws JSONException 
	{
		if(workspace != null)
		{
			return;
		}
		Context context = ChartApplication.getAppContext();
		boolean autoSync = false;
		
		synchronized(AppHelper.prefsLock)
		{
			SharedPreferences prefs = context.getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
			String sWorkspace = prefs.getString("workspace", null);
			autoSync = prefs.getBoolean("autoSyncWorkspace", false);
					
			if(sWorkspace == null)
			{
				// No stored workspace yet: build one from the separately stored settings
				workspace = new JSONObject();
				
				String symbolDataCache = prefs.getString("symbolDataCache", null);
				if(null != symbolDataCache)
				{
					workspace.put("symbolDataCache", new JSONArray(symbolDataCache));
				}
				
				String headerSortIndex = prefs.getString("headerSortIndex", null);
				if(null != headerSortIndex)
				{
					workspace.put("headerSortIndex", new JSONObject(headerSortIndex));
				}
				
				String symbolList = prefs.getString("symbolList", null);
				if(null != symbolList)
				{
					workspace.put("symbolList", new JSONArray(symbolList));
				}
				
				String portfolioData = prefs.getString("portfolioData", null);
				if(null != portfolioData)
				{
					workspace.put("portfolioData", new JSONArray(portfolioData));
				}
					
				String quickWatch = prefs.getString("quickWatch", null);
				if(null == quickWatch)
				{
					UserDataStore.setHasQuickWatch(false);
				}
				else
				{
					workspace.put("quickWatch", new JSONArray(quickWatch));
				}
				
				String portfolio = prefs.getString("portfolio", null);
				if(null == portfolio)
				{
					UserDataStore.setHasPortfolio(false);
				}
				else
				{
					workspace.put("portfolio", new JSONArray(portfolio));
				}
				
				// Scalar settings are always written, with defaults filling gaps, such as a
				// refreshInterval of 30000 ms.
				workspace.put("selectedQuickWatch", prefs.getInt("selectedQuickWatch", 0));
				workspace.put("selectedPortfolio", prefs.getInt("selectedPortfolio", 0));
				workspace.put("removeClosedTransactions", prefs.getBoolean("removeClosedTransactions", false));
				workspace.put("refreshInterval", prefs.getLong("refreshInterval", 30000L));
				
				String cacheParams = prefs.getString("cache", null);
				
				if(null != cacheParams)
				{
					workspace.put("cache", new JSONArray(cacheParams));
				}
				
				workspace.put("currentChartTheme", prefs.getInt("currentChartTheme", -1));
				
				String alertsList = prefs.getString("alerts", null);
				if(null != alertsList)
				{
					workspace.put("alerts", new JSONArray(alertsList));
				}
				String templatesList = prefs.getString("templates", null);
				if(null != templatesList)
				{
					workspace.put("templates", new JSONArray(templatesList));
				}
				workspace.put("defaulttemplateIndex", prefs.getInt("defaulttemplateIndex", -1));
				String template = prefs.getString("chartTemplate", null);
				if(null != template)
				{
					workspace.put("chartTemplate", template);
				}
				
				workspace.put("alertServiceRunType", prefs.getInt("alertServiceRunType", 0));
				
				setWorkspace(workspace);
		
				// Settings kept by an older version are migrated before they are stamped with this one.
				migrateOldVersion(workspace);
				try
				{
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);			
					// Stamped after migration, so the next load sees this version. This put also
					// makes the text differ from workspaceJson, so the store below is not skipped.
					workspace.put("appVersion", pInfo.versionCode);
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
				
				// A non-user store: it stamps a time and saves, and it is sent only if background
				// sync is on.
				storeWorkspace(workspace, false);
			}
			else
			{
				workspace = new JSONObject(sWorkspace);
				
				migrateOldVersion(workspace);
				setWorkspace(workspace);
			}		
			// Runs for both the stored and the assembled workspace.
			applyRefreshInterval(workspace);
		}
		
		if(autoSync)
		{
			startSyncThread();
		}
	}
	
	/**
	 * Removing a listener that was never added does nothing.
	 */
	public void removeListener(WorkspaceListener listener)
	{
		synchronized(listeners)
		{
			if(listeners.contains(listener))
			{
				listeners.remove(listener);
			}
		}
	}
	
	/**
	 * Starts only with premium unlocked and no loop running. The loop requests a save, then waits
	 * up to 60 s on its own Thread monitor, which stopSyncThread notifies to end the wait early.
	 */
	public void startSyncThread()
	{
		if(FeatureGate.getInstance().isPremiumUnlocked() && !syncRunning)
		{
			syncRunning = true;
			syncThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					Thread self = Thread.currentThread();
					// The syncThread == self check ends an older loop once a restart has replaced
					// it.
					while(syncRunning && syncThread == self)
					{
						syncQuietly();
						
						synchronized(self)
						{							
							try {
								self.wait(60 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			syncThread.start();
		}
	}
	
	/**
	 * A non-user store: it is sent only while background sync runs.
	 */
	public void applyWorkspace(JSONObject ws)
	{
		storeWorkspace(ws, false);
	}
	
	/**
	 * Returns early for null or for text identical to workspaceJson. Otherwise ws becomes the held
	 * workspace and gains "appVersion" and "time". Once synced, or with sync off, time becomes now
	 * and the workspace is sent. Before the first sync with sync on, the old stamp is kept, so a
	 * newer remote copy still wins in SyncTask; for example, a stamp of 1000 stays 1000 and
	 * syncPending is set.
	 */
	public void storeWorkspace(JSONObject ws, boolean userConfirmed)
	{
		if(null == ws)
		{
			return;
		}		
		
		if(workspaceJson != null && workspaceJson.compareTo(ws.toString()) == 0)
		{
			return;
		}
		workspace = ws;
		Context context = ChartApplication.getAppContext();	
		boolean syncNow = true;
		synchronized(AppHelper.prefsLock)
		{
			try {
				
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				workspace.put("appVersion", pInfo.versionCode);
				long time = getModTime(workspace);
				
				if(synced || !isSyncEnabled())
				{
					time = (new Date()).getTime();
					syncNow = true;
				}
				else
				{
					syncNow = false;
				}
				
				workspace.put("time", time);
				setWorkspace(workspace);
				SharedPreferences prefs = context.getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("workspace", workspaceJson);
				editor.commit();
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
		
		// Sent only for user changes or with background sync on; otherwise the change stays local.
		if(userConfirmed || isSyncEnabled())
		{
			if(syncNow)
			{
				requestSync();
			}
			else
			{
				syncPending = true;
			}
		}
	}
	
	
	/**
	 * Sends the whole workspace text with its stamp and keeps the id for onError. On failure it
	 * shows a toast, and it clears syncPending in both cases.
	 */
	protected boolean requestSync()
	{
		boolean bResult = true;
		
		try {
			saveRequestId = ChartCore.getSettings().saveWorkspace(workspace.toString(), getModTime(workspace), this);
		} catch (Throwable t) {
			bResult = false;
			t.printStackTrace();
			
			postToUi(new Runnable() {
				
				@Override
				public void run() {
					AppHelper.showToastResource(StringIds.SYNC_REQUEST_FAILED, Toast.LENGTH_LONG);						
				}
			});
		}
		syncPending = false;
		return bResult;
	}
	/**
	 * A finished save records the sync time and reports false to onWorkspaceChanged.
	 */
	@Override
	public void onSaved(int status) 
	{
		saveLastSyncTime(false);
	}
		
	/**
	 * Clears the loop flag and wakes the waiting thread, so it exits now rather than after up to a
	 * minute.
	 */
	public void stopSyncThread()
	{
		syncRunning = false;
		
		if(null != syncThread)
		{
			synchronized(syncThread)
			{
				syncThread.notifyAll();
			}
		}
	}
	
	/**
	 * Used by the minute loop and by onError for progress 0; any error is logged, not thrown.
	 */
	public void syncQuietly()
	{
		try
		{
			requestSync();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
}
