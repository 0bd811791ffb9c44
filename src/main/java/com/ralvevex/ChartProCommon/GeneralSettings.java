/*
 * Shows the app's settings screen and saves its values into the shared workspace JSON held by
 * WorkspaceManager. On an extra-large screen the activity builds headers, and each header opens
 * one fragment (General, Sort, Data Sync, Alerts). On smaller screens a single
 * AllPreferencesFragment shows every preference. Each fragment's onCreate fills its views from the
 * workspace and registers the activity as change listener, and attached fragments are tracked in a
 * list. Back or a save-type workspace change then reads the fragments back, writes the workspace
 * and finishes. Import and export of the workspace go through a document picker and
 * onActivityResult, and do their file I/O on worker threads.
 */
package com.ralvevex.ChartProCommon;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.ralvevex.ChartProCommon.Chart.Preferences.SummaryUpdater;
import com.ralvevex.ChartProCommon.Misc.AccountHelper;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Misc.FeatureGate;
import com.ralvevex.ChartProCommon.Service.SubscriptionHub;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import core.ChartCore;

/**
 * Registered as a WorkspaceListener in onCreate, and removed again on back or when a save-type
 * workspace change arrives, so sync callbacks reach only a live screen.
 */
public class GeneralSettings extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener, WorkspaceManager.WorkspaceListener {
	/**
	 * Set by onPreferenceChange. saveSettings applies the workspace only when it is true, so
	 * leaving without edits writes nothing back.
	 */
	private boolean settingsChanged;
	/**
	 * Every PreferenceFragment attached to this activity, in attach order. The get*Fragment
	 * helpers search it, and refreshFragments walks it after an import.
	 */
	private List fragments = new ArrayList();

	/**
	 * One formatter shared by all fragments for the last-sync timestamp. It is only used from
	 * updateSyncSummary.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMM d, HH:mm", Locale.US);

	/**
	 * Lets refreshFragments re-read the workspace into a fragment's views without binding
	 * listeners a second time.
	 */
	interface Refreshable {
		void refresh();
	}

	/**
	 * Single-pane fragment that holds every preference, so each get*Fragment helper returns this
	 * same instance when the screen is not multi-pane.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class AllPreferencesFragment extends PreferenceFragment implements Refreshable {
		/**
		 * multiPane is false here because the single-pane XML uses a CheckBoxPreference for
		 * removeClosed. bindListener is false because onCreate has already attached the listeners.
		 */
		public void refresh() {
			GeneralSettings.bindGeneralPreferences(this, false, false);
			GeneralSettings.bindSortPreferences(this, false);
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(XmlResources.allPreferences);
			setHasOptionsMenu(true);
			// Data sync and alerts are bound only once, since refresh does not re-read them.
			GeneralSettings.bindGeneralPreferences(this, false, true);
			GeneralSettings.bindSortPreferences(this, true);
			GeneralSettings.bindDataSyncPreferences(this, true);
			GeneralSettings.bindAlertPreferences(this, true);
		}
	}

	/**
	 * Passes multiPane true because the header layout uses a SwitchPreference for removeClosed.
	 * The cast in bindGeneralPreferences depends on this matching the XML.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment implements Refreshable {
		public void refresh() {
			GeneralSettings.bindGeneralPreferences(this, true, false);
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(XmlResources.generalPreferences);
			setHasOptionsMenu(true);
			GeneralSettings.bindGeneralPreferences(this, true, true);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SortPreferenceFragment extends PreferenceFragment implements Refreshable {
		public void refresh() {
			GeneralSettings.bindSortPreferences(this, false);
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(XmlResources.sortPreferences);
			setHasOptionsMenu(true);
			GeneralSettings.bindSortPreferences(this, true);
		}
	}

	/**
	 * refresh is empty because the account and sync values live in SharedPreferences, not in the
	 * workspace that an import replaces.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class DataSyncPreferenceFragment extends PreferenceFragment implements Refreshable {
		public void refresh() {
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(XmlResources.dataSyncPreferences);
			setHasOptionsMenu(true);
			GeneralSettings.bindDataSyncPreferences(this, true);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class AlertsPreferenceFragment extends PreferenceFragment implements Refreshable {
		public void refresh() {
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(XmlResources.alertPreferences);
			setHasOptionsMenu(true);
			GeneralSettings.bindAlertPreferences(this, true);
		}
	}

	/**
	 * Shows the stored account and the last-sync time, and when bindListener is set it wires the
	 * account picker, "sync now", and the optional export and import entries.
	 */
	private static void bindDataSyncPreferences(final PreferenceFragment fragment, boolean bindListener) {
		Activity activity = fragment.getActivity();
		String account = null;
		// The same lock guards every read and write of "ChartProSettings", so this read cannot
		// interleave with saveAccount's commit.
		synchronized(AppHelper.prefsLock) {
			SharedPreferences prefs = activity.getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
			account = prefs.getString("account", null);
		}
		final Preference syncNow = (Preference)fragment.findPreference("syncNow");
		final Preference accountPreference = (Preference)fragment.findPreference("account");
		GeneralSettings.updateSyncSummary(fragment);
		// The preference summary doubles as the pending account value. handleAccountResult writes
		// it and saveAccount reads it back, so nothing is stored until the screen saves.
		accountPreference.setSummary(account);
		if (bindListener) {
			accountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					AccountHelper.startAccountPicker(fragment.getActivity());
					return true;
				}
			});
			syncNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Takes the account from the summary rather than from SharedPreferences, so an
					// account just picked can be synced before it is saved.
					String account = getAccountSummary(fragment);
					if (account != null && !account.isEmpty()) {
						ChartCore.getSettings().setWorkspaceKey(account);
						// The progress indicator is hidden again in onWorkspaceChanged once the
						// sync reports back.
						WorkspaceManager.getInstance().syncQuietly();
						((GeneralSettings)fragment.getActivity()).showSyncProgress();
					} else {
						AppHelper.showToastResource(StringIds.noSyncAccount, Toast.LENGTH_LONG);
					}
					return true;
				}
			});
			// These entries exist only in some preference XMLs, hence the null checks. Request
			// codes 1 and 2 come back through onActivityResult to exportSettings and
			// importSettings.
			Preference exportWorkspace = (Preference)fragment.findPreference("exportWorkspace");
			if (exportWorkspace != null) {
				exportWorkspace.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						openDocumentPicker(fragment.getActivity(), Intent.ACTION_CREATE_DOCUMENT, 1);
						return true;
					}
				});
			}
			Preference importWorkspace = (Preference)fragment.findPreference("importWorkspace");
			if (importWorkspace != null) {
				importWorkspace.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						openDocumentPicker(fragment.getActivity(), Intent.ACTION_OPEN_DOCUMENT, 2);
						return true;
					}
				});
			}
		}
	}

	private void enableHomeButton() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Reads "alertServiceRunType" from the workspace, with 0 when the key is absent, and shows it
	 * as the list's value and summary.
	 */
	private static void bindAlertPreferences(final PreferenceFragment fragment, boolean bindListener) {
		JSONObject workspace = WorkspaceManager.getInstance().getWorkspace();
		int alertRunType = 0;
		try {
			if (workspace.has("alertServiceRunType")) {
				alertRunType = workspace.getInt("alertServiceRunType");
			} else {
				alertRunType = 0;
			}
			alertRunType = Math.min(0, alertRunType);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		ListPreference alertService = (ListPreference)fragment.findPreference("alertService");
		if (alertService != null) {
			alertService.setValue(Long.toString(alertRunType));
			SummaryUpdater.setSummaryForValue(alertService, alertRunType);
		}
		if (bindListener) listenForChanges(fragment.getActivity(), alertService);
	}

	/**
	 * Does nothing unless ChartCore settings report available, which matches getGeneralFragment
	 * returning null in that case so saveSettings skips these values. Defaults are 30000 ms and
	 * false when the keys are missing; for example, a workspace without "refreshInterval" shows
	 * the list entry whose value is "30000".
	 */
	private static void bindGeneralPreferences(final PreferenceFragment fragment, boolean multiPane, boolean bindListener) {
		if (ChartCore.getSettings().isAvailable()) {
			JSONObject workspace = WorkspaceManager.getInstance().getWorkspace();
			long refreshInterval = 30000;
			boolean removeClosed = false;
			try {
				if (workspace.has("refreshInterval")) refreshInterval = workspace.getLong("refreshInterval");
				if (workspace.has("removeClosedTransactions")) removeClosed = workspace.getBoolean("removeClosedTransactions");
			} catch (Throwable e) {
				e.printStackTrace();
			}

			final ListPreference refreshInterval1 = (ListPreference)fragment.findPreference("refreshInterval");
			if (refreshInterval1 != null) {
				refreshInterval1.setValue(Long.toString(refreshInterval));
				SummaryUpdater.setSummaryForValue(refreshInterval1, refreshInterval);
			}
			// The removeClosed preference type differs by layout, so the cast must follow the XML
			// loaded for this fragment; isRemoveClosedChecked makes the same choice when reading
			// it back.
			if (multiPane) {
				SwitchPreference removeClosed1 = (SwitchPreference) fragment.findPreference("removeClosed");
				if (removeClosed1 != null) {
					removeClosed1.setChecked(removeClosed);
					if (bindListener) listenForChanges(fragment.getActivity(), removeClosed1);
				}
			} else {
				CheckBoxPreference removeClosed1 = (CheckBoxPreference) fragment.findPreference("removeClosed");
				if (removeClosed1 != null) {
					removeClosed1.setChecked(removeClosed);
					if (bindListener) listenForChanges(fragment.getActivity(), removeClosed1);
				}
			}
			if (bindListener) listenForChanges(fragment.getActivity(), refreshInterval1);
		}
	}

	/**
	 * The workspace stores both sort choices in one object, "headerSortIndex", keyed "0" for quick
	 * watch and "1" for portfolio.
	 */
	private static void bindSortPreferences(final PreferenceFragment fragment, boolean bindListener) {
		ListPreference quickWatchSort = (ListPreference)fragment.findPreference("quickWatchSort");
		ListPreference portfolioSort = (ListPreference)fragment.findPreference("portfolioSort");
		JSONObject workspace = WorkspaceManager.getInstance().getWorkspace();
		JSONObject sortIndex = null;
		try {
			if (workspace.has("headerSortIndex")) sortIndex = workspace.getJSONObject("headerSortIndex");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// A missing object is replaced by {"0":0,"1":0}, so both lists then show their first
		// entry.
		if (sortIndex == null) {
			sortIndex = new JSONObject();
			try {
				sortIndex.put("0", 0);
				sortIndex.put("1", 0);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// index 0 is the quick watch sort, index 1 the portfolio sort
		for (int headerSortType = 0; headerSortType < 2; headerSortType += 1) {
			try {
				String headerSortType1 = Integer.toString(headerSortType);

				if (headerSortType == 0) {
					int index = 0;
					if (sortIndex.has(headerSortType1)) index = sortIndex.getInt(headerSortType1);
					quickWatchSort.setValue(Integer.toString(index));
					SummaryUpdater.setSummaryForValue(quickWatchSort, index);
				} else if (headerSortType == 1) {
					int index = 0;
					if (sortIndex.has(headerSortType1)) index = sortIndex.getInt(headerSortType1);
					portfolioSort.setValue(Integer.toString(index));
					SummaryUpdater.setSummaryForValue(portfolioSort, index);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure stops the loop, so if key "0" fails the portfolio sort keeps whatever
				// value its XML default gave it.
				break;
			}
		}

		if (bindListener) {
			listenForChanges(fragment.getActivity(), quickWatchSort);
			listenForChanges(fragment.getActivity(), portfolioSort);
		}
	}

	/**
	 * Returns null both for a missing and for an empty summary, so callers only need one null
	 * check.
	 */
	private static String getAccountSummary(PreferenceFragment fragment) {
		Preference accountPreference = (Preference)fragment.findPreference("account");
		CharSequence account = accountPreference.getSummary();
		return account != null && account.length() > 0 ? account.toString() : null;
	}

	/**
	 * Builds "<lastSynced> <date>   <syncNowSummary>". When lastSyncTime is 0 (never synced) only
	 * the syncNowSummary text is shown.
	 */
	private static void updateSyncSummary(PreferenceFragment fragment) {
		Preference syncNow = (Preference)fragment.findPreference("syncNow");
		if (syncNow != null) {
			long lastSyncTime = 0;
			StringBuilder summary = new StringBuilder();
			synchronized(AppHelper.prefsLock) {
				SharedPreferences prefs = fragment.getActivity().getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
				lastSyncTime = prefs.getLong("lastSyncTime", 0);
			}
			if (lastSyncTime > 0) {
				Date d = new Date(lastSyncTime);
				summary.append(fragment.getActivity().getString(StringIds.lastSynced)).append(" ").append(dateFormat.format(d)).append("   ");
			}
			syncNow.setSummary(summary.append(fragment.getActivity().getString(StringIds.syncNowSummary)).toString());
		}
	}

	/**
	 * The cast means every fragment must be hosted by GeneralSettings, whose onPreferenceChange
	 * then marks settingsChanged.
	 */
	private static void listenForChanges(Activity activity, Preference preference) {
		preference.setOnPreferenceChangeListener((GeneralSettings)activity);
	}

	/**
	 * Both import and export go through the same call. action picks create or open, and result is
	 * the request code that onActivityResult later switches on.
	 */
	private static void openDocumentPicker(Activity activity, String action, int result) {
		ChartCore.getSettings().exportWorkspace(activity, action, result);
	}

	/**
	 * These getters parse the string values that the bind methods stored with setValue, so they
	 * return the same numbers that were written to the workspace.
	 */
	private int getAlertRunType(PreferenceFragment fragment) {
		ListPreference alertService = (ListPreference)fragment.findPreference("alertService");
		return Integer.parseInt(alertService.getValue());
	}

	private int getPortfolioSort(PreferenceFragment fragment) {
		ListPreference portfolioSort = (ListPreference)fragment.findPreference("portfolioSort");
		return Integer.parseInt(portfolioSort.getValue());
	}

	private int getQuickWatchSort(PreferenceFragment fragment) {
		ListPreference quickWatchSort = (ListPreference)fragment.findPreference("quickWatchSort");
		return Integer.parseInt(quickWatchSort.getValue());
	}

	private long getRefreshInterval(PreferenceFragment fragment) {
		ListPreference refreshInterval = (ListPreference)fragment.findPreference("refreshInterval");
		return Long.parseLong(refreshInterval.getValue());
	}

	/**
	 * Must choose the same preference class as bindGeneralPreferences: a CheckBoxPreference in
	 * single pane and a SwitchPreference in multi-pane.
	 */
	private boolean isRemoveClosedChecked(PreferenceFragment fragment) {
		if (!onIsMultiPane()) {
			CheckBoxPreference removeClosed = (CheckBoxPreference) fragment.findPreference("removeClosed");
			return removeClosed.isChecked();
		} else {
			SwitchPreference removeClosed = (SwitchPreference) fragment.findPreference("removeClosed");
			return removeClosed.isChecked();
		}
	}

	/**
	 * Commits the pending account from the data-sync summary to SharedPreferences and the
	 * workspace key, but only when premium is unlocked and that fragment is attached.
	 */
	private void saveAccount() {
		PreferenceFragment fragment = getDataSyncFragment();
		if (FeatureGate.getInstance().isPremiumUnlocked() && fragment != null) {
			String account = getAccountSummary(fragment);
			synchronized(AppHelper.prefsLock) {
				SharedPreferences prefs = getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("account", account);
				edit.commit();
			}
			ChartCore.getSettings().setWorkspaceKey(account);
		}
	}

	/**
	 * Runs on back. It collects values from whichever fragments are attached, merges them into the
	 * workspace JSON, and finishes the activity. In multi-pane a header never opened has no
	 * fragment, so its keys stay untouched.
	 */
	private void saveSettings() {
		PreferenceFragment generalFragment = getGeneralFragment();
		PreferenceFragment sortFragment = getSortFragment();
		PreferenceFragment alertFragment = getAlertsFragment();

		saveAccount();
		JSONObject workspace = WorkspaceManager.getInstance().getWorkspace();
		if (generalFragment != null) {
			long refreshInterval = getRefreshInterval(generalFragment);
			// A disallowed interval is replaced by the subscription default and the user is told.
			// The replacement is what gets stored in the workspace.
			if (!ChartCore.getSettings().isPeriodAllowed(refreshInterval)) {
				refreshInterval = SubscriptionHub.getDefaultRefreshInterval();
				AppHelper.showToastResource(StringIds.refreshIntervalUnavailable, Toast.LENGTH_LONG);
			}

			try {
				workspace.put("refreshInterval", refreshInterval);
				boolean removeClosed = isRemoveClosedChecked(generalFragment);
				workspace.put("removeClosedTransactions", removeClosed);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			if (refreshInterval != -2147483648L) SubscriptionHub.setRefreshInterval(refreshInterval);
		}

		if (sortFragment != null) {
			try {
				JSONObject headerSortIndex = new JSONObject();
				headerSortIndex.put("0", getQuickWatchSort(sortFragment));
				headerSortIndex.put("1", getPortfolioSort(sortFragment));
				workspace.put("headerSortIndex", headerSortIndex);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		if (alertFragment != null) {
			try {
				int alertRunType = getAlertRunType(alertFragment);
				workspace.put("alertServiceRunType", alertRunType);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// The account is saved above whatever the flag says. The workspace itself is applied only
		// after some preference change.
		try {
			if (settingsChanged) WorkspaceManager.getInstance().applyWorkspace(workspace);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// The activity finishes here whether or not anything was applied, which is why
		// onBackPressed needs no further save step.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The file is read off the UI thread. Fragment refresh is posted back to it, and the success
	 * or failure toast goes through ChartUtils.postToUiThread.
	 */
	private void importSettings(int resultCode, Intent intent) {
		if (resultCode == RESULT_OK && intent != null) {
			Runnable a = new Runnable() {
				public void run() {
					Uri uri = intent.getData();
					try {
						ParcelFileDescriptor pfd = GeneralSettings.this.getContentResolver().openFileDescriptor(uri, "r");
						FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
						byte [] b = new byte [fis.available()];
						fis.read(b);
						pfd.close();
						String str = new String(b);
						// The whole file must be one JSON object. A parse failure falls into the
						// catch and shows the import-failed toast, leaving the workspace
						// unchanged.
						JSONObject wraParams = new JSONObject(str);
						WorkspaceManager.getInstance().updateWorkspace(wraParams);
						// The preferences' views belong to the UI thread.
						runOnUiThread(() -> refreshFragments());
						ChartUtils.postToUiThread(GeneralSettings.this, StringIds.workspaceImported, Toast.LENGTH_LONG);
					} catch (Throwable e2) {
						e2.printStackTrace();
						ChartUtils.postToUiThread(GeneralSettings.this, StringIds.workspaceImportFailed, Toast.LENGTH_LONG);
					}
				}
			};
			Thread thread = new Thread(a);
			thread.start();
		}
	}

	/**
	 * Writes the current workspace JSON as the whole content of the chosen document, on a worker
	 * thread, then posts a result toast.
	 */
	private void exportSettings(int resultCode, Intent intent) {
		if (resultCode == RESULT_OK && intent != null) {
			Runnable a = new Runnable() {
				public void run() {
					Uri uri = intent.getData();
					JSONObject wraParams = WorkspaceManager.getInstance().getWorkspace();
					try {
						byte[] b = wraParams.toString().getBytes();
						ParcelFileDescriptor pfd = GeneralSettings.this.getContentResolver().openFileDescriptor(uri, "w");
						FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
						BufferedOutputStream bos = new BufferedOutputStream(fos, b.length+1);
						bos.write(b);
						bos.flush();
						fos.close();
						pfd.close();
						ChartUtils.postToUiThread(GeneralSettings.this, StringIds.workspaceExported, Toast.LENGTH_LONG);
					} catch (Throwable e2) {
						e2.printStackTrace();
						ChartUtils.postToUiThread(GeneralSettings.this, StringIds.workspaceExportFailed, Toast.LENGTH_LONG);
					}
				}
			};
			Thread thread = new Thread(a);
			thread.start();
		}
	}

	/**
	 * Handles the account picker result. A returned account goes into the data-sync summary;
	 * otherwise a dialog lets the user type one. Either way it is stored only later by
	 * saveAccount.
	 */
	private void handleAccountResult(int resultCode, Intent data) {
		String account = AccountHelper.getAuthAccount(resultCode, data, false);
		if (account != null) {
			PreferenceFragment fragment = getDataSyncFragment();
			Preference accountPreference = (Preference)fragment.findPreference("account");
			accountPreference.setSummary(account);
		} else {
			// On OK the typed text becomes the summary as is, so an empty entry leads
			// getAccountSummary to return null.
			AppHelper.showDialog(this, StringIds.accountUnavailableTitle, StringIds.accountUnavailableMessage, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog.Builder alert = new AlertDialog.Builder(GeneralSettings.this);
					alert.setTitle(StringIds.enterAccount);

					final EditText input = new EditText(GeneralSettings.this);
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					alert.setView(input);

					alert.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							PreferenceFragment fragment = getDataSyncFragment();
							Preference accountPreference = (Preference) fragment.findPreference("account");
							accountPreference.setSummary(input.getText().toString());
						}
					});

					alert.setNegativeButton(StringIds.cancel, null);
					alert.create().show();
				}
			});
		}
	}

	/**
	 * Only the XLARGE size class counts as large. A LARGE screen therefore gets the single-pane
	 * AllPreferencesFragment.
	 */
	private static boolean isLargeScreen(Context context) {
		int screenSizeMask = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSizeMask >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Each fragment refreshes its values without rebinding listeners. Fragments with empty refresh
	 * methods keep their current values.
	 */
	private void refreshFragments() {
		for (Object obj : fragments) ((Refreshable)obj).refresh();
	}

	// WorkspaceListener
	@Override
	public void onWorkspaceChanged(boolean save) {
		// Every workspace change updates the last-sync text and hides the progress. A save-type
		// change also commits a changed account, unregisters and closes the screen.
		PreferenceFragment dataSyncFragment = getDataSyncFragment();
		if (dataSyncFragment != null) GeneralSettings.updateSyncSummary(dataSyncFragment);
		hideSyncProgress();
		if (save) {
			if (settingsChanged) saveAccount();
			settingsChanged = false;
			WorkspaceManager.getInstance().removeListener(this);
			finish();
		}
	}

	@Override
	public void onSyncStatus(int subtype) {
	}
	// end WorkspaceListener

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Lists the classes that may be opened from the headers. AllPreferencesFragment is not
		// among them because onCreate adds it directly.
		return PreferenceFragment.class.getName().equals(fragmentName)
				|| GeneralPreferenceFragment.class.getName().equals(fragmentName)
				|| SortPreferenceFragment.class.getName().equals(fragmentName)
				|| DataSyncPreferenceFragment.class.getName().equals(fragmentName)
				|| AlertsPreferenceFragment.class.getName().equals(fragmentName);
	}

	/**
	 * In single pane the first attached fragment holds every preference, so it is returned
	 * regardless of type. In multi-pane the result is null until the Data Sync header has been
	 * opened.
	 */
	protected PreferenceFragment getDataSyncFragment() {
		PreferenceFragment dataSyncFragment = null;
		if (!onIsMultiPane()) {
			dataSyncFragment = fragments.size() > 0 ? (PreferenceFragment)fragments.get(0) : null;
		} else {
			for (Object obj : fragments) {
				if (obj instanceof DataSyncPreferenceFragment) {
					dataSyncFragment = (PreferenceFragment)obj;
					break;
				}
			}
		}
		return dataSyncFragment;
	}

	/**
	 * Also returns null when ChartCore settings are unavailable, matching bindGeneralPreferences,
	 * which binds nothing in that case.
	 */
	protected PreferenceFragment getGeneralFragment() {
		PreferenceFragment generalFragment = null;
		if (ChartCore.getSettings().isAvailable()) {
			if (!onIsMultiPane()) {
				generalFragment = fragments.size() > 0 ? (PreferenceFragment) fragments.get(0) : null;
			} else {
				for (Object obj : fragments) {
					if (obj instanceof GeneralPreferenceFragment) {
						generalFragment = (PreferenceFragment) obj;
						break;
					}
				}
			}
		}
		return generalFragment;
	}

	protected PreferenceFragment getSortFragment() {
		PreferenceFragment sortFragment = null;
		if (!onIsMultiPane()) {
			sortFragment = fragments.size() > 0 ? (PreferenceFragment)fragments.get(0) : null;
		} else {
			for (Object obj : fragments) {
				if (obj instanceof SortPreferenceFragment) {
					sortFragment = (PreferenceFragment)obj;
					break;
				}
			}
		}
		return sortFragment;
	}

	protected PreferenceFragment getAlertsFragment() {
		PreferenceFragment alertsFragment = null;
		if (!onIsMultiPane()) {
			alertsFragment = fragments.size() > 0 ? (PreferenceFragment)fragments.get(0) : null;
		} else {
			for (Object obj : fragments) {
				if (obj instanceof AlertsPreferenceFragment) {
					alertsFragment = (PreferenceFragment)obj;
					break;
				}
			}
		}
		return alertsFragment;
	}

	/**
	 * Tracks fragments for the lookup helpers. Fragments are only added, never removed, so in
	 * multi-pane the list grows as headers are opened.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof PreferenceFragment) {
			fragments.add((PreferenceFragment)fragment);
		}
	}

	/**
	 * saveSettings already calls finish(). The listener is removed before super so no workspace
	 * callback reaches the closing activity.
	 */
	@Override
	public void onBackPressed() {
		saveSettings();
		WorkspaceManager.getInstance().removeListener(this);
		super.onBackPressed();
	}

	/**
	 * Headers are loaded only in multi-pane; single pane relies on the fragment added in onCreate.
	 */
	@Override
	public void onBuildHeaders(List<Header> target) {
		if (onIsMultiPane()) {
			loadHeadersFromResource(XmlResources.preferenceHeaders, target);
		}
	}

	/**
	 * Registration here is paired with removeListener in onBackPressed and in onWorkspaceChanged.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enableHomeButton();
		if (!onIsMultiPane()) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new AllPreferencesFragment()).commit();
		}
		WorkspaceManager.getInstance().addListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuRes.generalSettingsMenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 1: export workspace, 2: import workspace, 1002: account selection
		switch (requestCode) {
			case 1: {
				exportSettings(resultCode, intent);
				break;
			}
			case 2: {
				importSettings(resultCode, intent);
				break;
			}
			case 1002: {
				handleAccountResult(resultCode, intent);
				break;
			}
		}
	}

	@Override
	public boolean onIsMultiPane() {
		// The pane mode is recomputed from the configuration on every call, so the fragment
		// lookups and the removeClosed type all follow the current screen size.
		return isLargeScreen(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		// Copies the chosen entry's label into the summary, or clears it if the value is not in
		// the list. Returning true accepts the change, and the flag makes saveSettings apply it.
		String stringValue = value.toString();
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference)preference;
			int index = listPreference.findIndexOfValue(stringValue);
			CharSequence entry = index >= 0 ? listPreference.getEntries()[index] : null;
			preference.setSummary(entry);
		}
		settingsChanged = true;
		return true;
	}
}
