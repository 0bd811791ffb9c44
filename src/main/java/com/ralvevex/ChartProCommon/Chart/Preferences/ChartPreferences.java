/*
 * Shows the chart settings screen for one symbol, taking a ChartSettingsItem and the symbol from
 * the launching intent. It writes the item's values into the preference widgets, which stores them
 * in the default SharedPreferences, and narrows the compression, chart type and period lists to
 * what the symbol's data supports. Changing bar compression rebuilds and re-resolves the period
 * list. On Back it reads every value back into a new item, returns it in the "chartPreferences"
 * extra with result -1 and clears the preferences. A changed overlay toolbar position is pushed to
 * all cached symbol settings and templates.
 */
package com.ralvevex.ChartProCommon.Chart.Preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import chart.ChartTemplateStore;
import app.chart.Timeframe;

import com.ralvevex.ChartProCommon.ArrayResources;
import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.Chart.ChartType;
import com.ralvevex.ChartProCommon.Chart.FinancialChart;
import com.ralvevex.ChartProCommon.Chart.LegendPosition;
import com.ralvevex.ChartProCommon.Chart.TimeRange;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.FeatureGate;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.WorkspaceManager;
import com.ralvevex.ChartProCommon.XmlResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChartPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private ListPreference overlayToolbarPositionPreference;
	private ListPreference barCompressionPreference;
	private ListPreference chartPeriodPreference;
	private String symbol;
	
	private final String chartTypeKey = "chartType";
	private final String chartPeriodKey = "chartPeriod";
	private final String alignToSmallestKey = "alignToSmallest";
	private final String barCompressionKey = "barCompression";
	private final String resetDefaultsKey = "resetDefaults";
	private final String adjustForSplitKey = "adjustForSplit";
	private final String offlineModeKey = "offlineMode";
	private final String chartShiftKey = "chartShift";
	private final String filterGlitchesKey = "filterGlitches";
	private final String forceLandscapeKey = "forceLandscape";
	private final String showScrollPanelKey = "showScrollPanel";
	private final String zoomToFitKey = "zoomToFit";
	private final String overlayToolbarPositionKey = "overlayToolbarPosition";
	private final String tradeBarKey = "tradeBar";

	/**
	 * Keeps only the entry/value pairs whose compression code exists in the symbol's cached data,
	 * preserving their order and pairing. Every value must parse as an int, and entries must have
	 * at least as many items as values.
	 */
	private void filterBarCompressionEntries(ListPreference list, ChartSettingsItem item) {
		final CharSequence[] entries = list.getEntries();
		final CharSequence[] values = list.getEntryValues();
		final List filteredEntries = new ArrayList();
		final List filteredValues = new ArrayList();

		for (int i=0;i<values.length;i++) {
			final int compressionCode = Integer.parseInt(values[i].toString());
			if (AppHelper.hasBarOfType(SymbolDataCache.getInstance().get(item.symbol), compressionCode)) {
				filteredEntries.add(entries[i]);
				filteredValues.add(values[i]);
			}
		}

		list.setEntries((CharSequence[]) filteredEntries.toArray(new CharSequence[filteredEntries.size()]));
		list.setEntryValues((CharSequence[]) filteredValues.toArray(new CharSequence[filteredValues.size()]));
	}

	/**
	 * Same filtering for chart types, checked against item.compression as passed in;
	 * onPreferenceChange does not refilter this list when bar compression changes.
	 */
	private void filterChartTypeEntries(ListPreference list, ChartSettingsItem item) {
		final CharSequence[] entries = list.getEntries();
		final CharSequence[] values = list.getEntryValues();
		final List filteredEntries = new ArrayList();
		final List filteredValues = new ArrayList();

		for (int i=0;i<values.length;i++) {
			final int chartTypeCode = Integer.parseInt(values[i].toString());
			if (AppHelper.hasChartType(SymbolDataCache.getInstance().get(item.symbol), item.compression, chartTypeCode)) {
				filteredEntries.add(entries[i]);
				filteredValues.add(values[i]);
			}
		}

		list.setEntries((CharSequence[]) filteredEntries.toArray(new CharSequence[filteredEntries.size()]));
		list.setEntryValues((CharSequence[]) filteredValues.toArray(new CharSequence[filteredValues.size()]));
	}

	/**
	 * Sets the position on the settings of every symbol cached for the current workspace and saves
	 * that cache before touching templates. A template failure is only printed, leaving symbols
	 * updated and later templates unchanged.
	 */
	private void applyOverlayToolbarPosition(LegendPosition position) {
		final List symbols = FinancialChart.loadCacheSymbols(WorkspaceManager.getInstance().getWorkspace());

		for (Iterator i = symbols.iterator(); i.hasNext();) {
			final String symbol = (String) i.next();
			final ChartSettingsItem item = FinancialChart.getSettings(symbol);
			item.overlayToolbarPosition = position;
		}

		FinancialChart.saveSettingsCache();

		try {
			final List templates = ChartTemplateStore.getTemplates();
			for (int i = 0; i < templates.size(); i++) {
				((ChartSettingsItem) templates.get(i)).overlayToolbarPosition = position;
				ChartTemplateStore.setTemplate((ChartSettingsItem) templates.get(i), i);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the intraday or general title/value arrays, which must be parallel, and keeps the
	 * periods ChartManager reports available. It reads the symbol field and writes
	 * chartPeriodPreference, so onCreate sets both before calling it.
	 */
	private void updateChartPeriodEntries(Timeframe timeframe) {
		final String[] chartPeriodTitles;
		final int[] chartPeriodValues;

		if (Timeframe.isIntraday(timeframe)) {
			chartPeriodTitles = getResources().getStringArray(ArrayResources.intradayChartPeriodTitles);
			chartPeriodValues = getResources().getIntArray(ArrayResources.intradayChartPeriodValues);
		} else {
			chartPeriodTitles = getResources().getStringArray(ArrayResources.chartPeriodTitles);
			chartPeriodValues = getResources().getIntArray(ArrayResources.chartPeriodValues);
		}

		final TimeRange[] timeRanges = new TimeRange[chartPeriodValues.length];
		for (int i = 0; i < chartPeriodValues.length; i++) {
			timeRanges[i] = TimeRange.fromValue(chartPeriodValues[i]);
		}

		final SymbolDetails details = SymbolDataCache.getInstance().get(symbol);
		final TimeRange[] availableChartPeriods = ChartManager.getInstance().getAvailableCharts(details, timeframe);

		final TimeRange[] filteredTimeRanges = TimeRange.intersect(timeRanges, availableChartPeriods);
		final List filteredPeriodTitles = new ArrayList();
		final List filteredPeriodValues = new ArrayList();

		// Two-pointer walk that relies on intersect returning ranges in timeRanges order, compared
		// by identity. Example: timeRanges [A,B,C,D] and filtered [B,D] keep the titles and values
		// at positions 1 and 3. A range out of that order would be skipped.
		for (int i = 0, j = 0; i < timeRanges.length; i++) {
			if (j < filteredTimeRanges.length && filteredTimeRanges[j] == timeRanges[i]) {
				j++;
				filteredPeriodTitles.add(chartPeriodTitles[i]);
				filteredPeriodValues.add(Integer.toString(chartPeriodValues[i]));
			}
		}

		chartPeriodPreference.setEntries((CharSequence[]) filteredPeriodTitles
			.toArray(new CharSequence[filteredPeriodTitles.size()]));
		chartPeriodPreference.setEntryValues((CharSequence[]) filteredPeriodValues
			.toArray(new CharSequence[filteredPeriodValues.size()]));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(XmlResources.chartPreferences);

		ChartSettingsItem item = (ChartSettingsItem) getIntent()
			.getParcelableExtra("chartPreferences");
		
		this.symbol = getIntent().getStringExtra("symbol");

		// Without an item the screen shows the XML defaults, nothing is filtered, no change
		// listener is attached and the stored list preferences stay null.
		if (item != null) {
			final PreferenceGroup preferenceScreen = getPreferenceScreen();

			final ListPreference chartTypePreference = (ListPreference) preferenceScreen.findPreference(chartTypeKey);
			// Filtering runs before setValue so the value and its summary are resolved against the
			// narrowed list.
			filterChartTypeEntries(chartTypePreference, item);
			chartTypePreference.setValue("" + item.type.getCode());
			SummaryUpdater.setSummaryForValue(chartTypePreference, chartTypePreference.getValue());
			chartTypePreference.setOnPreferenceChangeListener(this);

			chartPeriodPreference = (ListPreference) preferenceScreen.findPreference(chartPeriodKey);
			updateChartPeriodEntries(item.compression);
			chartPeriodPreference.setValue("" + item.period.getValue());
			SummaryUpdater.setSummaryForValue(chartPeriodPreference, chartPeriodPreference.getValue());
			chartPeriodPreference.setOnPreferenceChangeListener(this);

			barCompressionPreference = (ListPreference) preferenceScreen.findPreference(barCompressionKey);
			filterBarCompressionEntries(barCompressionPreference, item);
			barCompressionPreference.setValue("" + item.compression.getCode());
			SummaryUpdater.setSummaryForValue(barCompressionPreference, barCompressionPreference.getValue());
			barCompressionPreference.setOnPreferenceChangeListener(this);

			final CheckBoxPreference alignToSmallestPreference = (CheckBoxPreference) preferenceScreen.findPreference(alignToSmallestKey);
			alignToSmallestPreference.setChecked(item.alignDataToSmallestCurve);

			final CheckBoxPreference adjustForSplitPreference = (CheckBoxPreference) preferenceScreen.findPreference(adjustForSplitKey);
			// This lookup is null-checked because the preference can be absent from the loaded
			// layout; the other lookups assume their preferences exist.
			if(adjustForSplitPreference != null)
				adjustForSplitPreference.setChecked(item.adjustForSplits);

			final CheckBoxPreference offlineModePreference = (CheckBoxPreference) preferenceScreen.findPreference(offlineModeKey);
			offlineModePreference.setChecked(item.supportOfflineMode);

			final CheckBoxPreference chartShiftPreference = (CheckBoxPreference) preferenceScreen.findPreference(chartShiftKey);
			chartShiftPreference.setChecked(item.chartShift);

			final CheckBoxPreference filterGlitchesPreference = (CheckBoxPreference) preferenceScreen.findPreference(filterGlitchesKey);
			filterGlitchesPreference.setChecked(item.filterGlitches);

			final CheckBoxPreference forceLandscapePreference = (CheckBoxPreference) preferenceScreen.findPreference(forceLandscapeKey);
			forceLandscapePreference.setChecked(item.forceLandscape);
			
			final CheckBoxPreference showScrollPanelPreference = (CheckBoxPreference)preferenceScreen.findPreference(this.showScrollPanelKey);
			showScrollPanelPreference.setChecked(item.showScrollPanel);

			final CheckBoxPreference zoomToFitPreference = (CheckBoxPreference) preferenceScreen.findPreference(zoomToFitKey);
			zoomToFitPreference.setChecked(item.zoomToFit);

			overlayToolbarPositionPreference = (ListPreference) preferenceScreen.findPreference(overlayToolbarPositionKey);
			overlayToolbarPositionPreference.setValue("" + item.overlayToolbarPosition.getCode());
			SummaryUpdater.setSummaryForValue(overlayToolbarPositionPreference, overlayToolbarPositionPreference.getValue());
			overlayToolbarPositionPreference.setOnPreferenceChangeListener(this);

			final CheckBoxPreference tradeBarPreference = (CheckBoxPreference) preferenceScreen.findPreference(tradeBarKey);
			tradeBarPreference.setChecked(item.showTradeBar);

			final Preference resetDefaultsPreference = (Preference) preferenceScreen.findPreference(resetDefaultsKey);
			// Reset returns result -1 with the "chartPreferences" extra removed, so the caller
			// receives no item. The stored preferences are not cleared on this path.
			resetDefaultsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					getIntent().removeExtra("chartPreferences");
					setResult(-1, getIntent());
					finish();
					return true;
				}
			});

			if (!FeatureGate.getInstance().isDataSync()) {
				// Removed only after setChecked, so its value is still stored; onKeyDown reads it
				// back under the same gate.
				preferenceScreen.removePreference(showScrollPanelPreference);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		
		// Only Back is handled. super.onKeyDown runs first and its result is ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final Intent recvIntent = getIntent();
			final ChartSettingsItem item = new ChartSettingsItem();
			final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			// String resources supply defaults for missing keys, and every stored list value must
			// parse as an int.
			item.type = ChartType.fromCode(Integer.parseInt(p.getString(
				chartTypeKey, getString(StringIds.defaultChartType))));
			item.period = TimeRange.fromValue(Integer.parseInt(
				p.getString(chartPeriodKey, getString(StringIds.defaultChartPeriod))));
			item.compression = Timeframe.fromCode(Integer.parseInt(
				p.getString(barCompressionKey, getString(StringIds.defaultBarCompression))));
			item.alignDataToSmallestCurve = p.getBoolean(alignToSmallestKey, false);
			item.adjustForSplits = p.getBoolean(adjustForSplitKey, false);
			item.supportOfflineMode = p.getBoolean(offlineModeKey, false);
			item.chartShift = p.getBoolean(chartShiftKey, false);
			item.filterGlitches = p.getBoolean(filterGlitchesKey, false);
			item.forceLandscape = p.getBoolean(forceLandscapeKey, false);
			item.zoomToFit = p.getBoolean(zoomToFitKey, false);

			final LegendPosition overlayToolbarPosition = LegendPosition.fromCode(Integer.parseInt(
				p.getString(overlayToolbarPositionKey, "1")));
			// Compares against the value passed in, or the item's default when none was passed.
			final ChartSettingsItem passedItem = (ChartSettingsItem) recvIntent
				.getParcelableExtra("chartPreferences");
			final LegendPosition previousPosition = passedItem != null
				? passedItem.overlayToolbarPosition : item.overlayToolbarPosition;
			item.overlayToolbarPosition = overlayToolbarPosition;
			// Only a real change starts the workspace- and template-wide rewrite in
			// applyOverlayToolbarPosition.
			if (overlayToolbarPosition != previousPosition) {
				applyOverlayToolbarPosition(overlayToolbarPosition);
			}

			// Without data sync the field keeps whatever a new ChartSettingsItem holds.
			if(FeatureGate.getInstance().isDataSync())
				item.showScrollPanel = p.getBoolean(showScrollPanelKey, false);
			
			item.showTradeBar = p.getBoolean(tradeBarKey, false);

			// The Parcelable cast selects the putExtra overload that stores the item as a parcel.
			recvIntent.putExtra("chartPreferences", (Parcelable) item);

			// -1 equals Activity.RESULT_OK.
			setResult(-1, recvIntent);
			
			final SharedPreferences.Editor editor = p.edit();
			// Cleared only after the item is built from the stored values, so this session's
			// values don't stay in the default preferences for the next launch.
			editor.clear();
			editor.commit();
			
			finish();
			return true;
		}
		// Other keys are reported as not handled.
		return false;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// This runs before the new value is stored, so newValue holds the selection while the
		// preference still has its old value. Returning true lets the framework store it.
		if (ListPreference.class.isInstance(preference)) {
			final ListPreference list = (ListPreference) preference;

			SummaryUpdater.setSummaryForValue(list, newValue);

			if (list == barCompressionPreference) {
				final Timeframe timeframe = Timeframe.fromCode(Integer.parseInt(newValue.toString()));
				// Rebuilds the period list for the new timeframe, then resolves the current period
				// against it with AppHelper.resolveTimeRange and selects the result. A setValue
				// from code does not call this listener again.
				updateChartPeriodEntries(timeframe);
				final TimeRange timeRange = TimeRange.fromValue(Integer.parseInt(chartPeriodPreference.getValue()));
				final TimeRange value = AppHelper.resolveTimeRange(symbol, timeRange, timeframe);
				chartPeriodPreference.setValue("" + value.getValue());
				SummaryUpdater.setSummaryForValue(chartPeriodPreference, value.getValue());
			}
		}
		return true;
	}
}
