/*
 * Runs the screen that creates or edits one price alert for a symbol, storing it through
 * AlertManager in that symbol's alert bundle. onCreate reads the symbol, an alert index (-1 for a
 * new alert) and the chart settings from the intent, then builds the curve list and one editable
 * row per condition. The curveNames and labels arrays are parallel and indexed like every curve
 * spinner, so they must be rebuilt before any row is added. On save, buildConditions reads each
 * row back into an AlertCondition, buildAlert wraps them with the name, message and options, and
 * saveAlert writes the bundle.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.chart.PriceField;

import com.ralvevex.ChartProCommon.ArrayResources;
import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.Chart.Indicators.IndicatorBase;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfigRegistry;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.Misc.ActivityResultData;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ValueArrayAdapter;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.NetworkUtils;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.ViewIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

public class AlertEditor extends BaseAdActivity
{
	/**
	 * Settings the edited alert is built against. After an existing alert is loaded, these are the
	 * alert's own settings, not the chart's.
	 */
	private ChartSettingsItem settings;
	/**
	 * Chart settings as received from the intent. They are kept apart from settings so the screen
	 * can detect and undo a period or compression mismatch.
	 */
	private ChartSettingsItem savedSettings;
	private String symbol;
	/**
	 * Curve operand keys offered by every curve spinner. Position 0 is always "__symbol__", and
	 * spinner positions map directly onto this array.
	 */
	private String[] curveNames;
	/**
	 * Display text for each entry of curveNames, at the same index.
	 */
	private String[] labels;
	/**
	 * Maps spinner labels to notification URIs; the spinner order is assumed to follow this map's
	 * sorted key order.
	 */
	private TreeMap notificationUris;
	private int selectedIndex = -1;
	/**
	 * Index of the alert inside the symbol's bundle, or -1 when a new alert is being created.
	 */
	private int alertIndex;

	/**
	 * Shows an alert using the settings stored with that alert, so its curves match the indicators
	 * it was created with.
	 */
	private void loadAlert(IAlert alert, boolean updateTitle)
	{
		applyAlert(alert, alert.getSettings(), updateTitle);
	}

	/**
	 * Returns null when any condition row cannot be read, and callers treat that as "nothing to
	 * build". The notification URI falls back to an empty string when no URI map is loaded.
	 */
	private IAlert buildAlert()
	{
		ArrayList<AlertCondition> conditions = null;
		Alert alert = null;
		try
		{
			conditions = buildConditions();
		}
		catch (AlertException e)
		{
			e.printStackTrace();
		}

		if (conditions != null)
		{
			String name = ((TextView)this.findViewById(ViewIds.etName)).getText().toString();
			String message = ((TextView)this.findViewById(ViewIds.etMessage)).getText().toString();

			Spinner uriSpinner = (Spinner)this.findViewById(ViewIds.spinnerNoticeUri);
			String notificationUri = notificationUris != null ? (String)notificationUris.get(uriSpinner.getSelectedItem().toString()) : "";

			boolean runOnce = ((CheckBox)this.findViewById(ViewIds.chkRunOnce)).isChecked();

			alert = new Alert(settings,
					name,
					message,
					notificationUri,
					runOnce,
					conditions);
		}

		return alert;
	}

	/**
	 * Switches the working settings first, because the curve list and labels depend on them, and
	 * the rows filled afterwards depend on both.
	 */
	private void applyAlert(IAlert alert, ChartSettingsItem alertSettings, boolean updateTitle)
	{
		settings = alertSettings;
		updateSubtitle();

        loadCurveNames();
        loadLabels();
        populateFields((Alert)alert, updateTitle);
	}

	/**
	 * Builds labels parallel to curveNames. The symbol entry uses the symbol's display name; other
	 * entries show each '#' as '-', so "a#b" is shown as "a-b".
	 */
	private void loadLabels()
	{
		labels = new String[curveNames.length];
		SymbolDetails symbolDetails = SymbolDataCache.getInstance().get(symbol);
		for (int i = 0; i < curveNames.length; i ++)
		{
			if (curveNames[i].compareTo("__symbol__") == 0)
			{
				labels[i] = symbolDetails.getDisplayName();
			}
			else
			{
				labels[i] = toDisplayName(curveNames[i]);
			}
		}
	}

	/**
	 * Collects every curve an alert can compare: the symbol itself, then each visible curve of
	 * each indicator still available in the registry. An indicator that fails to construct is
	 * logged and contributes no entries, and null curve names are skipped.
	 */
	private void loadCurveNames()
	{
		ArrayList<String> curveNames = new ArrayList<String>();
		curveNames.add("__symbol__");

		IndicatorConfig[] configs = ChartSettingsItem.getIndicators(settings.indicatorsJSON);
		if (configs != null)
		{
			IndicatorConfigRegistry indicatorConfigRegistry = IndicatorConfigRegistry.getInstance();
			configs = indicatorConfigRegistry.filterAvailableConfigs(configs);
			for (int i = 0; i < configs.length; i ++)
			{
				String name = configs[i].getName();
				IndicatorBase indicator = null;
				try
				{
					indicator = IndicatorBase.createIndicator(configs[i]);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}

				if (indicator != null)
                {
                    for (int j = 0; j < indicator.getVisibleCurveCount(); j ++)
                    {
                        String curveName = indicator.getVisibleCurveName(j);
                        if (curveName != null)
                        {
                            curveNames.add(AlertOperandReference.getCurveOperand(name, curveName));
                        }
                    }
                }
			}
		}

		this.curveNames	= curveNames.toArray(new String[curveNames.size()]);
	}

	/**
	 * Turns one curve spinner and field spinner pair into an operand. The field code comes from
	 * the adapter's value array, not the position. A label containing "(t-1)" after its first
	 * character marks the previous bar.
	 */
	private AlertOperandReference readOperand(Spinner curveSpinner, Spinner fieldSpinner)
			throws AlertException
	{
		ValueArrayAdapter fieldAdapter = (ValueArrayAdapter)fieldSpinner.getAdapter();
		PriceField field = PriceField.fromIndex(fieldAdapter.getValue(fieldSpinner
				.getSelectedItemPosition()));

		AlertOperandReference.BarTime fieldTime = fieldSpinner.getSelectedItem().toString().indexOf("(t-1)") > 0
				? AlertOperandReference.BarTime.Previous
				: AlertOperandReference.BarTime.Current;
		String selectedCurveName = curveNames[curveSpinner.getSelectedItemPosition()];
		return AlertOperandReference.createFromCurveOperand(selectedCurveName, field, fieldTime);
	}

	private String toDisplayName(String value)
	{
		return value.replace("#", "-");
	}

	private String getPeriodText()
	{
		return settings.period.toString() + " : " + settings.compression.toString();
	}

	/**
	 * Replaces all condition rows with the alert's conditions, each keeping its own join operator.
	 * The name is only overwritten when updateTitle is true, so loading a template or syncing
	 * keeps the user's name.
	 */
	private void populateFields(Alert alert, boolean updateTitle)
	{
		LinearLayout conditionsLayout = (LinearLayout)this.findViewById(ViewIds.layoutConditions);
		conditionsLayout.removeAllViews();

		for (AlertCondition condition : alert.getConditions())
		{
			addConditionRow(condition, condition.getConditionOperator());
		}

		if (updateTitle)
		{
			((TextView)this.findViewById(ViewIds.etName)).setText(alert.getName());
		}

		((TextView)this.findViewById(ViewIds.etMessage)).setText(alert.getMessage());

		if (notificationUris != null)
		{
			// Select the notification URI
			Spinner uriSpinner = (Spinner)this.findViewById(ViewIds.spinnerNoticeUri);
			// Counts TreeMap keys in sorted order until one maps to the alert's URI. With three
			// entries and no match the count ends at 3, so it falls back to the first entry.
			int selectedIndex = 0;
			for (Object uri : notificationUris.keySet())
			{
				String notificationUri = (String)notificationUris.get(uri);
				if (notificationUri.compareTo(alert.getNotificationUri()) == 0)
				{
					break;
				}
				selectedIndex ++;
			}

			if (selectedIndex >= notificationUris.size())
			{
				selectedIndex = 0;
			}
			uriSpinner.setSelection(selectedIndex);
		}

		// Run once:
		CheckBox runOnceCheckbox = (CheckBox)this.findViewById(ViewIds.chkRunOnce);
		runOnceCheckbox.setChecked(alert.shouldRunOnlyOnce());
	}

	/**
	 * For an existing alert, loads it and compares the JSON of its stored settings with the
	 * chart's settings. Any difference shows a toast and reveals the sync button. A new alert gets
	 * a default name of the symbol display name plus the period text.
	 */
	private void loadAlertState()
	{
		AlertBundle bundle = null;
		if (alertIndex >= 0)
		{
			try
			{
				bundle = AlertManager.getAlertBundle(symbol);
				loadAlert(bundle.getAlert(alertIndex), true);

				// Determine if we need to display the notification to synchronize the alert!
				if (settings.toJSON().toString().compareTo(savedSettings.toJSON().toString()) != 0)
				{
					// Toast that can be used to synchronize with period/compression!
					AppHelper.showToastResource(StringIds.alertSettingsChanged, Toast.LENGTH_LONG);
					View syncButton = this.findViewById(ViewIds.btnSync);
					syncButton.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Fill the title
			((TextView)this.findViewById(ViewIds.etName)).setText(SymbolDataCache.getInstance().get(symbol).getDisplayName() + " " + getPeriodText());
		}

		// A null bundle means a new alert or a failed lookup. Either way the screen starts with a
		// single blank AND row so there is always something to edit.
		if (bundle == null)
		{
			addConditionRow(null, LogicalOperator.And);
		}
	}

	private void hidePanel()
	{
		View editPanel = this.findViewById(ViewIds.layoutEditPanel);
		editPanel.setVisibility(View.GONE);
	}

	/**
	 * Asks whether to re-apply the stored alert under the chart's settings. Yes rebuilds the curve
	 * list from the chart's indicators and reloads the stored conditions, keeping the typed name.
	 * A curve that no longer exists leaves its spinner at the first entry.
	 */
	private void showSyncDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(StringIds.alertSyncMessage);
		builder.setNegativeButton(StringIds.no, null);

		builder.setPositiveButton(StringIds.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				AlertBundle bundle = null;
				try
				{
					bundle = AlertManager.getAlertBundle(symbol);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}

				if (bundle != null)
				{
					IAlert alert = bundle.getAlert(alertIndex);

					// Apply the alert and settings so alerts are synced as the chart mode:
					applyAlert(alert, savedSettings, false);
				}
				else
				{
					Log.e("Alert synchronize", "Internal error: cannot find alert bundle");
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Sets the join label of a condition row.
	 */
	private void setJoinLabel(TextView textView, LogicalOperator op, ViewGroup existingParent)
	{
		// Counts rows already in the layout; callers set the label before the new row is added.
		// The first row therefore shows the "first" label whatever its operator.
		if (existingParent.getChildCount() > 0)
		{
			if (op == LogicalOperator.And)
			{
				textView.setText(StringIds.joinAnd);
			}
			else
			{
				textView.setText(StringIds.joinOr);
			}
		}
		else
		{
			textView.setText(StringIds.joinFirst);
		}
	}

	/**
	 * The two operands use different field lists. Each list holds the current-bar fields first and
	 * then the previous-bar fields, so a previous-bar field sits after an offset based on Volume's
	 * code. With a Volume code of v, a previous-bar field of code c is selected at v+1+c in the
	 * first list and v+c in the second.
	 */
	private void setFieldSpinner(Spinner fieldSpinner, AlertOperandReference operand, boolean firstOperand)
	{
		// Add a spinner for the bar fields of the operand
		String[] fieldNames = getResources().getStringArray(firstOperand
				? ArrayResources.operand1FieldNames
				: ArrayResources.operand2FieldNames);

		int []fieldValues = getResources().getIntArray(firstOperand
				? ArrayResources.operand1FieldValues
				: ArrayResources.operand2FieldValues);

		ValueArrayAdapter fieldAdapter = new ValueArrayAdapter(
				this,
				android.R.layout.simple_spinner_item,
				fieldNames,
				fieldValues);

		fieldAdapter.setDropDownViewResource(LayoutRes.spinnerDropdownItem);
		fieldSpinner.setAdapter(fieldAdapter);

		if (operand != null)
		{
			int selectedField = operand.getField().getCode();
			int offset = 0;
			if (operand.getBarFieldTime() == AlertOperandReference.BarTime.Previous)
			{
				offset = PriceField.Volume.getCode();
				if (firstOperand)
				{
					offset ++;
				}
			}
			fieldSpinner.setSelection(offset + selectedField);
		}
		else
		{
			// New rows start at position 3 of the field list.
			fieldSpinner.setSelection(3);
		}
	}

	private void setCurveSpinner(Spinner curveSpinner, AlertOperandReference operand)
	{
		// Set the curves here...
		ArrayAdapter<String> operand1Adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				labels);

		operand1Adapter.setDropDownViewResource(LayoutRes.spinnerDropdownItem);
		curveSpinner.setAdapter(operand1Adapter);

		// A bar-field operand is matched by its combined source and curve key. Any other operand
		// selects the symbol entry. If no key matches, the spinner keeps its default first
		// position.
		if (operand != null)
		{
			// Select the specified curve:
			String curveName = "__symbol__";
			if (operand.usingBarField())
			{
				AlertOperandReference operandRef = (AlertOperandReference)operand;
				curveName = AlertOperandReference.getCurveOperand(operandRef.getSource(), operandRef.getCurveName());
			}

			for (int i = 0; i < labels.length; i ++)
			{
				if (curveNames[i].compareTo(curveName) == 0)
				{
					curveSpinner.setSelection(i);
					break;
				}
			}
		}
	}

	/**
	 * The operator's position in the spinner is its ComparisonOperator value. buildConditions
	 * reverses this with fromValue, so the string array order must follow those values.
	 */
	private void setOperatorSpinner(Spinner op, AlertCondition condition)
	{
		// Add a spinner for operators:
		ArrayAdapter<String> opAdapter = new ArrayAdapter<String>(this,
				LayoutRes.operatorSpinnerItem,
				ViewIds.spinnerItemText,
				getResources().getStringArray(ArrayResources.operators));
		opAdapter.setDropDownViewResource(LayoutRes.operatorSpinnerDropDownItem);
		op.setAdapter(opAdapter);

		if (condition != null)
		{
			op.setSelection(condition.getOperator().getValue());
		}
	}

	/**
	 * The order matters here: settings and the curve list must exist before loadAlertState adds
	 * rows, because every row's curve spinners read labels and curveNames.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.alertEditor);
		getAdsManager().setBackVisible(true);

		Intent intent = getIntent();
		this.symbol = intent.getStringExtra("symbol");
		this.alertIndex = intent.getIntExtra("alertIndex", -1);
		this.settings = (ChartSettingsItem)intent.getParcelableExtra("settings");
		// Both fields start as the same object; only loading an alert makes settings diverge from
		// savedSettings.
		this.savedSettings = settings;

		// Do everything...
		updateSubtitle();
		loadCurveNames();
        loadLabels();
        hidePanel();
        loadAlertState();

		Button backButton = (Button)findViewById(ViewIds.backButtonId);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveAlert();
			}
		});

        // SETUP THE ADD CONDITION BUTTON!
        ImageButton addConditionButton = (ImageButton)findViewById(ViewIds.btnAddCondition);
        addConditionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Defaults to the first choice; position 0 becomes AND and any other checked
				// position becomes OR.
				AlertDialog.Builder builder = new AlertDialog.Builder(AlertEditor.this);
				builder.setTitle(StringIds.addConditionTitle);
				builder.setSingleChoiceItems(ArrayResources.joinOperators, 0, null);
				builder.setNegativeButton(StringIds.cancel, null);
				builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						AlertDialog ad = (AlertDialog)dialog;
						AbsListView lv = ad.getListView();
						int selectedIndex = lv.getCheckedItemPosition();
						LogicalOperator op = selectedIndex == 0 ? LogicalOperator.And : LogicalOperator.Or;
						addConditionRow(null, op);
					}
				});

				builder.create().show();
			}
        });

        // Help button
        ImageButton helpButton = (ImageButton)findViewById(ViewIds.btnHelp);
        helpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(AlertEditor.this, AlertHelp.class);
				startActivity(intent);
			}
		});

        Button notificationButton = (Button)findViewById(ViewIds.btnNotification);
        notificationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // Request code 1 is matched in onActivityResult to load the chosen alert as a
                // template.
                Intent intent = new Intent(AlertEditor.this, ChooseAlert.class);
                startActivityForResult(intent, 1);
			}
		});

        Button syncButton = (Button)findViewById(ViewIds.btnSync);
        syncButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSyncDialog();
			}
		});
	}

	/**
	 * Validates the input, saves the alert and closes the activity.
	 */
	protected void saveAlert()
	{
		// If validation return null, the alert is saved
		String previousError = validateInput();
		if( previousError == null)
		{
			// For a new alert with no bundle, a bundle is created holding just this alert.
			// Otherwise an edited alert is removed and re-inserted at its old index, so its
			// position in the list is kept.
			IAlert alert = buildAlert();
			if (alert != null)
			{
				boolean createNew = false;
				SymbolDetails symbolDetails = SymbolDataCache.getInstance().get(this.symbol);
				AlertBundle bundle = null;

				try
				{
					bundle = AlertManager.getAlertBundle(this.symbol);
					// When editing an alert whose bundle cannot be found, bundle stays null;
					// nothing is written, yet the activity still finishes with RESULT_OK.
					if (bundle == null && alertIndex < 0)
					{
						createNew = true;
						bundle = new AlertBundle(AlertManager.getService(), this.symbol, symbolDetails, Arrays.asList(new IAlert[]{alert}));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (bundle != null)
				{
					try
					{
						if (!createNew)
						{
							IAlert previousAlert;

							if (alertIndex >= 0)
							{
								previousAlert = bundle.getAlert(alertIndex);
								if (previousAlert != null)
								{
									bundle.getAlerts().remove(previousAlert);
								}

								bundle.addAlert(alertIndex, alert);
							}
							else
							{
								bundle.addAlert(alertIndex, alert);
							}
						}

						// Save the alert bundle and exit the Activity:
						AlertManager.saveBundle(this.symbol, bundle);
					}
					catch (Exception e)
					{
						// A failed save shows the exception text and returns before finish, so the
						// user's edits stay on screen.
						e.printStackTrace();
						Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			// This runs whenever validation passed and saving did not throw, even if buildAlert
			// returned null.
			this.setResult(RESULT_OK);
			this.finish();
		}
		// Validation failed: show the error and keep editing
		else
		{
			// Setup the options pane:
			DialogInterface.OnClickListener clickListener = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(StringIds.alertTitle);
			builder.setMessage(previousError);
			builder.setPositiveButton(StringIds.ok, clickListener);
			builder.create().show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Defer the result until initialization has started
		if(! isInitStarted())
		{
			setPendingResult(new ActivityResultData(requestCode, resultCode, data));
			return;
		}
		else if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				// Loads the chosen alert with updateTitle false, so its conditions, message and
				// settings replace the current ones while the typed name stays.
				loadAlert((Alert)data.getParcelableExtra("ActivityResult"), false);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Detect whether the edited alert has unsaved changes
		boolean doWeSaveAlert = false;

		// When editing an existing alert that was changed, prompt to save it:
		if (alertIndex >= 0)
		{
			IAlert previousAlert = null;

			AlertBundle bundle = null;
			try
			{
				bundle = AlertManager.getAlertBundle(symbol);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			if (bundle != null)
			{
				previousAlert = bundle.getAlert(alertIndex);
			}

			IAlert alert = buildAlert();
			if (!(alert == null || previousAlert == null))
			{
				// Relies on the alert's equals to compare what is on screen with what is stored.
				doWeSaveAlert = !alert.equals(previousAlert);
			}

		}

		if (doWeSaveAlert)
		{
			DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					saveAlert();
				}
			};

			DialogInterface.OnClickListener no = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					setResult(RESULT_CANCELED);
					finish();
				}
			};

			AppHelper.showDialogWithNegative(this, StringIds.alertTitle, StringIds.saveChangesPrompt, yes, no);
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Reads each row in layout order. A constant operand that cannot be parsed is logged and stays
	 * 0.0. A curve operand sets operand2 to NaN, and that NaN later picks the curve-based
	 * constructor. An empty breakout counts as 0.
	 */
	private ArrayList<AlertCondition> buildConditions()
			throws AlertException
	{
		LinearLayout conditionsLayout = (LinearLayout)findViewById(ViewIds.layoutConditions);
		ArrayList<AlertCondition> result = new ArrayList<AlertCondition>();

		for (int i = 0; i < conditionsLayout.getChildCount(); i ++)
		{
			View view = conditionsLayout.getChildAt(i);

			AlertOperandReference operand1 = readOperand((Spinner)view.findViewById(ViewIds.spinnerOperand1Curve),
					(Spinner)view.findViewById(ViewIds.spinnerOperand1Field));

			Spinner op = (Spinner)view.findViewById(ViewIds.spinnerOperator);
			ComparisonOperator operation = ComparisonOperator.fromValue(op.getSelectedItemPosition());

			boolean useCurve = ((RadioButton)view.findViewById(ViewIds.rbOperand2Curve)).isChecked();
			double operand2 = 0.0;
			AlertOperandReference operand2Ref = null;

			if (useCurve)
			{
				operand2Ref = readOperand((Spinner)view.findViewById(ViewIds.spinnerOperand2Curve),
						(Spinner)view.findViewById(ViewIds.spinnerOperand2Field));
				operand2 = Double.NaN;
			}
			else
			{
				TextView operandTextView = (TextView)view.findViewById(ViewIds.etOperand2Value);
				try
				{
					operand2 = NetworkUtils.parseDouble(operandTextView.getText().toString());
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}

			double breakout = 0.0;
			TextView breakoutTextView = (TextView)view.findViewById(ViewIds.etBreakout);
			if (breakoutTextView.getText().toString().length() > 0)
			{
				breakout = NetworkUtils.parseDouble(breakoutTextView.getText().toString());
			}

			// The join operator comes from the code stored in the label's tag by addConditionRow,
			// not from the label text.
			LogicalOperator condition = LogicalOperator.fromCode((Integer)((TextView)view.findViewById(ViewIds.tvJoinCondition)).
					getTag());

			AlertCondition alertCondition = !Double.isNaN(operand2) ?
					new AlertCondition(condition, operand1, operand2, operation, breakout)
					: new AlertCondition(condition, operand1, operand2Ref, operation, breakout);

			result.add(alertCondition);
		}

		return result;
	}

	/**
	 * Returns the first error message or null. Name and message must be non-empty. A constant
	 * operand must be non-empty and parse to a non-NaN value. A non-empty breakout must also
	 * parse. The loop stops at the first row with an error.
	 */
	protected String validateInput()
	{
		final Resources resources = getResources();
		LinearLayout conditionsLayout = (LinearLayout)this.findViewById(ViewIds.layoutConditions);
		String error = null;

		TextView textName = (TextView)this.findViewById(ViewIds.etName);
		if (textName.getText().length() == 0)
		{
			return resources.getString(StringIds.errorEmptyName);
		}

		TextView textMessage = (TextView)this.findViewById(ViewIds.etMessage);
		if (textMessage.getText().length() == 0)
		{
			return resources.getString(StringIds.errorEmptyMessage);
		}

		// Conditions
		for (int i = 0; i < conditionsLayout.getChildCount(); i ++)
		{
			View conditionView = conditionsLayout.getChildAt(i);
			// Curve-based operands need no check here, because their spinners always hold a
			// selection.
			if (((RadioButton)conditionView.findViewById(ViewIds.rbOperand2Value)).isChecked())
			{
				TextView conditionText = (TextView)conditionView.findViewById(ViewIds.etOperand2Value);
				String operand	= conditionText.getText().toString();
				if ( operand.length() == 0)
				{
					error = resources.getString(StringIds.errorEmptyValue);
				}
				else
				{
					try
					{
						// parseDouble gives NaN for text that is no number.
						if (Double.isNaN(NetworkUtils.parseDouble(conditionText.getText().toString()))) throw new NumberFormatException(operand);
					}
					catch( Throwable err)
					{
						error = resources.getString(StringIds.errorInvalidValue);
					}
				}
			}

			String breakoutValue = ((TextView)conditionView.findViewById(ViewIds.etBreakout)).getText().toString();
			if (error == null && breakoutValue.length() > 0 && Double.isNaN(NetworkUtils.parseDouble(breakoutValue)))
			{
				error = resources.getString(StringIds.errorInvalidValue);
			}

			if( error != null)
			{
				break;
			}
		}

		return error;
	}

	/**
	 * Shows the alert title followed by the period and compression of the current settings, so the
	 * header changes after a sync.
	 */
	private void updateSubtitle()
	{
		final String makeOp = getString(StringIds.alertTitle);
		String subTitle = makeOp + " " + getPeriodText();
		getAdsManager().setTitle(subTitle);
	}

	/**
	 * Shows either the constant input or the curve and field pickers for the second operand, based
	 * only on the constant button.
	 */
	private void updateConditionVisibility(View conditionView)
	{
		boolean valueSelected = ((RadioButton)conditionView.findViewById(ViewIds.rbOperand2Value)).isChecked();

		// Curve views:
		((Spinner)conditionView.findViewById(ViewIds.spinnerOperand2Curve)).setVisibility(valueSelected ? View.GONE : View.VISIBLE);
		((Spinner)conditionView.findViewById(ViewIds.spinnerOperand2Field)).setVisibility(valueSelected ? View.GONE : View.VISIBLE);
		((TextView)conditionView.findViewById(ViewIds.tvOperand2Label)).setVisibility(valueSelected ? View.GONE : View.VISIBLE);

		// Value views:
		((TextView)conditionView.findViewById(ViewIds.etOperand2Value)).setVisibility(valueSelected ? View.VISIBLE : View.GONE);
		conditionView.findViewById(ViewIds.layoutOperand2Curve).setVisibility(valueSelected ? View.GONE : View.VISIBLE);
	}

	/**
	 * Creates an alerts row with default values.
	 */
	protected View addConditionRow(AlertCondition condition, LogicalOperator joinCondition)
	{
		LinearLayout conditionsLayout = (LinearLayout)findViewById(ViewIds.layoutConditions);

		LayoutInflater inflater = LayoutInflater.from(this);
		final View row = (View)inflater.inflate(LayoutRes.alertConditionRow, conditionsLayout, false);

		// Set the join condition:
		TextView joinConditionTextView = (TextView)row.findViewById(ViewIds.tvJoinCondition);
		int conditionCode = joinCondition.getCode();
		joinConditionTextView.setTag(Integer.valueOf(conditionCode));
		setJoinLabel(joinConditionTextView, joinCondition, conditionsLayout);

		AlertOperandReference operand1Ref = null;
		AlertOperandReference operand2Ref = null;

		if (condition != null)
		{
			operand1Ref = condition.getOperand1Reference();
			operand2Ref = condition.getOperand2Reference();
		}

		setCurveSpinner((Spinner)row.findViewById(ViewIds.spinnerOperand1Curve), operand1Ref);
		setFieldSpinner((Spinner)row.findViewById(ViewIds.spinnerOperand1Field), operand1Ref, true);
		setOperatorSpinner((Spinner)row.findViewById(ViewIds.spinnerOperator), condition);
		setCurveSpinner((Spinner)row.findViewById(ViewIds.spinnerOperand2Curve), operand2Ref);
		setFieldSpinner((Spinner)row.findViewById(ViewIds.spinnerOperand2Field), operand2Ref, false);

		final RadioButton curveButton = (RadioButton)row.findViewById(ViewIds.rbOperand2Curve);
		final RadioButton constantButton = (RadioButton)row.findViewById(ViewIds.rbOperand2Value);
		// A stored curve operand checks the curve button. A new row, or a condition with a numeric
		// operand, checks the constant button.
		curveButton.setChecked(operand2Ref != null);
		constantButton.setChecked(condition == null || !Double.isNaN(condition.getOperand2()));

		// Operand 2
		if(condition != null && !Double.isNaN(condition.getOperand2()))
		{
			((TextView)row.findViewById(ViewIds.etOperand2Value)).setText(Double.toString(condition.getOperand2()));
		}

		// The two buttons are kept mutually exclusive by hand: checking one unchecks the other.
		// The listeners are attached after the initial state is set, so setting that state does
		// not trigger them.
		curveButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					constantButton.setChecked(false);
				}

				updateConditionVisibility(row);
			}
		});

		constantButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					curveButton.setChecked(false);
				}

				updateConditionVisibility(row);
			}
		});

		// Handle the DELETE condition:
		final ImageButton deleteButton = (ImageButton)row.findViewById(ViewIds.btnDeleteCondition);
		// Deleting a row drops it from the layout, and buildConditions and validateInput will no
		// longer see it.
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LinearLayout conditionsLayout2 = (LinearLayout)findViewById(ViewIds.layoutConditions);
				conditionsLayout2.removeView(row);
			}
		});
		((TextView)row.findViewById(ViewIds.etBreakout)).setText(condition != null ? Double.toString(condition.getBreakout())
				: "0");

		// Called explicitly because the listeners did not fire for the initial check state.
		updateConditionVisibility(row);

		conditionsLayout.addView(row);
		return row;
	}
}
