/*
 * Lists the alerts of one symbol, taken from the intent, on top of the generic list screen in
 * ChartListActivity. Adding opens a dialog to pick period and compression, then starts AlertEditor
 * with index -1 for a new alert. Tapping an item starts AlertEditor with that item's index. When
 * the editor returns RESULT_OK, the title and list reload. Removing and renaming are passed to
 * AlertManager by symbol and index, and the title shows the symbol's display name from
 * SymbolDataCache.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.chart.Timeframe;

import com.ralvevex.ChartProCommon.ChartListActivity;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.Chart.FinancialChart;
import com.ralvevex.ChartProCommon.Chart.TimeRange;
import com.ralvevex.ChartProCommon.Misc.ActivityResultData;
import com.ralvevex.ChartProCommon.Misc.EnumAdapter;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.ViewIds;

import java.util.List;

public class ManageAlertList extends ChartListActivity {

	private String symbol,stockExchange;
	private static Timeframe lastCompression;
	private String title;
	private final int requestCode = 1;
	/**
	 * The limit checked in showAddDialog counts all alerts from AlertManager.getAlerts, not only
	 * this symbol's.
	 */
	private static final int maxAlerts = 250;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		
		// Read before super.onCreate, so symbol is already set if the base class's setup calls
		// loadItems or getScreenTitle.
		symbol = getIntent().getStringExtra("symbol");
		stockExchange = getIntent().getStringExtra("stockExchange");
		
		super.onCreate(savedInstanceState);
		updateTitle();
	}
	
	@Override
	protected boolean canAddItem() {
		return true;
	}
	
	/**
	 * An index of -1 means a new alert; any other index is the position of an existing alert in
	 * this symbol's list. The editor's result comes back in onActivityResult under requestCode.
	 */
	private void openAlertEditor(int index, ChartSettingsItem settings) {
		
		Intent intent = new Intent(this, AlertEditor.class);
		intent.putExtra("symbol",symbol);
		intent.putExtra("stockExchange",stockExchange);
		intent.putExtra("alertIndex",index);
		intent.putExtra("settings",(Parcelable)settings);
		startActivityForResult(intent,requestCode);
	}
	
	@Override
	protected void showAddDialog() {
		
		if (AlertManager.getAlerts().size() >= maxAlerts) {
			AlertManager.showAlertLimitWarning(this);
			return;
		}
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		
		dialogBuilder.setTitle(StringIds.addAlertTitle);
		// Starts from the chart's settings for this symbol, so both spinners open on its current
		// period and compression.
		ChartSettingsItem settings = FinancialChart.getSettings(symbol);
		
		View view = getLayoutInflater().inflate(LayoutRes.addAlertDialog,null);
		
		final Spinner periodSpinner = 
			(Spinner)view.findViewById(ViewIds.periodSpinner);
		
		FinancialChart.createPeriodSpinner(
			symbol, periodSpinner, settings.period, settings.compression);
		
		final Spinner compressionSpinner =
			(Spinner)view.findViewById(ViewIds.compressionSpinner);
		
		FinancialChart.createCompressionSpinner(
			compressionSpinner, settings.symbol, settings.compression,true);
		lastCompression = settings.compression;
		
		// A new compression rebuilds the period spinner for that timeframe and passes in the
		// period selected at that moment.
		compressionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
			
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
				
				EnumAdapter periodAdapter = 
					(EnumAdapter)periodSpinner.getAdapter();
				
				EnumAdapter compressionAdapter = 
					(EnumAdapter)compressionSpinner.getAdapter();
				Timeframe compression = (Timeframe)compressionAdapter.getItem(position);
				TimeRange period = (TimeRange)periodAdapter.getItem(periodSpinner.getSelectedItemPosition());
				FinancialChart.createPeriodSpinner(symbol, periodSpinner, period, compression);
				lastCompression = compression;
			}
		});
		
		dialogBuilder.setView(view);
		
		dialogBuilder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {

		  @Override
		  public void onClick(DialogInterface dialog, int id) {
			
			  EnumAdapter periodAdapter = 
						(EnumAdapter)periodSpinner.getAdapter();
			  EnumAdapter compressionAdapter = 
						(EnumAdapter)compressionSpinner.getAdapter();
			  Timeframe compression = (Timeframe)compressionAdapter.getItem(
					  compressionSpinner.getSelectedItemPosition());
			  TimeRange range = 
					  (TimeRange)periodAdapter.getItem(periodSpinner.getSelectedItemPosition());
			  
			  // A new object receives the choices, so the settings returned by
			  // FinancialChart.getSettings keep their own compression and period.
			  ChartSettingsItem currentSettings = new ChartSettingsItem();
			  currentSettings.copyFrom(settings);
			  currentSettings.compression = compression;
			  currentSettings.period = range;
			  openAlertEditor(-1,currentSettings);
			  // Work is scheduled as soon as the editor is started, without waiting for its
			  // result.
			  AlertManager.scheduleWork(ManageAlertList.this);
		  } });
		
		AlertDialog dialog = dialogBuilder.create();
		
		dialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A result that arrives before the list has started initializing is stored with
		// setPendingResult instead of being handled now.
		if (!isInitStarted()) {
			setPendingResult(new ActivityResultData(requestCode,resultCode,data));
		}
		else {
			if (requestCode == this.requestCode) {
				
				if (resultCode == Activity.RESULT_OK) {
					updateTitle();
					reloadItems();
				}
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
 	}
	
	/**
	 * Acts as the tap hook: it opens the editor for the alert at index with the chart's current
	 * settings, then returns true.
	 */
	@Override
	protected boolean isItemCheckable(int index) {
		
		openAlertEditor(index,FinancialChart.getSettings(symbol));
		return true;
	}

	@Override
	protected String getDialogTitle() {
		return getResources().getString(StringIds.noAlertsMessage);
	}

	@Override
	protected int getDeleteMessageId() {
		return StringIds.manageAlertsTitle;
	}

	@Override
	protected List loadItems() {
		return AlertManager.getAlertNames(symbol);
	}

	@Override
	protected String getScreenTitle() {
		return title;
	}

	@Override
	protected void onItemAdded(String text) {
	}

	@Override
	protected void onItemRemoved(int index) {
		// Removal goes by position in this symbol's list, so index must match the order returned
		// by loadItems.
		AlertManager.removeAlertAt(symbol, index);
		updateTitle();
	}

	@Override
	protected void onItemEdited(int index, String newText) {
		AlertManager.renameAlert(symbol, index, newText);
	}
	
	/**
	 * Builds "<alerts title> - <display name>", stores it for getScreenTitle and shows it in the
	 * toolbar; it expects SymbolDataCache to already hold details for symbol.
	 */
	private void updateTitle() {
		
		SymbolDetails details =
			SymbolDataCache.getInstance().get(symbol);
		
		title = getResources().getString(StringIds.alertsTitle) + 
			" - " + details.getDisplayName();
		getAdsManager().setTitle(title);
	}
}
