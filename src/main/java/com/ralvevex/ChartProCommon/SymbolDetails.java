package com.ralvevex.ChartProCommon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralvevex.ChartProCommon.Misc.ActivityResultData;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Misc.EnumAdapter;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.SymbolFundamentals;
import com.ralvevex.ChartProCommon.Service.SymbolInfoResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class SymbolDetails extends BaseAdActivity implements SymbolInfoResponseHandler{

	private SymbolDetailsPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	
	/**
	 * Fixed at 1 and not read by any code in this class.
	 */
	private final int startMode = 1;

	// number of retries already done while waiting for the description view
	int retryCount = 0;
	private final int maxRetries = 5;
 
	/**
	* The page adapter
	*/
	class SymbolDetailsPagerAdapter extends FragmentPagerAdapter {
		
	   /**
	    * The fragment manager is handed straight to the base class; pages are created on demand
	    * through getItem.
	    */
	   public SymbolDetailsPagerAdapter(FragmentManager fm) {
	       super(fm);
	   }
	   
	   // fragment for the page
	   @Override
	   public Fragment getItem(int position) {
		   // A new SectionFragment is built on every call; the position becomes its
		   // "section_number" argument.
		   Fragment f = SectionFragment.newInstance(position);
		   return f;
	   }
	
	   // number of tabs
	   @Override
	   public int getCount() {
	       // Must stay in step with the cases in getPageTitle and SectionFragment, and with the tabs added in
	       // onCreate.
	       return 2;
	   }
	
	   // page title
	   @Override
	   public CharSequence getPageTitle(int position) {
		   // Positions other than 0 and 1 get a null title.
		   String title = null;
	       switch (position) {
	       case 0:
	        title = getResources().getString(R.string.symbol_details_properties_page_title);
	            break;
	       case 1:
		        title = getResources().getString(R.string.symbol_details_data_page_title);
	   	        break;
	       }
		   return title;
	   }
	}

	//section fragment for the page
	public static class SectionFragment extends Fragment
		{
	        /**
	         * The section number travels in the arguments bundle, so the fragment can be recreated
	         * with it.
	         */
	        public static SectionFragment newInstance(int sectionNumber) {
                SectionFragment fragment = new SectionFragment();
                Bundle args = new Bundle();
                args.putInt("section_number", sectionNumber);
                fragment.setArguments(args);
                return fragment;
            }

            /**
             * An empty public constructor is kept so the framework can recreate the fragment;
             * state comes from getArguments.
             */
            public SectionFragment() {
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
                    
            	// -1 when no arguments were set; that case inflates nothing and returns a null
            	// view.
            	final int sectionNumber = (getArguments() != null) ? getArguments().getInt("section_number") : -1;
                int layoutId = 0;
                switch (sectionNumber) {
                case 0:
                	layoutId = R.layout.symbol_details_properties; // global properties fragment
                	break;
                case 1:
                	layoutId = R.layout.symbol_details_data; // data fragment
                	break;
                }
                                
                if (sectionNumber >= 0)
                return inflater.inflate(layoutId, container, false);
                return null;
            }
	}

	@Override
	public void onSaveInstanceState(Bundle bundle){
	    super.onSaveInstanceState(bundle);
	    // Pairs with onRestoreInstanceState and the bundle fallback in onCreate, which read the
	    // same "symbol" key.
	    bundle.putString("symbol", symbol); // save symbol for restoring later
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle){
		super.onRestoreInstanceState(bundle);
		symbol = bundle.getString("symbol",null); // restore symbol value
	}
	
	private boolean detailsLoaded;
	private boolean tableBuilt;
	private String symbol;
	private String dataProviderCode; 
	
	// populate spinner
	private void populateSpinner(Spinner spinner, String selectedValue, final SymbolFilter filter){
		// Names come from the shared provider list; other methods rely on this same order when
		// matching spinner positions and table rows.
		List<String> providers = ChartManager.getInstance().getNames();
		// -1 means no match, so the spinner keeps its default first item. selectedValue must be
		// non-null because compareTo is called on it.
		int selection = -1;
		if (filter == null){ // take all providers if no filter is specified
			for (int i = 0; i < providers.size(); i++){
				if (selectedValue.compareTo(providers.get(i)) == 0){ // curr = provider
					selection = i; // set new selection
					break; // selection found 
				}
			}
		}
		else{ // use filter
			List<String> filtered = new ArrayList<String>(); // filtered list of providers
			// index counts accepted providers seen so far, so selection is a position in the
			// filtered list rather than the full one.
			int index = 0;
			for (int i = 0; i < providers.size(); i++){				
				if (selectedValue.compareTo(providers.get(i)) == 0){ // curr = provider
					selection = index; // set new selection
				}
				if (filter.matches(providers.get(i)) || selectedValue.compareTo(providers.get(i)) == 0) // take providers accepted by the filter and the current one
				{					
					filtered.add(providers.get(i)); // add to the filtered items
					index++;
				}
			}	
			providers = filtered;
		}
		ArrayAdapter<String> dataAdapter = new EnumAdapter<>(this, android.R.layout.simple_spinner_item,
				providers.toArray(new String[providers.size()]), new EnumAdapter.LabelFormatter<String>() {

			@Override
			public String getDropDownLabel(String value) {
				// Both the drop-down and the closed spinner show the provider code, not its name;
				// the adapter items themselves stay names.
				return codeOf(value);
			}

			@Override
			public String getItemLabel(String value) {
				return labelOf(value);
			}

			public String codeOf(String value) {
				return ChartManager.getInstance().getCode(value);
			}

			public String labelOf(String value) {
				return codeOf(value);
			}
		});
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		// Position 0 is already the default selection, so only later positions need setting.
		if (selection > 0)
			spinner.setSelection(selection);
	}
	
	interface SymbolFilter{
		boolean matches (String provider);
	}
	
	private String selectedSpinnerValue(Spinner spinner){
		// Assumes the adapter was set by populateSpinner; any other adapter type fails this cast.
		@SuppressWarnings("unchecked")
		EnumAdapter<String> adapter = (EnumAdapter<String>)spinner.getAdapter();
		return adapter.getItem(spinner.getSelectedItemPosition());
	}
	
	// retrieve index of the provider
	private int indexOfProvider(String provider){
		// If no name matches, the loop runs out and the result equals providers.size().
		List<String> providers = ChartManager.getInstance().getNames();
		int selection = 0;
		for (int i = 0; i < providers.size(); i++, selection++){
			if (providers.get(i).compareTo(provider) == 0)
				break; // selection found
		}
		return selection;
	}
	
	private void loadDetailsOnce() {

		// detailsLoaded records that loading was attempted, even when init has not started;
		// checkInitialization then does the refresh once it runs.
		if (detailsLoaded)
			return;
		
		if (isInitStarted()){ // view is ready
			refreshSymbolInfo();
		}
		
		detailsLoaded = true;
	}
	
	private void buildDataTab(){
		
		// Rows are added only once; a second call would duplicate every provider row.
		if (tableBuilt)
			return;
		
		// The cached info must exist for this symbol; its getters are used below without null
		// checks.
		final com.ralvevex.ChartProCommon.Service.SymbolDetails info = SymbolDataCache.getInstance().get(symbol);

		TableLayout dp = findViewById(R.id.dataProvidersTable);
		List<String> providers = ChartManager.getInstance().getNames();
		
		LayoutInflater inflater = LayoutInflater.from(SymbolDetails.this);
		
		for (int i = 0; i < providers.size(); i++){
			final int rowIndex = i;
			final String code = providers.get(i); // Here we need to assign temp value as row index can be changed later
			TableRow row = (TableRow)inflater.inflate(R.layout.symbol_details_provider_row, dp, false);
			
			TextView title = row.findViewById(R.id.sdTitle);
			title.setText(ChartManager.getInstance().getCode(code) + " " + getString(R.string.sdOverrideSymbol));

			TextView value = row.findViewById(R.id.symbolLabel);			
			value.setText(info.getProviderCode(code));

			ImageButton btn = row.findViewById(R.id.changeProviderSymbol);
			btn.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					Intent searchActivity = new Intent(SymbolDetails.this, AddSymbol.class); 
					searchActivity.putExtra(AddSymbol.EXTRA_PROVIDER, code); // set provider for search
					// Request code is row + 1; onActivityResult subtracts 1 to find the row again.
					// Row 0 uses code 1.
					startActivityForResult(searchActivity, rowIndex + 1); // row index + 1 for context
				}
			});	
	
			// Child index i equals the provider's index in getNames; saveEdits and
			// onActivityResult read rows back by that same index.
			dp.addView(row, i);
		}
	
		TextView decimals = findViewById(R.id.decimalsEdit);
		decimals.setText(Integer.toString(info.getFraction()));
		TextView displayName = findViewById(R.id.displayNameEdit);
		displayName.setText(info.getDisplayName());
		Spinner quoteData = findViewById(R.id.quoteProviderList);
		populateSpinner(quoteData, info.getQuoteDataProvider(), null);
		Spinner historyData = findViewById(R.id.historyProviderList);
		populateSpinner(historyData, info.getHistoryDataProvider(),null);
		final Spinner fundamentalData = findViewById(R.id.fundamentalProviderList);
		populateSpinner(fundamentalData, info.getFundamentalDataProvider(), null);
		Spinner intradayData = findViewById(R.id.intradayProviderList);
		// Only the intraday spinner is filtered, so its positions can differ from the provider
		// list order.
		populateSpinner(intradayData, info.getIntradayDataProvider(), new SymbolFilter() {
			
			@Override
			public boolean matches(String provider) {
				return ChartManager.getInstance().containsItem(provider, info);
			}
		});

		ImageButton helpBtn = findViewById(R.id.helpButton);
		helpBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				openHelp();
			}
		});
		
		// Set after populateSpinner, so the adapter is in place before selections are reported.
		fundamentalData.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// handle selection change here
				String provider = parent.getItemAtPosition(position).toString();
				final com.ralvevex.ChartProCommon.Service.SymbolDetails info = SymbolDataCache.getInstance().get(symbol); // get currently edited version
				// The edit is applied to a copy, leaving the cached instance unchanged until
				// saveEdits.
				final com.ralvevex.ChartProCommon.Service.SymbolDetails newInfo = new com.ralvevex.ChartProCommon.Service.SymbolDetails(info.getCode(), info); // create a clone
				newInfo.setFundamentalDataProvider(provider); // set fundamentals provider to the selected
				// change the selected provider
				SymbolDetails.this.applySymbol(newInfo);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		tableBuilt = true;
	}
	
	// request info for the stored symbol
	private void refreshSymbolInfo(){
		com.ralvevex.ChartProCommon.Service.SymbolDetails refInfo = SymbolDataCache.getInstance().get(symbol);
		applySymbol(refInfo);
	}

	private void applySymbol(com.ralvevex.ChartProCommon.Service.SymbolDetails info){
		// The request answers through this activity's onSymbolInfo or onError, both of which
		// hide the icon shown next.
		ServiceRequestQueue.getInstance().symbolInfo(info, SymbolDetails.this);

		showPurchaseIcon(); // while loading
	}
	
	private boolean saveEdits(){ // returns true if any properties were changed

		boolean dataChanged = false;
		// Nothing is compared or saved until the data tab has been built, since the edit views do
		// not exist before then.
		if (tableBuilt){

			// Edits are written into the cached instance itself; the save call below persists the
			// whole cache.
			final com.ralvevex.ChartProCommon.Service.SymbolDetails info = SymbolDataCache.getInstance().get(symbol);

			// update decimals
			int decimals = 0;
			TextView decimalsLabel = findViewById(R.id.decimalsEdit);
			try{
				// Empty or non-numeric input throws here and leaves the stored fraction as it was.
				decimals = Integer.parseInt(decimalsLabel.getText().toString());
				if (decimals != info.getFraction()){
					info.setFraction(decimals);				
					dataChanged = true;
				}
			}
			catch (Exception ex){ // if error is put in field
				ex.printStackTrace();
			}

			// update providers' codes
			ViewGroup dps = findViewById(R.id.dataProvidersTable);
			List<String> providers = ChartManager.getInstance().getNames();
			for (int j = 0; j< providers.size(); j++){
				final String provider = providers.get(j);
				final TableRow row = (TableRow)dps.getChildAt(j);
				final TextView symbolLabel = row.findViewById(R.id.symbolLabel);
				// A missing code is always replaced with the label text, even if that text is
				// empty.
				if (info.getProviderCode(provider) == null || symbolLabel.getText().toString().compareTo(info.getProviderCode(provider)) != 0){
					info.putProviderCode(provider, symbolLabel.getText().toString());
					dataChanged = true;
				}
			}

			// update display name
			TextView displayNameLabel = findViewById(R.id.displayNameEdit);
			if ((info.getDisplayName() == null || 
					displayNameLabel.getText().toString().compareTo(info.getDisplayName()) != 0)){
				info.setDisplayName(displayNameLabel.getText().toString());
				dataChanged = true;
			}

			// update data source
			Spinner quoteDataSpinner = findViewById(R.id.quoteProviderList);
			String quoteDataProvider = selectedSpinnerValue(quoteDataSpinner);
			if (quoteDataProvider.compareTo(info.getQuoteDataProvider()) != 0){
				info.setQuoteDataProvider(quoteDataProvider);
				dataChanged = true;
			}
			
			// update fundamental data source
			Spinner fundamentalDataSpinner = findViewById(R.id.fundamentalProviderList);
			String fundamentalDataProvider = selectedSpinnerValue(fundamentalDataSpinner);
			if (fundamentalDataProvider.compareTo(info.getFundamentalDataProvider()) != 0){
				info.setFundamentalDataProvider(fundamentalDataProvider);
				dataChanged = true;
			}
			
			// update history data source
			Spinner historyDataSpinner = findViewById(R.id.historyProviderList);
			String historyDataProvider = selectedSpinnerValue(historyDataSpinner);
			if (historyDataProvider.compareTo(info.getHistoryDataProvider()) != 0){
				info.setHistoryDataProvider(historyDataProvider);
				dataChanged = true;
			}
			
			//	update intraday data source
			Spinner intradayDataSpinner = findViewById(R.id.intradayProviderList);
			String intradayDataProvider = selectedSpinnerValue(intradayDataSpinner);
			if (intradayDataProvider.compareTo(info.getIntradayDataProvider()) != 0){
				info.setIntradayDataProvider(intradayDataProvider);
				dataChanged = true;
			}						
		}
		
		// The cache is written only when at least one field differed.
		if (dataChanged) SymbolDataCache.getInstance().saveToWorkspace(); // saves only if has changed
		
		return dataChanged;
	}

	final boolean showDescription(){
		final com.ralvevex.ChartProCommon.Service.SymbolDetails info = SymbolDataCache.getInstance().get(symbol);
		final String description = info.getDescription();
		if (description != null){ // set the new description
			TextView descLabel = findViewById(R.id.symbolDescription);
			// The description view sits inside a tab page that may not be inflated yet; false
			// tells the refresh task to retry.
			if (descLabel == null) return false; // set flag for retry
			descLabel.setText(description);
		}	
		return true;
	}
	
	private void openHelp(){
		Intent i = new Intent(this, SymbolDetailsHelp.class);
		startActivity(i);
	}
	
	// symbol info received; also called again by SymbolDetailsRetryTask
	@Override
	public void onSymbolInfo(int requestId, SymbolFundamentals info){
		// UI updates must run on the main thread; the request id is passed through as the task's
		// attempt value.
		runOnUiThread(new SymbolDetailsRefreshTask(this, info, requestId));
	}

	@Override
	protected void checkInitialization(){
		super.checkInitialization();
		// refresh if needed
		if (detailsLoaded)
			refreshSymbolInfo();
	}

	// error of the symbol info request
	@Override
	public void onError(int err, final int scope, String message){
		this.runOnUiThread(new Runnable(){
			 @Override
			 public void run(){
				hidePurchaseIcon(); 
				// Scope 3 errors only hide the loading icon.
				if (scope != 3) // no dialog for scope 3
					AppHelper.showMessageDialog(SymbolDetails.this, R.string.sdSymbolInfoError); 
			 }
		});
	}

	/** receives result from the search activity */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    switch (resultCode) { 
	    case RESULT_OK: 
			// Before init the result is stored with setPendingResult and this method returns
			// without touching any views.
			if (!isInitStarted()){
				setPendingResult(new ActivityResultData(requestCode, resultCode, data));
				return;
			}
			final Parcelable[] results = data.getParcelableArrayExtra("ActivityResult"); 
			final SearchInfo[] searchResults = SearchInfo.convert(results);
			// Undoes the +1 added when the search was started; the row index is also the provider
			// index.
			final int row = requestCode - 1; // get context we sent it in (row index) and take it away
			final List<String> providers = ChartManager.getInstance().getNames();
			final String provider = providers.get(row);

			final TableLayout table = findViewById(R.id.dataProvidersTable);
			TableRow rowView = (TableRow)table.getChildAt(row);
			// Find the text editor view inside the layout
			TextView symbolProviderCode = rowView.findViewById(R.id.symbolLabel);
			// Only the first search result is used; the array must hold at least one entry.
			symbolProviderCode.setText(ChartManager.getInstance().resolveSearchCode(provider, searchResults[0])); // take first as usual			          	            
			// in set-data-provider mode select the provider and close
			if (!ChartUtils.isEmpty(dataProviderCode)){
				final Spinner quoteListSpinner = findViewById(R.id.quoteProviderList);
				final Spinner fundamentalsSpinner = findViewById(R.id.fundamentalProviderList);
				// Row works as a spinner position here because both spinners are built unfiltered
				// from the same name list.
				quoteListSpinner.setSelection(row);
				fundamentalsSpinner.setSelection(row); // row corresponds to provider
				// Goes through onBackPressed so saveEdits stores the new code and selections
				// before closing.
				onBackPressed(); // kill the activity
			}
			break;
	    }
	}
		
	@Override
	public void onBackPressed(){

		// Saving happens on every back press; there is no separate save step.
		final boolean saved = saveEdits();
		
		if (saved){
			Intent data = new Intent(); // return to last activity
			if (!ChartUtils.isEmpty(dataProviderCode)){
				data.putExtra("setDataProviderCodeMode", dataProviderCode);
			}
			// RESULT_OK is set only when something was saved; otherwise the default back handling
			// runs.
			setResult(RESULT_OK, data);
			finish();
		}
		else{
			try{
				super.onBackPressed();
			}
			catch (Throwable ex){
				// Any failure in the default back handling still ends the activity.
				ex.printStackTrace();
				 // just finish activity
				finish();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		
		super.onCreate(bundle);
	    
	    setContentView(R.layout.symbol_details);
	    ToolbarPanel actionBar = getAdsManager();
	    actionBar.setBackVisible(true);
		
		// Get symbol either from the intent or from the saved bundle
	    if (getIntent().hasExtra("symbol")){
	    	// The intent's symbol takes priority over the one in the saved bundle.
	    	symbol = getIntent().getStringExtra("symbol"); 
	    }
		else // restore from saved bundle
			if (bundle != null && bundle.containsKey("symbol"))
				symbol = bundle.getString("symbol");
	    	
	    // set title
		// load properties for symbol from store
		final com.ralvevex.ChartProCommon.Service.SymbolDetails info = SymbolDataCache.getInstance().get(symbol);
		
		// Assumes the cache holds an entry for the symbol; a null entry fails here.
		actionBar.setTitle(getString(R.string.sdTitle) + " - " + info.getDefaultProviderCode());

		// Setup tabs
		pagerAdapter = new SymbolDetailsPagerAdapter(getSupportFragmentManager());
		
		final TabLayout tabLayout = findViewById(R.id.tab_layout);
		viewPager = findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);

		viewPager.setOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		
		for (int i = 0; i < pagerAdapter.getCount(); i++)
	        tabLayout.addTab(tabLayout.newTab().setText(pagerAdapter.getPageTitle(i)));
	    
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Posting defers loading until setCurrentItem has returned, giving the selected
                // page a chance to inflate its views before findViewById.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (tab.getPosition() == 0){
                            loadDetailsOnce();
                        }
                        if (tab.getPosition() == 1){
                            buildDataTab();
                        }
                    }
                });
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
		
		// init ads
		initializeAds(R.id.details_ads_container);
		
		// Covers the first tab, which is shown without a tab-selected event.
		loadDetailsOnce();

		// open data tab if needed
		if (getIntent().hasExtra("dataScreen")){
			// Selecting the tab is posted so it runs after onCreate has finished.
			new Handler().post(new Runnable(){
				@Override
				public void run(){
					tabLayout.getTabAt(1).select();
				}
			});
		}

		// set-data-provider mode: open the symbol search for that provider
		dataProviderCode = getIntent().getStringExtra("setDataProviderCodeMode");
		if (dataProviderCode != null){
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					// Starts the search from the code already configured for this symbol, if one
					// is found.
					String code = ChartManager.getInstance().resolveCode(dataProviderCode, symbol); // get code configured for this symbol already (if found)

					Intent searchSymbols = new Intent(SymbolDetails.this, AddSymbol.class);
					searchSymbols.putExtra(AddSymbol.EXTRA_PROVIDER, dataProviderCode); // provider to use
					searchSymbols.putExtra(AddSymbol.EXTRA_CODE, code); // code to use
					// Uses the same row + 1 request code scheme as the row buttons, with the row
					// taken from the provider's index.
					startActivityForResult(searchSymbols, indexOfProvider(dataProviderCode)+1);
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Save is consumed with no action; edits are stored on back press instead.
		if (item.getItemId() == R.id.menu_save) // consume save action
			return true;
		// Handle presses on the action bar items
		return super.onOptionsItemSelected(item);
	}
	
	
}
