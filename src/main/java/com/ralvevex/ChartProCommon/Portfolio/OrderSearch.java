package com.ralvevex.ChartProCommon.Portfolio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.ralvevex.ChartProCommon.ArrayResources;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;
import com.ralvevex.ChartProCommon.Service.HistoryRequest;

import java.util.Calendar;

/**
 * Order history search screen
 */
public class OrderSearch 
extends BaseAdActivity 
{
	/**
	 * Enable/disable date range
	 * @param	enable enable if true, disable otherwise
	 */
	private void setDateRangeEnabled(boolean enable)
	{
		// Enable or disable date pickers
		findViewById(ViewIds.dateFrom).setEnabled(enable);
		findViewById(ViewIds.dateTo).setEnabled(enable);
	}
	
	/**
	 * Reads the date picker value and converts it to 
	 * Calendar object
	 * @param	viewId Date picker view id
	 * @return	Date
	 */
	private Calendar readDatePicker(int viewId)
	{
		// Get date picker
		DatePicker datePicker = (DatePicker)findViewById(viewId);
		
		// Create calendar
		Calendar d = Calendar.getInstance();
		// Only the date is set; the time of day is cleared to the start of the day.
		d.clear();
		// DatePicker months are 0-based like Calendar, so no offset is needed.
		d.set(datePicker.getYear(), datePicker.getMonth(),
				datePicker.getDayOfMonth());
		
		// Done
		return d;
	}
	
	/**
	 * Creates the period spinner based on the values
	 * defined in the array resource and handle it's 
	 * selection
	 */
	private void setupPeriodSpinner()
	{
		// Create a simple adapter from string array
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, 
				android.R.layout.simple_spinner_item, 
				getResources().getStringArray(
						ArrayResources.orderPeriods));
		
		// Update adapter
		adapter.setDropDownViewResource(
				LayoutRes.spinnerDropdownItem);
		
		// Find the spinner
		Spinner spinner = (Spinner)findViewById(ViewIds.periodSpinner);
		// Positions in orderPeriods must line up with the cases in searchOrders, with the custom
		// range at 4.
		spinner.setAdapter(adapter);
		
		// Select the first period
		spinner.setSelection(0);
		
		// Handle selection
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			/**
			 * Handle spinner item selection
			 */
			@Override
			public void onItemSelected(AdapterView parent,
					View view, int pos, long id) 
			{
				// The date pickers are editable only while the custom range entry is selected.
				setDateRangeEnabled(pos == 4);
			}

			/**
			 * Nothing selected can't happen
			 */
			@Override
			public void onNothingSelected(AdapterView parent) 
			{}
		});
	}
	
	/**
	 * Creates action listener for the search button
	 */
	private void setupSearchButton()
	{
		// Get search button
		Button searchBtn = (Button)findViewById(ViewIds.searchButton);
		searchBtn.setOnClickListener(new View.OnClickListener()
		{
			/**
			 * Handle click for search
			 */
			@Override
			public void onClick(View view) 
			{
				// Search order history
				searchOrders();
			}
		});
	}
	
	/**
	 * Searches history based on the given parameters and
	 * starts the appropriate activity
	 */
	private void searchOrders()
	{
		// Init dates
		Calendar from = Calendar.getInstance();
		Calendar to = Calendar.getInstance();
		
		// Get spinner selection
		int spinnerSel = ((Spinner)findViewById(ViewIds.periodSpinner))
				.getSelectedItemPosition();
		// Every preset moves from back and leaves to at now. Any position outside 0-4 leaves both
		// at now, which gives an empty range.
		switch(spinnerSel)
		{
		// 1 Day
		case 0:
		{
			from.add(Calendar.DAY_OF_MONTH, -1);
			break;
		}
			
		// 1 Week
		case 1:
		{
			// Adding -1 to WEEK_OF_MONTH moves back seven days.
			from.add(Calendar.WEEK_OF_MONTH, -1);
			break;
		}
				
		// 1 Month
		case 2:
		{
			// Calendar.add clamps the day to the target month, so 31 March minus one month gives
			// the last day of February.
			from.add(Calendar.MONTH, -1);
			break;
		}
			
		// 3 Months
		case 3:
		{
			from.add(Calendar.MONTH, -3);
			break;
		}
		
		// Custom dates
		case 4:
		{
			// Update date range
			from = readDatePicker(ViewIds.dateFrom);
			// The range runs from the start of the first day to the end of the last day, so
			// picking the same date for both covers that whole day.
			to = readDatePicker(ViewIds.dateTo);
			to.add(Calendar.DAY_OF_MONTH, 1);
			to.add(Calendar.MILLISECOND, -1);
			
			break;
		}
		}
		
		// Get data provider and user account
		String provider = getIntent()
				.getStringExtra("dataProvider");
		String userAccount = getIntent()
				.getStringExtra("userAccount");
		
		// Set search parameter
		HistoryRequest historyRequest = new HistoryRequest(
		provider, userAccount, from.getTime(), to.getTime());
		
		// Finally, create order list activity
		Intent orderById = new Intent(
				this, OrderList.class);
		
		// Set parameters
		orderById.putExtra("dataProvider", provider);
		orderById.putExtra("userAccount", userAccount);
		// The HistoryRequest travels as a Serializable extra and OrderList casts it back. This
		// screen then finishes, so going back from the list skips it.
		orderById.putExtra("orderRequest", historyRequest);
		
		// Start activity
		startActivity(orderById);
		
		// Close current
		finish();
	}
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Log event
		setAppName("OrderSearch");
		
		// Pass to parent
		super.onCreate(savedInstanceState);
		
		// Set layout
		setContentView(LayoutRes.orderSearch);
		
		// Set title
		ToolbarPanel adsManager = getAdsManager();
		adsManager.setTitleRes(StringIds.orderSearch);
		
		// Show back icon
		adsManager.setBackVisible(true);
		
		// Setup period spinner
		setupPeriodSpinner();
		
		// Setup search button
		setupSearchButton();
		
		// Get date pickers and hide calendars
		DatePicker fromDate = (DatePicker)findViewById(ViewIds.dateFrom);
		DatePicker toDate = (DatePicker)findViewById(ViewIds.dateTo);
		fromDate.setCalendarViewShown(false);
		toDate.setCalendarViewShown(false);
	}
}
