/*
 * Android screen for arranging chart indicators across the chart's panels, opened with a
 * serialized indicator list and returning the edited list. onCreate parses that list and builds
 * one section per panel; each section's rows mirror, position for position, the ArrayList kept for
 * that panel in panelIndicators, so every add, delete or move changes the view and the list
 * together. Tapping a row opens IndicatorListActivity, whose result opens IndicatorConfigEditor,
 * and both come back through onActivityResult carrying the panel name, panel index and row index.
 * Back or Done gathers the lists with collectIndicators, checks names and returns the list as
 * JSON.
 */
package com.ralvevex.ChartProCommon.Chart.Preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.ActivityResultData;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;

import com.ralvevex.ChartProCommon.ChartApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import core.ChartCore;

public class ChooseIndicatorActivity extends BaseAdActivity {

	/**
	 * Request codes that tell onActivityResult whether a result came from the editor or from the
	 * list picker.
	 */
	private final int editRequestCode = 1;
	private final int listRequestCode = 2;
	/**
	 * Token in the panelTitle string that addPanelSection replaces with the 1-based panel number.
	 */
	private final String emptyPanelMarker = "#no#";

	/**
	 * Indicators parsed in onCreate; addPanelSection reads them to fill each panel's starting
	 * rows.
	 */
	private IndicatorConfig indicators[];
	/**
	 * Each list must stay in the same order as the rows of its panel, because handlers use the row
	 * position from indexOfRow directly as the list index.
	 */
	private HashMap panelIndicators;	// map panel names to ArrayList<IndicatorConfig>

	/**
	 * Walks the panels in index order and collects the real indicators, skipping placeholder rows.
	 * Each one is stamped with the panel it now sits in, so moved indicators are saved with their
	 * new panel. For example, panel 1 holding [placeholder, X] gives X the panel "_volume".
	 * Returns null after a toast if a panel holding a real indicator fails the limit check.
	 */
	private IndicatorConfig[] collectIndicators()
	{
		ArrayList result = new ArrayList();
		for (int i = 0; i < ChartCore.getIndicators().getSize(); i++)
		{
			String panelName = getPanelName(i);
			ArrayList indicators = (ArrayList)panelIndicators.get(panelName);
			for (int j = 0; j < indicators.size(); j++)
			{
				if (!(indicators.get(j) instanceof FakeIndicatorConfig))
				{
					// The limit is checked only for panels that hold a real indicator, so panels
					// that are empty or hold only placeholders never block saving.
					if (!ChartCore.getIndicators().isWithinLimit(i))
					{
						AppHelper.showToastResource(StringIds.panelNotAvailable, Toast.LENGTH_LONG);
						return null;
					}
					((IndicatorConfig)indicators.get(j)).setDestinationPanel(panelName);
					result.add(indicators.get(j));
				}
			}
		}
		IndicatorConfig[] arrayResult = new IndicatorConfig[result.size()];
		return (IndicatorConfig[])result.toArray(arrayResult);
	}

	/**
	 * Inflates a panel section, titles it, and loads the rows whose destination panel matches
	 * panelName. It must be called for panels in order starting from an empty container, because
	 * the rows are addressed by the newest child's position.
	 */
	private void addPanelSection(int index, final String panelName) {		
		LinearLayout panelsLayout = (LinearLayout)findViewById(ViewIds.panelsLayout);
		final LinearLayout section = (LinearLayout)getLayoutInflater().inflate(LayoutRes.panelSection, panelsLayout, false);
		panelsLayout.addView(section);
		
		TextView textSection = (TextView)section.findViewById(ViewIds.panelTitle);
		textSection.setText(getResources().getString(StringIds.panelTitle).replaceFirst(emptyPanelMarker, "" + (index + 1)));
		
		final LinearLayout layout = (LinearLayout)section.findViewById(ViewIds.panelIndicatorsLayout);
		ArrayList destinationIndicators = new ArrayList();
		for (int i = 0; i < indicators.length; i++)
		{
			if (indicators[i].getDestinationPanel().compareTo(panelName) == 0)
			{
				destinationIndicators.add(indicators[i]);
			}
		}
		
		// The list is filled first; the rows below are created with a null indicator, which leaves
		// the list alone, and replaceIndicatorAt then sets each label and rewrites the same entry.
		panelIndicators.put(panelName, new ArrayList(destinationIndicators));
		
		for (int i = 0; i < destinationIndicators.size(); i++)
		{
			appendIndicatorView(layout, panelName, null);
			// The section just added is the last child of panelsLayout, so its position is this
			// panel's index.
			replaceIndicatorAt(panelsLayout.getChildCount() - 1, panelName, i, (IndicatorConfig)destinationIndicators.get(i));
		}
		
		ImageButton addButton = (ImageButton)section.findViewById(ViewIds.addIndicatorButton);
		addButton.setOnClickListener
		(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {					
					// checkAndPromptIndicator can refuse the add for this panel; otherwise a
					// placeholder row is appended with edit set, so its picker opens at once.
					if (!ChartCore.getIndicators().checkAndPromptIndicator(getPanelIndex(panelName)))
					{
						return;
					}
					createIndicatorRow(layout, panelName, true, ChooseIndicatorActivity.this.new FakeIndicatorConfig(ChooseIndicatorActivity.this), true);
				}                
			}
		);
	}
	
	private IndicatorConfig getIndicatorAt(String panelName, int index)
	{
		return (IndicatorConfig)((ArrayList)panelIndicators.get(panelName)).get(index);
	}
	
	/**
	 * Sets both the row label and the list entry. When index is not below the row count, nothing
	 * changes. destinationPanel addresses the layout and panelName the map, so callers pass a
	 * matching pair.
	 */
	private void replaceIndicatorAt(int destinationPanel, String panelName, int index, IndicatorConfig indicator)
	{
		LinearLayout panelLayout = getPanelLayout(destinationPanel);
		if (index < panelLayout.getChildCount())
		{				
			TextView indicatorName = (TextView)(panelLayout.getChildAt(index).findViewById(ViewIds.indicatorName));
			indicatorName.setText(indicator.getName());
			((ArrayList)panelIndicators.get(panelName)).set(index, indicator);
		}
	}
	
	/**
	 * A panel index is the section's position in panelsLayout; the rows live in that section's
	 * inner indicators layout.
	 */
	private LinearLayout getPanelLayout(int panel)
	{
		LinearLayout panelsLayout = (LinearLayout)findViewById(ViewIds.panelsLayout);
		return (LinearLayout)(panelsLayout.getChildAt(panel)).findViewById(ViewIds.panelIndicatorsLayout);
	}
	
	/**
	 * Reverses getPanelName. For example, "_indicators1" ends in '1', giving 1 + 2 = 3, which is
	 * the index getPanelName maps to that name.
	 */
	private int getPanelIndex(String panelName)
	{
		if (panelName.compareTo("_main") == 0)
		{
			return 0;
		}
		if (panelName.compareTo("_volume") == 0)
		{
			return 1;
		}
		if (panelName.compareTo("_indicators") == 0)
		{
			return 2;
		}
		// panels after the third are named "_indicators" followed by a single digit
		char[] revNumber = {panelName.charAt(panelName.length() - 1)};
		return Integer.parseInt(new String(revNumber)) + 2;
	}
	
	/**
	 * Panels 0 to 2 have fixed names; from panel 3 on, the suffix is panel − 2, so panel 3 becomes
	 * "_indicators1".
	 */
	protected String getPanelName(int panel)
	{
		String panelName;		
		switch (panel)
		{
			case 0: panelName = "_main"; break;
			case 1: panelName = "_volume"; break;
			case 2: panelName = "_indicators"; break;
			default: 
				panelName = "_indicators" + (panel - 2);
				break;
		}
		return panelName;
	}
	
	/**
	 * Matches by view identity and returns -1 if the row is absent. Handlers call this at click
	 * time because moves and deletes shift positions.
	 */
	private int indexOfRow(LinearLayout layout, View row)
	{
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			if (layout.getChildAt(i) == row)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Placeholder for a row with no chosen indicator, labelled with the localized "no indicator"
	 * string. collectIndicators drops it and the settings button ignores it. initialize is a
	 * no-op.
	 */
	class FakeIndicatorConfig extends IndicatorConfig
	{
		public FakeIndicatorConfig(Context context)
		{
			super(context.getResources().getString(StringIds.noIndicator), "", null, true, null, null, null, null);
		}
		
		@Override
		public void initialize() { }
	}
	
	/**
	 * Inflates a row and puts it at the end or the top of layout. A non-null indicator is put at
	 * the same end of the panel's list, keeping rows and list aligned. Then the row's click
	 * handlers are wired.
	 */
	private View createIndicatorRow(final LinearLayout layout, final String panelName, boolean append, final IndicatorConfig indicator, boolean edit) {
		final LayoutInflater inflater = getLayoutInflater();		
		final View newRow = inflater.inflate(LayoutRes.indicatorRow, layout, false);
		if (append)
		{
			layout.addView(newRow);
		}
		else
		{
			layout.addView(newRow, 0);
		}
		final TextView nameView = (TextView)newRow.findViewById(ViewIds.indicatorName);
		if (indicator != null)
		{
			// A panel with no list yet gets a new one holding just this indicator.
			if (!panelIndicators.containsKey(panelName))
			{
				panelIndicators.put(panelName, new ArrayList());
				((ArrayList)panelIndicators.get(panelName)).add(indicator);
			}
			else if (append)
			{
				((ArrayList)panelIndicators.get(panelName)).add(indicator);
			}
			else 
			{
				((ArrayList)panelIndicators.get(panelName)).add(0, indicator);
			}
			nameView.setText(indicator.getName());
		}
		// Opens the list picker for this row's current position; the pick comes back under
		// listRequestCode.
		nameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int destinationPanel = getPanelIndex(panelName);
				if (!ChartCore.getIndicators().checkAndPromptIndicator(destinationPanel))
				{
					return;
				}
				Intent intent = PreferenceIntents.createPanelIntent(ChooseIndicatorActivity.this, IndicatorListActivity.class, panelName, destinationPanel, indexOfRow(layout, newRow), false);
				startActivityForResult(intent, listRequestCode);
			}
		});
		if (edit) {
			// With edit set, the name click is posted to run after the current callback returns,
			// which opens the picker for the new row.
			final Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					nameView.performClick();
				}
			});
		}

		ImageButton deleteButton = (ImageButton)newRow.findViewById(ViewIds.deleteIndicatorButton);
		deleteButton.setOnClickListener
		(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((ArrayList)panelIndicators.get(panelName)).remove(indexOfRow(layout, newRow));
					layout.removeView(newRow);
				}                
			}
		);
		
		ImageButton moveUpButton = (ImageButton)newRow.findViewById(ViewIds.moveUpButton);
		moveUpButton.setOnClickListener
		(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int index = indexOfRow(layout, newRow);
					if (index >= 0)
					{
						ArrayList indicators = (ArrayList)panelIndicators.get(panelName);
						IndicatorConfig indicator = (IndicatorConfig)indicators.get(index);
						// Swaps within the panel; for example, row 2 is re-added at position 1 and
						// its list entry is moved the same way.
						if (index > 0)
						{
							layout.removeViewAt(index);
							layout.addView(newRow, index - 1);
							indicators.remove(index);
							indicators.add(index - 1, indicator);
						}
						else
						{
							// first row moves to the end of the previous panel
							int destinationPanel = getPanelIndex(panelName);
							// Panel 0 has no previous panel. insertIndicatorAt returns false when
							// the previous panel rejects the indicator, and then the row stays
							// where it is.
							if (destinationPanel > 0 && insertIndicatorAt(destinationPanel - 1, indicator, true))
							{
								layout.removeViewAt(index);
								((ArrayList)panelIndicators.get(panelName)).remove(index);
							}
						}
					}
				}                
			}
		);
		
		ImageButton moveDownButton = (ImageButton)newRow.findViewById(ViewIds.moveDownButton);
		moveDownButton.setOnClickListener
		(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int index = indexOfRow(layout, newRow);
					if (index <= layout.getChildCount() - 1)
					{
						ArrayList indicators = (ArrayList)panelIndicators.get(panelName);
						IndicatorConfig indicator = (IndicatorConfig)indicators.get(index);
						// Any row above the last swaps with the one below it; the last row is
						// handled below.
						if (index < layout.getChildCount() - 1)
						{
							layout.removeViewAt(index);
							layout.addView(newRow, index + 1);
							indicators.remove(index);
							indicators.add(index + 1, indicator);
						}
						else
						{
							// last row moves to the start of the next panel
							int destinationPanel = getPanelIndex(panelName);
							// The last panel has no next one, and the row is removed here only
							// once the next panel has accepted it.
							if (destinationPanel < ChartCore.getIndicators().getSize() - 1 && insertIndicatorAt(destinationPanel + 1, indicator, false))
							{
								layout.removeViewAt(index);
								((ArrayList)panelIndicators.get(panelName)).remove(index);
							}
						}
					}
				}                
			}
		);
		
		ImageButton settingsButton = (ImageButton)newRow.findViewById(ViewIds.indicatorSettingsButton);
		settingsButton.setOnClickListener
		(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					IndicatorConfig indicator = getIndicatorAt(panelName, indexOfRow(layout, newRow));
					int destinationPanel = getPanelIndex(panelName);
					// Placeholder rows have no settings, and the panel check can also refuse. The
					// editor opens without edit set.
					if (indicator == null || indicator instanceof FakeIndicatorConfig || !ChartCore.getIndicators().checkAndPromptIndicator(destinationPanel))
					{
						return;
					}
					openIndicatorEditor(panelName, destinationPanel, indexOfRow(layout, newRow), indicator, false);
				}                
			}
		);
		
		return newRow;
	}
	
	/**
	 * Only "_main" rejects anything, and only indicators for which isForIndicatorsOnly is true;
	 * every other panel accepts all indicators.
	 */
	private boolean isAllowedInPanel(IndicatorConfig indicator, String panelName)
	{
		return !(panelName.compareTo("_main") == 0) || 
			!indicator.isForIndicatorsOnly();
	}
	
	/**
	 * Adds a row for the indicator at the end (append) or top of the destination panel, which also
	 * registers it in that panel's list. A null indicator adds nothing and still reports success.
	 */
	private boolean insertIndicatorAt(int destinationPanel, IndicatorConfig indicator, boolean append) 
	{
		String destinationPanelName = getPanelName(destinationPanel);		
		if (indicator != null)
		{
			if (isAllowedInPanel(indicator, destinationPanelName))
			{
				LinearLayout destinationPanelLayout = getPanelLayout(destinationPanel);
				createIndicatorRow(destinationPanelLayout, getPanelName(destinationPanel), append, indicator, false);
			}
			else
			{
				AppHelper.showToastResource(StringIds.indicatorNotAllowed, Toast.LENGTH_LONG);
				return false;
			}
		}
		return true;
	}		
	
	private View appendIndicatorView(LinearLayout layout, final String panelName, final IndicatorConfig indicator) {
		return createIndicatorRow(layout, panelName, true, indicator, false);
	}
	
	/**
	 * Passes the indicator to the editor as a JSON string under "IndicatorConfig". Any failure
	 * while serializing or starting the editor is logged and shown as a toast.
	 */
	private void openIndicatorEditor(final String panelName, int panel, int index, IndicatorConfig indicator, boolean edit)
	{
		try
		{
			Intent intent = PreferenceIntents.createPanelIntent(this, IndicatorConfigEditor.class, panelName, panel, index, edit);
			intent.putExtra("IndicatorConfig", indicator.toObject().toString());			
			startActivityForResult(intent, editRequestCode);
		}
		catch (Throwable t)
		{
			Log.e(this.getClass().getName(), "editIndicator", t);
			AppHelper.showToastResource(StringIds.indicatorEditError, Toast.LENGTH_LONG);
			return;
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that arrive before initialization has started are stored with setPendingResult
		// and not applied yet.
		if (!isInitStarted())
		{
			setPendingResult(new ActivityResultData(requestCode, resultCode, data));
			return;
		}
		
		final String panelName = data.getStringExtra("_currentPanelName");
		final int panelIndex = data.getIntExtra("_currentPanelIndex", 0);
		final int indicatorIndex = data.getIntExtra("_currentIndicatorIndex", 0);
		boolean resetOnCancel = data.getBooleanExtra("_resetOnCancel", false);
		
		// A result without a panel name cannot be tied to a row, so the app is restarted and a
		// data-lost toast is shown.
		if (panelName == null)
		{
			restartApp();
			AppHelper.showToastResource(StringIds.dataLost, Toast.LENGTH_LONG);
			return;
		}
		
		switch (requestCode)
		{
			case editRequestCode:
				if (panelIndex < 0 || indicatorIndex < 0) break;
				if (resultCode == RESULT_OK)
				{
					IndicatorConfig indicator = readIndicatorFromIntent(data);				
					if (indicator != null)
					{
						LinearLayout panel = getPanelLayout(panelIndex);
						// An index equal to the row count means a new row, so it is appended
						// first; otherwise replaceIndicatorAt's range check would ignore it. For
						// example, with 2 rows, index 2 adds a third row, then sets it.
						if (indicatorIndex == panel.getChildCount())
						{
							createIndicatorRow(panel, panelName, true, indicator, false);
						}
						replaceIndicatorAt(panelIndex, panelName, indicatorIndex, indicator);					
					}
				}
				else if (resetOnCancel) {
					// With resetOnCancel, cancelling the editor turns the row back into a
					// placeholder.
					replaceIndicatorAt(panelIndex, panelName, indicatorIndex, new FakeIndicatorConfig(this));
				}
				break;
			
			case listRequestCode:				
				if (resultCode == RESULT_OK) 
				{
					final IndicatorConfig indicator = readIndicatorFromIntent(data);
					if (indicator != null) 
					{
						// The picked indicator is checked against the panel here; if allowed, a
						// posted task sets it into the row and opens the editor with edit set.
						if (isAllowedInPanel(indicator, panelName))
						{
							final Handler handler = new Handler();
							handler.post(new Runnable() {
								@Override
								public void run() {
									replaceIndicatorAt(panelIndex, panelName, indicatorIndex, indicator);
									openIndicatorEditor(panelName, panelIndex, indicatorIndex, indicator, true);
								}
							});
						}
						else
						{
							AppHelper.showToastResource(StringIds.indicatorNotAllowed, Toast.LENGTH_LONG);
						}
					}
					else {
						AppHelper.showToastResource(StringIds.indicatorReadError, Toast.LENGTH_LONG);
					}
				}
				break;
		}
	}
	
	/**
	 * Returns null on any exception while reading the "IndicatorConfig" extra or building the
	 * indicator, such as malformed JSON.
	 */
	private IndicatorConfig readIndicatorFromIntent(Intent data)
	{
		IndicatorConfig indicator;				
		try {					
			indicator = IndicatorConfig.createFromObject(new JSONObject(data.getStringExtra("IndicatorConfig")));
		} catch (Exception e) {
			e.printStackTrace();
			indicator = null;
		}
		return indicator;
	}
	
	@Override
	public void onBackPressed() 
	{		
        IndicatorConfig[] result = collectIndicators();
        // A null result means a panel was over its limit; the toast was already shown, so the
        // screen stays open.
        if (result == null)
        {
        	return;
        }        
        // With duplicate names, the dialog offers to discard the changes and close with
        // RESULT_CANCELED, or to dismiss the dialog and keep editing.
        if (hasDuplicateNames(result))
        {																	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(StringIds.duplicateIndicatorNames);
        	builder.setPositiveButton(StringIds.discard, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {        			
        			setResult(RESULT_CANCELED);
        			ChooseIndicatorActivity.this.finish();
        		}
        	});
        	builder.setNegativeButton(StringIds.cancel, null);
        	builder.create().show();
        } 
        else 
        {
        	// The list is written into the intent that started the screen and returned with
        	// RESULT_OK.
        	Intent data = getIntent();
    		data.putExtra("IndicatorList", IndicatorConfig.toObjectArray(collectIndicators()).toString());
    		setResult(RESULT_OK, data);
    		finish();
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saved under the key onCreate reads first, so a recreated screen shows the current
		// arrangement, not the one it was first given.
		savedInstanceState.putString("IndicatorList", IndicatorConfig.toObjectArray(collectIndicators()).toString());		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Compares every pair of names exactly with compareTo. For example, [A, B, A] matches at j =
	 * 0, k = 2. The break leaves only the inner loop, but the result stays true. Fewer than two
	 * indicators yields false.
	 */
	protected boolean hasDuplicateNames(IndicatorConfig[] indicators)
	{
		boolean result = false;
		for (int j = 0; j < indicators.length - 1; j++)
		{
			for (int k = j + 1; k < indicators.length; k++)
			{
				if (indicators[j].getName().compareTo(indicators[k].getName()) == 0)
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view must be set before addPanelSection looks up panelsLayout, and
		// panelIndicators must exist before the sections fill it.
		super.onCreate(savedInstanceState);

		setContentView(LayoutRes.chooseIndicator);
		
		ToolbarPanel panel = getAdsManager();
		panel.setBackVisible(true);
		panel.setTitleRes(StringIds.chooseIndicatorsTitle);
		
		String savedIndicators = null;
		if (savedInstanceState != null)
		{
			savedIndicators = savedInstanceState.getString("IndicatorList");
		}
		if (savedIndicators == null)
		{
			savedIndicators = this.getIntent().getStringExtra("IndicatorList");
		}
		indicators = ChartSettingsItem.getIndicators(savedIndicators);
		panelIndicators = new HashMap();
		for (int p = 0; p < ChartCore.getIndicators().getSize(); p++)
		{
			addPanelSection(p, getPanelName(p));
		}
		
		Button btn = (Button)findViewById(ViewIds.doneButton);
		// Done behaves like the back button and ends the screen through the same checks.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});		
	}
}
