/*
 * Main screen of the app, showing four tabs: quick-watch symbol lists, portfolio positions (local
 * or from a broker account), alerts, and a coin list. A tab change or a pick in the shared list
 * spinner reaches refreshCurrentTab, which drops all subscriptions, refills the tab's adapter from
 * UserDataStore and subscribes the symbols through SubscriptionHub via addSymbolsToLoaded. Quotes,
 * positions, orders, balances and search results come back through the handler callbacks, which
 * post their work to the UI thread and update the adapters and totals. The shared maps and lists
 * (loadedSymbols, pendingSymbols, pendingRequests, pendingOrderRequests) are only touched inside
 * synchronized blocks on themselves. User edits are written back through saveHeaderSettings, which
 * stores the current tab's list, the symbol cache and the per-tab sort orders into the workspace
 * JSON.
 */
package com.ralvevex.ChartProCommon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.market.AccountState;

import com.ralvevex.ChartProCommon.Chart.Alerts.AlertBundle;
import com.ralvevex.ChartProCommon.Chart.Alerts.AlertEditor;
import com.ralvevex.ChartProCommon.Chart.Alerts.AlertListAdapter;
import com.ralvevex.ChartProCommon.Chart.Alerts.AlertListener;
import com.ralvevex.ChartProCommon.Chart.Alerts.AlertManager;
import com.ralvevex.ChartProCommon.Chart.Alerts.IAlert;
import com.ralvevex.ChartProCommon.Chart.FinancialChart;
import com.ralvevex.ChartProCommon.Chart.SymbolAction;
import com.ralvevex.ChartProCommon.Misc.ActivityResultData;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Misc.CustomListView;
import com.ralvevex.ChartProCommon.Misc.ProviderHolder;
import com.ralvevex.ChartProCommon.Misc.SwipeTouchListener;
import com.ralvevex.ChartProCommon.Misc.TabSelector;
import com.ralvevex.ChartProCommon.Portfolio.AddDividend;
import com.ralvevex.ChartProCommon.Portfolio.AddTransaction;
import com.ralvevex.ChartProCommon.Portfolio.Order;
import com.ralvevex.ChartProCommon.Portfolio.OrderList;
import com.ralvevex.ChartProCommon.Portfolio.OrderSearch;
import com.ralvevex.ChartProCommon.Portfolio.OrderStatus;
import com.ralvevex.ChartProCommon.Portfolio.PortfolioRow;
import com.ralvevex.ChartProCommon.Portfolio.PortfolioTransaction;
import com.ralvevex.ChartProCommon.Portfolio.Position;
import com.ralvevex.ChartProCommon.Portfolio.PositionList;
import com.ralvevex.ChartProCommon.Portfolio.SetSplit;
import com.ralvevex.ChartProCommon.Portfolio.TransactionErrorNotifier;
import com.ralvevex.ChartProCommon.Portfolio.TransactionList;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.CloseOrderRequest;
import com.ralvevex.ChartProCommon.Service.DataCategory;
import com.ralvevex.ChartProCommon.Service.InstrumentType;
import com.ralvevex.ChartProCommon.Service.OrderPreview;
import com.ralvevex.ChartProCommon.Service.OrderResponseHandler;
import com.ralvevex.ChartProCommon.Service.QuoteResponseHandler;
import com.ralvevex.ChartProCommon.Service.QuoteKey;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.SearchResponseHandler;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.StringPair;
import com.ralvevex.ChartProCommon.Service.SubscriptionHub;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import core.ChartCore;

/**
 * Most network callbacks post their work to the UI thread with runOnUiThread before touching views
 * or adapters. onOrders(int, Order[]) and the request-id check in onAccountBalance run on whatever
 * thread delivers them.
 */
public class SymbolView extends BaseAdActivity implements QuoteResponseHandler, SearchResponseHandler, AlertListener, OrderResponseHandler, ChartManager.ChangeListener {
	private CustomListView quickWatchList;
	private SymbolListAdapter quickWatchAdapter;
    private TabHost tabHost;
    /**
     * Position, in the current tab's list, of the symbol last opened in the chart. navigateSymbol
     * steps it forward or back, and it is saved and restored with the instance state.
     */
    private int selectedSymbolIndex;	
	private AlertListAdapter alertAdapter;	
	private PositionList portfolioAdapter;
	private CustomListView portfolioList;
	private SymbolListAdapter coinAdapter;
	private CustomListView coinList;
    /**
     * Last summary accepted by updatePortfolioSummary. onPortfolioRows compares its amount with
     * each new row to decide whether the positions must be reloaded.
     */
    private PortfolioRow lastPortfolioSummary;
	/**
	 * Index of the list chosen in the shared listSpinner, used for both quick-watch and portfolio
	 * tabs. It is -1 while the spinner is hidden (alerts and coins), and refreshCurrentTab and
	 * saveHeaderSettings then skip the quick-watch and portfolio branches.
	 */
	private int spinnerSelection;
	/**
	 * Spinner adapters stay null unless the settings report active, in which case the update
	 * methods hide the spinner and use list 0. The last entry of each adapter is the "manage
	 * items" entry, not a list.
	 */
	private ArrayAdapter portfolioSpinnerAdapter;
	private ArrayAdapter quickWatchSpinnerAdapter;
	/**
	 * Maps tab index to sort order: 0 keeps the manual order, 1 sorts ascending (sortItems(true))
	 * and 2 descending. It is built lazily by loadHeaderSortIndex; setting it to null forces a
	 * reread from the workspace.
	 */
	private HashMap headerSortIndex;
	/**
	 * Id of the latest accountBalance request. onAccountBalance drops any response whose id
	 * differs, so only the newest summary request is shown.
	 */
	private int quoteRequestId;
	private TabSelector tabIndicator;
	/**
	 * Mirrors tabHost's current tab so it can be saved in onSaveInstanceState. setupTabs opens
	 * this tab, and onRestoreInstanceState moves tabHost to the restored value.
	 */
	private int currentTab = 0;
	/**
	 * Created and started in onCreate, stopped in onPause and started again in onResume. Every
	 * quote, chart and order subscription goes through it.
	 */
	private SubscriptionHub dataService;
	private final String YOUTUBE_URL= "https://videos.example/channel/tutorials";
	private final String selectedSymbolIndexKey = "selectedSymbolIndex";
	private final String selectedAccountIndexKey = "selectedAccountIndex";
	/**
	 * Cap on loadedSymbols. addSymbolsToLoaded stops adding once the list reaches this size and
	 * shows a toast with the number.
	 */
	private final int MAX_SYMBOLS =50;
	/**
	 * These request codes must stay distinct from each other and from the literal codes 1001,
	 * 1010, 1024 and 1025 that onActivityResult also handles.
	 */
	private final int REQUEST_SEARCH = 1;
	private final int REQUEST_ADD_SYMBOL =3;
	private final int REQUEST_ADD_TRANSACTION =4;
	private final int REQUEST_TRANSACTION_LIST =5;
	private final int REQUEST_ADD_DIVIDEND =6;	
	private final int REQUEST_SET_SPLIT =7;
	private final int REQUEST_SYMBOL_DETAILS =8;
	private final int REQUEST_MANAGE_DROPDOWN =9;
	private final int REQUEST_ALERT_EDITOR =10;
	private final int REQUEST_MANAGE_LISTS =11;
	/**
	 * Maps a default quote provider code to the symbol code waiting for a symbol search on that
	 * provider. Hashtable.put replaces, so only one waiting symbol per provider is kept.
	 */
	private Hashtable pendingSymbols=new Hashtable();
	/**
	 * SymbolDetails subscribed for quotes in the current tab. It is cleared on each tab refresh
	 * and kept across onPause so that onResume can resubscribe the same set.
	 */
	private ArrayList loadedSymbols=new ArrayList();
	/**
	 * Maps a userAccounts or positions request id to the data provider it was sent for. Responses
	 * are applied only while that provider is still the portfolio's filter, so replies for a
	 * provider the user has left are dropped.
	 */
	private HashMap pendingRequests=new HashMap();
	/**
	 * Ids of close-order requests still waiting for a reply. onError uses membership to show a
	 * transaction error instead of the default handling, and onClose removes the id.
	 */
	private ArrayList pendingOrderRequests=new ArrayList();	
	
	
	/**
	 * Each position's symbol goes through subscribeSymbol, which resolves unsupported data
	 * providers, before the whole set is added to loadedSymbols and subscribed for quotes. An
	 * empty collection does nothing and shows no progress icon.
	 */
	private void addSymbols(Collection positions)
	{
		SymbolDetails[] symbols=toSymbolArrayFromPositions(positions);
		
		if (symbols.length>0)
		{
			showProgressIcon();
															
			for (int i=0;i<symbols.length;++i)
			{
				String code=symbols[i].getCode();
				
				subscribeSymbol(code);		
			}	
			
			addSymbolsToLoaded(symbols);
		}
	}
	
	private void refreshHeaderSortIcons()
	{
		// Clearing the map makes loadHeaderSortIndex read the sort orders again from the
		// workspace, which a screen such as settings or symbol details may have changed. The icons
		// and sorting are then reapplied for tabs 0 and 1.
		headerSortIndex=null;
		loadHeaderSortIndex();
		
		View quickWatchHeader=findViewById(ViewIds.quickWatchHeader);          								
		View portfolioTabHeader=findViewById(ViewIds.portfolioHeader);	
		
		setSortIcon(quickWatchHeader, (Integer)headerSortIndex.get(0));	
		applySortOrder(0);
		setSortIcon(portfolioTabHeader, (Integer)headerSortIndex.get(1));
		applySortOrder(1);		
	}
	
	private void clearLoadedSymbols()
	{
		// The hub drops every quote subscription before the local list is emptied, so the two stay
		// in step.
		dataService.unsubscribeAll();
							
		synchronized(loadedSymbols)
		{	
			loadedSymbols.clear();
		}			
	}
	
	private void removeSymbol(String symbol)
	{
		// The count is read from UserDataStore, which still holds the entry being removed because
		// callers persist the removal later with saveHeaderSettings. A count of 1 therefore means
		// that this entry is the last user of the symbol.
		int occurences=countSymbolOccurrences(symbol);
		SymbolDetails si=SymbolDataCache.getInstance().get(symbol);
								
		// The quote subscription and the loaded entry are always dropped. The chart cache, alerts
		// and symbol cache are cleared only when no other list or portfolio still holds the symbol.
		dataService.unsubscribeQuote(si);	
		
		synchronized(loadedSymbols)
		{
			   loadedSymbols.remove(si);
		}
										
		if (1==occurences)
		{
			FinancialChart.removeCachedSymbol(this, WorkspaceManager.getInstance().getWorkspace(), symbol);		
										
			AlertManager.clearAlerts(symbol);
			
			SymbolDataCache.getInstance().remove(symbol);
		}	
	}	
	
	private void replaceSymbol(SymbolDetails alternative)
	{
		// The alternative is cached and the hub reloads its caches before the loaded entry is
		// swapped, so quote requests made after the swap see the new provider. Only the first
		// loaded entry with the same code is replaced.
		SymbolDataCache.getInstance().put(alternative);		
		dataService.reloadCaches();
		
		synchronized(loadedSymbols)
		{	
			for (int i=0;i<loadedSymbols.size();++i)
			{
				SymbolDetails si=(SymbolDetails)loadedSymbols.get(i);
				
				if (si.getCode().compareTo(alternative.getCode())==0)
				{							
					loadedSymbols.set(i, alternative);
					
					break;
				}
			}
		}	
	}
	

	private void requestPortfolioSummary()
	{
            // The symbol filter holds the broker data provider and the account filter the chosen
            // account. Both are null for a local portfolio, and nothing is requested then.
            String dataProvider=portfolioAdapter.getSymbolFilter();
            String account=portfolioAdapter.getAccountFilter();
		
            if (dataProvider!=null&&account!=null)
            {
		        // Storing the id in the field is what lets onAccountBalance accept this reply and
		        // drop older ones.
		        quoteRequestId=ServiceRequestQueue.getInstance().accountBalance(dataProvider, account, this);   				
            }
	}	
	
	private void reloadPortfolio(boolean updateSummary)
	{
            String dataProvider=portfolioAdapter.getSymbolFilter();
            String account=portfolioAdapter.getAccountFilter();
		
            if (dataProvider!=null&&account!=null)
            {
            	showProgressIcon();							
							    
            	// The positions are copied before the adapter is cleared so their symbols can
            	// still be released one by one by removeSymbol.
            	Position[] positions=portfolioAdapter.getPositions();
			
        		portfolioAdapter.clear();				
				            
    			for (int i=0; i<positions.length; ++i)
    			{
    				Position p=positions[i];
    				
    				removeSymbol(p.getSymbol());
    			}	
    			    			
    			// This local variable shadows the quoteRequestId field on purpose. The position
    			// request id therefore never replaces the summary request id that
    			// onAccountBalance checks.
    			int quoteRequestId=ServiceRequestQueue.getInstance().positions(dataProvider, account, this);
    				
    			synchronized(pendingRequests)
    			{	
    				// onPositions reads this entry to check that the reply is for the provider
    				// still shown.
    				pendingRequests.put(quoteRequestId, dataProvider);
    			}
    			
    			requestPortfolioSummary();		
    			
    			// The order list reply arrives in onOrders(int, Order[]), which subscribes each
    			// order that is still open.
    			ServiceRequestQueue.getInstance().orders(dataProvider, account, this);			
            }
	}	

	
	private void refreshData()
	{
	 	showProgressIcon();
	 	
	 	dataService.startRefreshThread();		
	}
	
	/**
	 * Only symbols whose data provider ChartManager does not support are handled. An equivalent
	 * item known to ChartManager replaces the symbol at once; otherwise a symbol search is sent on
	 * the default provider and onSearchResults completes the swap. The pending entry is stored
	 * inside the lock before the search is sent, and onSearchResults takes the same lock, so a
	 * quick reply cannot miss it.
	 */
	private void subscribeSymbol(String code)
	{
		synchronized(pendingSymbols)
		{		
			SymbolDetails details=SymbolDataCache.getInstance().get(code);
			String dataProvider=details.getDataProvider();
			
			if (!ChartManager.getInstance().isSupported(dataProvider, details))
			{					
				SymbolDetails chartProviderDetails=ChartManager.getInstance().findItem(dataProvider, details);
				
				if (chartProviderDetails==null)
				{
					String quoteDataProvider=details.getDefaultProviderCode();
					
					pendingSymbols.put(quoteDataProvider, details.getCode());
					
					ServiceRequestQueue.getInstance().symbolSearch(quoteDataProvider, dataProvider, this);
				}
				else
				{
					replaceSymbol(chartProviderDetails);
				}
			}	
		}		
	}		
	
	private void saveSelectedAccount(int index)
	{
		// The index of the chosen broker account is stored under selectedAccountIndexKey. commit
		// writes it synchronously, and onUserAccounts reads it back to reselect the account.
		synchronized(AppHelper.prefsLock)
	    {
			// Mode 0 is the private preference mode, and the same file and key are read back in
			// onUserAccounts.
			SharedPreferences settings = getSharedPreferences("ChartProSettings", 0);
			
		    SharedPreferences.Editor editor = settings.edit();
		    
		    editor.putInt(selectedAccountIndexKey, index);	    
		    
		    editor.commit();
	    }	
	}
	
	/**
	 * Values 0, 1 and 2 hide the icon, show the ascending icon or show the descending icon. Any
	 * other value leaves the icon as it was.
	 */
	private void setSortIcon(View header, int sortOrder)
	{
		ImageView sortImage=(ImageView)header.findViewById(ViewIds.sortIcon);
					        	        
        switch (sortOrder)
        {
        	case 0:		
        		sortImage.setVisibility(View.GONE);            	
        		break;
        	case 1:
        		sortImage.setVisibility(View.VISIBLE);
        		
        		sortImage.setImageResource(ColorIds2.sortAscending);
        		break;
        	case 2:	
        		sortImage.setVisibility(View.VISIBLE);
        			        		
        		sortImage.setImageResource(ColorIds2.sortDescending);	        		
        		break;
        }			
	}	
	
	private void setSortOrder(View header, int sortType) 
	{
		// The order is changed only for the current tab and only when it differs, so the repeated
		// setSortOrder(header, 0) calls after manual moves do not save again. Choosing 0 does not
		// reorder the list, because applySortOrder skips it and the manual order is kept.
		if (((Integer)headerSortIndex.get(tabHost.getCurrentTab())).intValue()!=sortType)
		{		
	        setSortIcon(header, sortType);	
	        
	        headerSortIndex.put(tabHost.getCurrentTab(), sortType);
	        
	        applySortOrder(tabHost.getCurrentTab());
	        
	        saveHeaderSettings();        
		}
	}	
	
	
	private void updatePortfolioSpinner()
	{
		// The index of the last chosen portfolio is read from the workspace key that the spinner
		// listener in setupSpinner writes. A missing key or a read error leaves it at 0.
		JSONObject workspace=WorkspaceManager.getInstance().getWorkspace();
		
		int lastAccount=0;
				
		try
		{
			if (workspace.has("selectedPortfolio"))
			{
				lastAccount=workspace.getInt("selectedPortfolio");
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}		
		
		Spinner s = (Spinner) findViewById(ViewIds.listSpinner);		
		
		if (portfolioSpinnerAdapter!=null)
		{
			s.setAdapter(portfolioSpinnerAdapter);
			s.setVisibility(View.VISIBLE);			
			
			// The last adapter entry is "manage items", so the highest valid list index is
			// getCount()-2. For example, with three portfolios the adapter holds four entries, and
			// a saved 7 becomes min(7, 2) = 2.
			spinnerSelection=Math.min(lastAccount, portfolioSpinnerAdapter.getCount()-2);
			
			s.setSelection(spinnerSelection);
		}
		else
		{
			s.setVisibility(View.GONE);
			
			// With no adapter the spinner is hidden and list 0 is used.
			spinnerSelection=0;
		}	
		
		refreshCurrentTab();
	}	
	
	private void updateQuickWatchSpinner()
	{			
		// Works like updatePortfolioSpinner, with the quick-watch adapter and the
		// selectedQuickWatch workspace key.
		JSONObject workspace=WorkspaceManager.getInstance().getWorkspace();
		
		int lastAccount=0;
				
		try
		{
			if (workspace.has("selectedQuickWatch"))
			{
				lastAccount=workspace.getInt("selectedQuickWatch");
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}		
		
		Spinner s = (Spinner) findViewById(ViewIds.listSpinner);		
		
		if (quickWatchSpinnerAdapter!=null)
		{
			s.setAdapter(quickWatchSpinnerAdapter);
			s.setVisibility(View.VISIBLE);			
			
			spinnerSelection=Math.min(lastAccount, quickWatchSpinnerAdapter.getCount()-2);
			
			s.setSelection(spinnerSelection);
		}
		else
		{
			s.setVisibility(View.GONE);			
			spinnerSelection=0;
		}	
		
		refreshCurrentTab();
	}
	
	private void showAlerts()
	{
		// Hiding the spinner also sets spinnerSelection to -1, which the alerts tab needs because
		// it has no list to choose.
		hideSpinner();		
		
		refreshAlerts();
	}
	
	private void resetListStates()
	{
		// Any drag in progress on either list is cancelled before a swipe moves to another tab.
		quickWatchList.resetDrag();	
		portfolioList.resetDrag();
	}
	
	private void showCoins()
	{
		hideSpinner();		
		
		refreshCurrentTab();
	}	
	
	private void refreshAlerts()
	{
		ListView lv=(ListView)findViewById(ViewIds.alertList);	
		
        alertAdapter = new AlertListAdapter(this, AlertManager.getAlerts());
        
    	TextView textView = (TextView)findViewById(ViewIds.noAlertsLabel);            	
    	
        lv.setAdapter(alertAdapter);
    	
    	textView.setVisibility(alertAdapter.getCount()>0 ? View.GONE : View.VISIBLE);
	}	
	
	/**
	 * A left swipe moves to the next tab and a right swipe to the previous one. Neither wraps at
	 * the first or last tab.
	 */
	private void setupTabSwipe(CustomListView listView)
	{
		listView.addTouchListener(new SwipeTouchListener(this, false)
        {     
			@Override
        	public void onSwipeLeft()
        	{
        		resetListStates();
        		
        		int current=tabHost.getCurrentTab();
        		
        		if (current<tabHost.getTabWidget().getTabCount()-1)
        		{
            		tabHost.setCurrentTab(current+1);           			
        		}
            }
			
			@Override
            public void onSwipeRight()
            {
            	resetListStates();
            	
            	int current=tabHost.getCurrentTab();
            	
            	if (current>0)
            	{
            	 	tabHost.setCurrentTab(current-1);
            	}          	
            }
        });			
	}
	
	private void refreshCurrentTab()
	{
        // Before base initialization has started, nothing is loaded. checkInitialization calls
        // this method again once it is ready.
        if (!isInitStarted())
        {  
        	return;
        }			
		
		// The broker order subscription and all quote subscriptions are dropped first, so the tab
		// being filled starts with an empty loadedSymbols.
		unsubscribeAll();
		clearLoadedSymbols();
					
		boolean doRefresh=false;
		
        switch (tabHost.getCurrentTab())
        {    	
                case 0:       
                	{
                        quickWatchAdapter.clear();
                        
                        // A negative selection means the spinner is hidden, and the quick-watch
                        // list is then left empty.
                        if (spinnerSelection>=0)
                        {
                    		List<String> quickWatchSymbols=UserDataStore.getQuickWatchSymbols(spinnerSelection);
                    		
                    		for (String symbol : quickWatchSymbols)
                    		{                			
                    			quickWatchAdapter.add(symbol);		
                    		}                    	
                        	
                    		if (quickWatchSymbols.size()>0)
                    		{
                    			showProgressIcon();
                    		
                    			addSymbolsToList(quickWatchSymbols);
                    		
                    			doRefresh=true;
                    		}
                        }  
                        
                        applySortOrder(0);
                        quickWatchAdapter.notifyDataSetInvalidated();
                	}
                	break;
                case 1:       	
                	{
                        portfolioAdapter.clear();
                        
                        if (spinnerSelection>=0)
                        {    
                        	// A non-null provider means the chosen portfolio belongs to a broker
                        	// account. Null means a local portfolio kept in UserDataStore, which
                        	// the user may reorder by dragging.
                        	String account=UserDataStore.getPortfolioProvider(spinnerSelection);
                        	
                        	boolean showIcon=(account!=null);
                        	
                        	findViewById(ViewIds.providerIcon).setVisibility(showIcon ? View.VISIBLE : View.GONE);                 
                        	
                        	if (account==null)
                        	{
                        		portfolioList.setDragSupported(true);            	
                        		
                            	portfolioAdapter.setSymbolFilter(null);
                            	portfolioAdapter.setAccountFilter(null);
                            	
                            	// The broker account index is reset, so the next broker portfolio
                            	// starts from its first account.
                            	saveSelectedAccount(0);
                        		
                            	List<Position> positions=UserDataStore.getPortfolioSymbols(spinnerSelection);
                            	
                        		for (Position p : positions)
                        		{                			
                        			portfolioAdapter.addPosition(p);		
                        		}	
                        		
                        		addSymbols(positions);
                        		
                           		doRefresh=true;
                        	}
                        	else
                        	{
                                portfolioList.setDragSupported(false); 
                        	
                            	portfolioAdapter.setSymbolFilter(account);    
                            	portfolioAdapter.setAccountFilter(null);
                            	
                            	Button tradeButton=(Button)findViewById(ViewIds.tradeButton);
                        		TextView noPermissionLabel=(TextView)findViewById(ViewIds.noPermissionLabel);
                        	
                        		// Trading needs the provider loaded in ChartManager. The
                        		// userAccounts reply fills accountSpinner, and selecting an
                        		// account there calls reloadPortfolio.
                        		boolean canTrade=ChartManager.getInstance().isLoaded(account);
                        		
                        		if (canTrade)
                        		{
                        			showProgressIcon();
                        			
                        			int quoteRequestId=ServiceRequestQueue.getInstance().userAccounts(account, this);
                        			
                        			synchronized(pendingRequests)
                        			{	
                        				pendingRequests.put(quoteRequestId, account);
                        			}	                        			
                        		}
                        		                 	
                        		tradeButton.setEnabled(canTrade);
                        		noPermissionLabel.setVisibility(canTrade ? View.GONE : View.VISIBLE);  
                        	}
                    	
                    		// The account summary is shown only for broker portfolios and the
                    		// local totals only for local ones, so exactly one of the two is
                    		// visible.
                    		int showSummary=(account!=null) ? View.VISIBLE : View.GONE ;
                       	 	findViewById(ViewIds.portfolioSummary).setVisibility(showSummary);
                       	 
                           	findViewById(ViewIds.portfolioTotals).setVisibility(showSummary==View.VISIBLE ? View.GONE: View.VISIBLE);                       		
                        }
                        
                		applySortOrder(1);
                		portfolioAdapter.notifyDataSetInvalidated(); 
     
                        updatePortfolioTotals();
                	}
                	break;
                // The alerts tab subscribes to nothing here, because setupAlertList and showAlerts
                // fill it.
                case 2:       	
                                    
                	break;
                case 3:       	
                	{
                        coinAdapter.clear();
                        
                		List<String> coinSymbols=UserDataStore.getCoins();
                		
                		for (String symbol : coinSymbols)
                		{                			
                			coinAdapter.add(symbol);		
                		}
                		
                		if (coinSymbols.size()>0)
                		{
                			showProgressIcon();
                			
                			addSymbolsToList(coinSymbols);
                			  
                			doRefresh=true;
                		}
                  
                        applySortOrder(3);
                		coinAdapter.notifyDataSetInvalidated();
                	}		
                	break;                	
        }
              
        // The refresh thread starts only when local symbols were subscribed. Broker positions
        // start it themselves in onPositions.
        if (doRefresh)
        {
            dataService.startRefreshThread();
        }
	}	
	
	private void setupSwipeRefresh(SwipeRefreshLayout swipeRefresh)
	{
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
		{
			@Override
		    public void onRefresh()
		    {
		 		// The pull indicator is hidden at once, and progress is shown by the icon that
		 		// refreshData turns on.
		 		swipeRefresh.setRefreshing(false);	
		    	
		    	refreshData();
		 	}
		});					
	}
	
	private void onSymbolAdded(SymbolDetails details)
	{
	}
	
	/**
	 * Returns true when some quick-watch symbol has removedSource as its data provider and
	 * ChartManager still does not support that pair. The break leaves only the inner loop, but the
	 * result stays true. Any error is printed and gives false. subscribeToQuotes uses it to choose
	 * between a refresh and an app restart.
	 */
	private boolean isSymbolInUse(String removedSource)
	{
		boolean result=false;	
		
		try
		{
			List<String> accounts=UserDataStore.getQuickWatchNames();

			for(int a=0; a<accounts.size(); ++a)
			{  
				List<String> codes=UserDataStore.getQuickWatchSymbols(a);
				
				for (String code : codes)
				{	
					SymbolDetails si=SymbolDataCache.getInstance().get(code);		
					
					if (si.getDataProvider().compareTo(removedSource)==0 && !ChartManager.getInstance().isSupported(removedSource, si))
					{	
						result=true;
						
						break;
					}							
				}  
			}
		}
		catch (Throwable e)
		{	
			e.printStackTrace();
		}		
		
		return result;
	}
		
	/**
	 * Counts every entry with this code across all quick-watch lists and all portfolios,
	 * duplicates within one list included. For example, a symbol in two quick-watch lists and one
	 * portfolio gives 3. Coins are not counted.
	 */
	private int countSymbolOccurrences(String code)
	{
		int count=0;
		
		List<String> accounts=UserDataStore.getQuickWatchNames();
		List<String> portfolios=UserDataStore.getPortfolioNames();
			    	  
		for(int i=0; i<accounts.size(); ++i)
		{  
			List<String> codes=UserDataStore.getQuickWatchSymbols(i);
			
			for (int s=0; s<codes.size(); ++s)
			{		
				if (codes.get(s).compareTo(code)==0)
				{	
					++count;
				}					
			}
		}	 
		
		for(int i=0; i<portfolios.size(); ++i)
		{
			List<Position> positions=UserDataStore.getPortfolioSymbols(i);
			
			for (int s=0; s<positions.size(); ++s)
			{		
				Position p=positions.get(s);
				
				if (p.getSymbol().compareTo(code)==0)
				{	
					++count;
				}					
			}
		}	 
		
		return count;
	}	
	
	private void openAddDividend(Position p)
	{
		// The position's current volume is sent along, and the result is handled by
		// handleTradeResult like a new transaction.
		Intent i=new Intent(this, AddDividend.class); 

		i.putExtra("symbol", p.getSymbol());
		
		i.putExtra("InitalVolume", p.getVolume());	
		
		startActivityForResult(i, REQUEST_ADD_DIVIDEND);
	}
	
	/**
	 * Looks up each code in the symbol cache and keeps the input order in the returned array.
	 */
	private SymbolDetails[] toSymbolArray(List<String> symbols)
	{
		ArrayList list=new ArrayList();
	 
		for (String symbol : symbols)
		{
			SymbolDetails si=SymbolDataCache.getInstance().get(symbol);	
			
			list.add(si);
		}	
  
		SymbolDetails[] array=new SymbolDetails[list.size()];
		
		return (SymbolDetails[])list.toArray(array);
	}
	
	/**
	 * A non-null addSourceCode opens the details screen in data-provider mode. When the result
	 * carries setDataProviderCodeMode, onActivityResult calls refreshData so the quotes come from
	 * the new provider.
	 */
	private void openSymbolDetails(String symbol, String addSourceCode)
	{
		 Intent i=new Intent(this, com.ralvevex.ChartProCommon.SymbolDetails.class); 
		 
		 i.putExtra("symbol", symbol);
		 
		 if (addSourceCode!=null)
		 {
			 i.putExtra("dataScreen", true);	 
			 i.putExtra("setDataProviderCodeMode", addSourceCode);
		 }
		 
		 startActivityForResult(i, REQUEST_SYMBOL_DETAILS);	
	}
	
	private SymbolDetails[] toSymbolArrayFromPositions(Collection positions)
	{
		ArrayList list=new ArrayList();
	 
		for (Iterator i=positions.iterator();i.hasNext();)
		{
			Position p=(Position)i.next();
			
			SymbolDetails si=SymbolDataCache.getInstance().get(p.getSymbol());	
			
			list.add(si);
		}	
  
		SymbolDetails[] array=new SymbolDetails[list.size()];
		
		return (SymbolDetails[])list.toArray(array);
	}	
	
	/**
	 * Broker portfolios open the order entry screen through the settings object with the current
	 * provider and account. Local ones open AddTransaction. Both report to
	 * REQUEST_ADD_TRANSACTION, and handleTradeResult tells them apart by the orderId extra.
	 */
	private void openAddTransaction(String symbol)
	{
		if (portfolioAdapter.getSymbolFilter()!=null)
		{
			ChartCore.getSettings().startAddOrder(this, portfolioAdapter.getSymbolFilter(), portfolioAdapter.getAccountFilter(), symbol, REQUEST_ADD_TRANSACTION);			
		}
		else
		{
			Intent i=new Intent(this, AddTransaction.class); 

			i.putExtra("symbol", symbol);			
			
			startActivityForResult(i, REQUEST_ADD_TRANSACTION);		
		}
	}
	
	/**
	 * Steps selectedSymbolIndex through the current tab's list and wraps at both ends. With 5
	 * items, Next from 4 gives 5, which wraps to 0, and Prev from 0 gives -1, which wraps to 4. On
	 * an empty list the index ends at -1 or 0, the final range check fails and no chart opens. The
	 * alerts tab has no provider, so nothing happens there.
	 */
	private void navigateSymbol(SymbolAction action)
	{	
		if (action==SymbolAction.NextSymbol||action==SymbolAction.PrevSymbol)	
		{
			SymbolProvider symbolProvider=null;
				
			switch (tabHost.getCurrentTab())
		    {
		        case 0:
		        	{	
		        		symbolProvider= new SymbolProvider()
		        		{
		        			@Override
		        			public String getSymbol(int index) {
		        				return (String)quickWatchAdapter.getItemAt(index);
		        			}
		        			
		        			@Override
		        			public int getCount() {
		        				return quickWatchAdapter.getCount();
		        			}
		        		};
		        	}
		        	break;		        	
		        case 1:
		        	{		        
		        		symbolProvider= new SymbolProvider()
		        		{
		        			@Override
		        			public String getSymbol(int index) {
		        		    	return ((Position)portfolioAdapter.getItemAt(index)).getSymbol();
		        			}
		        			
		        			@Override
		        			public int getCount() {
		        				return portfolioAdapter.getCount();
		        			}
		        		};	        	
		        	}
		        	break;
		        case 3:
		        	{		        
		        		symbolProvider= new SymbolProvider()
		        		{
		        			@Override
		        			public String getSymbol(int index) {
		        		    	return (String)coinAdapter.getItemAt(index);
		        			}
		        			
		        			@Override
		        			public int getCount() {
		        				return coinAdapter.getCount();
		        			}
		        		};         	
		        	}
		        	break;		        	
		    }
				
			if (symbolProvider!=null)
			{						
				if (action==SymbolAction.NextSymbol)
				{
					selectedSymbolIndex++;	
				}
				else
				{
					selectedSymbolIndex--;
				}				
				
				if (selectedSymbolIndex<0)
				{
					selectedSymbolIndex=symbolProvider.getCount()-1;
				}
				
				if (selectedSymbolIndex>=symbolProvider.getCount())
				{
					selectedSymbolIndex=0;
				}
									
				if (selectedSymbolIndex<symbolProvider.getCount() && selectedSymbolIndex>=0)
				{			
					AppHelper.openFinancialChart(this, symbolProvider.getSymbol(selectedSymbolIndex));		           		
				}				
			}
		}
	}	
	
	private void openSetSplit(String symbol)
	{
		Intent i=new Intent(this, SetSplit.class); 

		i.putExtra("symbol", symbol);			
		
		startActivityForResult(i, REQUEST_SET_SPLIT);
	}	
	
	private void showSortDialog(final View header)
	{
		// The dialog preselects the current order. The checked row index is passed unchanged to
		// setSortOrder, so the order of sortOptions must match 0 none, 1 ascending, 2 descending.
		int sortOrder=((Integer)headerSortIndex.get(tabHost.getCurrentTab())).intValue();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(SymbolView.this);
        
        alert.setTitle(StringIds.sortTitle); 
                
        alert.setSingleChoiceItems(ArrayResources.sortOptions, sortOrder, null);

        alert.setNegativeButton(StringIds.cancel, null);

        alert.setPositiveButton(StringIds.ok,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                AlertDialog alertDialog = (AlertDialog)dialog;
                AbsListView lv = alertDialog.getListView();
                setSortOrder(header, lv.getCheckedItemPosition());              
            }
        });	
        
        AlertDialog aoDialog = alert.create();

        aoDialog.show();
	}	
	
	private void openTransactionList(Position p)
	{
		Intent i=new Intent(this, TransactionList.class); 
		
		i.putExtra("symbol", p.getSymbol());
		
		// The position's transactions are sent to the list screen. An edited set comes back in
		// REQUEST_TRANSACTION_LIST and replaces them.
		i.putExtra("transactions", p.getTransactions());					
		
		startActivityForResult(i, REQUEST_TRANSACTION_LIST);		
	}	
	
	/**
	 * An orderId in the result means a broker order was placed, and only a chart subscription for
	 * that order is added. Otherwise the returned transaction is added to the position with that
	 * symbol, or a new position is created, sorted in and its symbol subscribed. RESULT_OK is
	 * assumed to come with a non-null Intent.
	 */
	private void handleTradeResult(int resultCode, Intent data)
	{
		if (resultCode==RESULT_OK)
        {               		           	                                
			if (data.hasExtra("orderId"))
			{
				String orderId=data.getStringExtra("orderId");
				String dataProvider=data.getStringExtra("dataProvider");
				String account=data.getStringExtra("userAccount");
				
				dataService.subscribeChart(new QuoteKey(dataProvider, account, orderId));
			}
			else
			{
	        	PortfolioTransaction t=(PortfolioTransaction)data.getParcelableExtra("ActivityResult");
	    		
	    		String symbol=data.getStringExtra("symbol");

	            Position position=portfolioAdapter.findPosition(symbol);
	            
        		if (position==null)
        		{
        			Position newPosition=new Position(symbol, (Arrays.asList(t)));
        			                        			
        			portfolioAdapter.addPosition(newPosition);	

        			applySortOrder(1);
        		}
        		else
        		{   
        			position.addTransaction(t);
        		}
        		
        		refreshPortfolio();

        		if (position==null)
        		{
        			addSymbol(symbol);
        			
        			SymbolDetails details=SymbolDataCache.getInstance().get(symbol);
        			
        			onSymbolAdded(details);
        		}

      			saveHeaderSettings();
			}
        }	
	}
	
	/**
	 * Only tabs 0, 1 and 3 have sortable adapters. An order of 0 leaves the manual order
	 * untouched.
	 */
	private void applySortOrder(int tab)
	{
		switch (tab)
		{
			case 0:
				{
					int sortOrder=(Integer)headerSortIndex.get(0);
					
					if (sortOrder>0)
					{						
						quickWatchAdapter.sortItems(sortOrder==1);							
					}				
				}
				break;
			case 1:
				{
					int sortOrder=(Integer)headerSortIndex.get(1);
					
					if (sortOrder>0)
					{						
						portfolioAdapter.sortItems(sortOrder==1);							
					}				
				}
				break;
			case 3:
			{
				int sortOrder=(Integer)headerSortIndex.get(3);
				
				if (sortOrder>0)
				{						
					coinAdapter.sortItems(sortOrder==1);							
				}				
			}
			break;							
		}		
	}
	
	private void hideSpinner()
	{
		Spinner s = (Spinner) findViewById(ViewIds.listSpinner);
		s.setVisibility(View.GONE);
		
		// -1 tells refreshCurrentTab and saveHeaderSettings that no quick-watch or portfolio list
		// is chosen.
		spinnerSelection=-1;		
	}
	
	/**
	 * Despite its name, stores more than the header: the current tab's list contents in
	 * UserDataStore, the whole symbol cache and the sort order map with string keys, then applies
	 * the workspace. Errors are printed and the save is abandoned.
	 */
	private void saveHeaderSettings()
	{
		try
		{
			switch (tabHost.getCurrentTab())
		    {
		        case 0:
		        	{	
		        		if (spinnerSelection>=0)
		        		{
		        			UserDataStore.saveQuickWatchSymbols(spinnerSelection, Arrays.asList(quickWatchAdapter.getSymbolCodes()));
		        		}			        		
		        	}	
		        	break;
		        case 1:
		        	{	
		        		if (spinnerSelection>=0)
		        		{
		        			UserDataStore.savePortfolioPositions(spinnerSelection, Arrays.asList(portfolioAdapter.getPositions()));
		       			
		        		}			        		
		        	}	
		        	break;
		        case 3:
		        	{	
		    			UserDataStore.saveCoins(Arrays.asList(coinAdapter.getSymbolCodes()));
			        		
		        	}	
		        	break;		        	
		    }		
			
			JSONObject workspace=WorkspaceManager.getInstance().getWorkspace();		
			
			SymbolDataCache.getInstance().writeTo(workspace);
			
			JSONObject headerSortIndexObj=new JSONObject();
			
			for (Iterator i=headerSortIndex.keySet().iterator(); i.hasNext();)
			{
				Integer tabIndex=(Integer)i.next();
				
				headerSortIndexObj.put(Integer.toString(tabIndex), headerSortIndex.get(tabIndex));
			}	
			
			workspace.put("headerSortIndex", headerSortIndexObj);	
			
			WorkspaceManager.getInstance().applyWorkspace(workspace);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}			
	}
	
    private void setupAlertList()
    {	  
		CustomListView lv=(CustomListView)findViewById(ViewIds.alertList);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
            public void onItemClick(AdapterView parent, View v, int position, long id) 
            {
				IAlert alertDetails=((IAlert)alertAdapter.getItem(position));
				
				AlertBundle ab=alertDetails.getBundle();
				
                // Finds the clicked alert's index inside its bundle by identity, because the
                // editor addresses an alert by bundle name plus index.
                int lvi=-1;	
				
				for (IAlert alert : (Collection<IAlert>)ab.getAlerts())
				{
					++lvi;
					
					if (alert==alertDetails)
					{
						break;
					}
				}				
				 
                Intent i=new Intent(SymbolView.this, AlertEditor.class);
                
                i.putExtra("symbol", ab.getName());
                
                i.putExtra("alertIndex", lvi);
                
                i.putExtra("settings", (Parcelable)alertDetails.getSettings());
      		      
                startActivityForResult(i, REQUEST_ALERT_EDITOR);	                
            }
		});

    	if (2==tabHost.getCurrentTab())
    	{
    		showAlerts();
    	}	
    	
    	// The listener is removed again in onDestroy.
    	AlertManager.addListener(this);    	
    	
    	setupTabSwipe(lv);  	
    }
	
	/**
	 * Only broker portfolios with both a provider and an account get the live order subscription.
	 */
	private void requestPortfolioData()
	{
		String dataProvider=portfolioAdapter.getSymbolFilter();
		String account=portfolioAdapter.getAccountFilter();
		
        if (dataProvider!=null&&account!=null)
        {        		  							  							        				        
    		dataService.addOrderSubscription(new StringPair(dataProvider, account));         			
        }		
	}	
	
    private void setupCoinList()
    {	  
		coinAdapter=new SymbolListAdapter();
			
		// The header is set up before the list so headerSortIndex is loaded before the coin tab
		// can be shown and sorted.
		setupCoinHeader();
		
		// the coin tab is only offered when a coin data provider exists
		String coinProvider=ChartManager.getInstance().findNameOf(InstrumentType.Coin);
		
		View coinTab=findViewById(ViewIds.coinTab);
		
		if (coinTab!=null)
		{
			coinTab.setVisibility(coinProvider!=null ? View.VISIBLE : View.GONE);
		}
		
	    coinList = (CustomListView) findViewById(ViewIds.coinList);
		coinList.setAdapter(coinAdapter);
		
		View header= findViewById(ViewIds.coinHeader);

		setupListListeners(coinAdapter, coinList, header);
		
        SwipeRefreshLayout swipeRefresh=(SwipeRefreshLayout)findViewById(ViewIds.coinRefresh);
        setupSwipeRefresh(swipeRefresh);  		  
        
        setupDragListener(coinList, header, swipeRefresh);

		if (3==tabHost.getCurrentTab())
		{
			showCoins();
		}	
        
		setupTabSwipe(coinList);
    }    
    
    /**
     * Despite its name, drops only the broker order subscription for the current provider, with a
     * null account. Quote subscriptions are dropped by clearLoadedSymbols.
     */
    private void unsubscribeAll()
    {
    	if (portfolioAdapter.getSymbolFilter()!=null)
    	{
    		dataService.unsubscribeOrder(new StringPair(portfolioAdapter.getSymbolFilter(), null));
    	}
    } 
    
    
    private void setupCoinHeader()
    {
        View coinHeader = findViewById(ViewIds.coinHeader);
       
        setupHeader(coinHeader, 3);           	
    }
    
	/**
	 * When the workspace flag removeClosedTransactions is set, positions with zero volume are
	 * removed. The rest are summed only when a quote is known for them. The percentage is
	 * sign(profit)×100×|profit/initial|, so it follows the sign of the profit: a profit of -50 on
	 * 1000 invested gives -1×100×0.05 = -5%.
	 */
	private void updatePortfolioTotals()
	{	
		try
		{
            JSONObject workspace=WorkspaceManager.getInstance().getWorkspace();
            
            boolean removeClosedPositions=false;
            
    		try
    		{
    			if (workspace.has("removeClosedTransactions"))
    			{
    				removeClosedPositions=workspace.getBoolean("removeClosedTransactions");
    			}
    		}
    		catch (Throwable e)
    		{
    			e.printStackTrace();
    		}			
    		
            
    		// Iterating over this array keeps removeItem from disturbing the loop.
    		Position[] positions=portfolioAdapter.getPositions();
    		
    		TextView rate=(TextView) findViewById(ViewIds.profitLoss);
    		TextView percent=(TextView) findViewById(ViewIds.profitLossPercent);
    		TextView amount=(TextView) findViewById(ViewIds.portfolioAmount);
    		
    		boolean removeApplied=false;
    		
    		int assCount=0;
    		
    		double profitSum=0;
    		double portAmount=0;
    		double initialMoney=0;
    		
			for (int i = 0; i < positions.length; i++) 
			{
				if (removeClosedPositions && positions[i].getVolume()==0)
				{
					portfolioAdapter.removeItem(positions[i]);
					
					removeApplied=true;
				}
				else
				{
					SymbolQuote ass = portfolioAdapter.getQuoteInfo(positions[i].getSymbol());
				
					if (ass!=null)
					{
						double pl=positions[i].getProfit(ass);
						
						profitSum+=pl;
						
						double im=positions[i].getInitialMoney();
						
						initialMoney+=im;
						
						portAmount+=positions[i].getAmount(ass);
						
						++assCount;
					}
				}
			}
			
			if (assCount>0)
			{
                int color=SymbolQuoteView.changeColor(this, profitSum);

				rate.setTextColor(color);
 				rate.setText(ChartUtils.formatRounded(profitSum, 2));
 				
 				percent.setTextColor(color);
				percent.setText(Position.formatSignedPercent(Math.signum(profitSum)*100.*Math.abs(profitSum/initialMoney)));
			}
			else
			{
				rate.setText("");
 				percent.setText("");				
			}
            
			if (amount!=null)
			{
				amount.setText(ChartUtils.formatRounded(portAmount, 2));			
			}
			
			// Removed closed positions are shown and persisted right away.
			if (removeApplied)
			{
				portfolioAdapter.notifyDataSetChanged();

				saveHeaderSettings();
			}			
		}
		catch (Throwable e)
		{       
			Log.e("updatePortfolioData", "Error calculating P/L", e);	
		}	
	}	
        
    
	/**
	 * Swipe refresh is turned off while an item is being dragged, so the vertical drag does not
	 * start a pull refresh. A drop switches the list to manual order and saves the new order.
	 */
	private void setupDragListener(final CustomListView lv, final View header, final SwipeRefreshLayout swipeRefresh)
	{		
		lv.setOnDragEventListener(new CustomListView.DragEventListener()
        {
            @Override
            public void onDragEnded(boolean itemDropped)
            {
            	swipeRefresh.setEnabled(true);
            	
                if (itemDropped&&header!=null)
                {
                	setSortOrder(header, 0);
                	
                	saveHeaderSettings();
                }
            }
            
            @Override
            public void onDragStarted()
            {
               	swipeRefresh.setEnabled(false);                
            }            
        });		
	}    
	
	/**
	 * Builds the adapter only when the settings report active, with the portfolio names followed
	 * by the "manage items" entry that setupSpinner treats as the management action.
	 */
	private void buildPortfolioSpinner()
	{
        if (ChartCore.getSettings().isActive())
        {
        	ArrayList<String> accounts = new ArrayList<String>();
        	accounts.addAll(UserDataStore.getPortfolioNames());
            accounts.add(getResources().getString(StringIds.manageItems));

            portfolioSpinnerAdapter = new ArrayAdapter<String>(SymbolView.this, android.R.layout.simple_spinner_item, accounts);
            portfolioSpinnerAdapter.setDropDownViewResource(LayoutRes.spinnerDropdownItem);         
        }		
	}	
	
	/**
	 * Same layout as buildPortfolioSpinner, built from the quick-watch list names.
	 */
	private void buildQuickWatchSpinner()
	{
        if (ChartCore.getSettings().isActive())
        {
        	ArrayList<String> lists = new ArrayList<String>();
        	lists.addAll(UserDataStore.getQuickWatchNames());
            lists.add(getResources().getString(StringIds.manageItems));

            quickWatchSpinnerAdapter = new ArrayAdapter<String>(SymbolView.this, android.R.layout.simple_spinner_item, lists);
            quickWatchSpinnerAdapter.setDropDownViewResource(LayoutRes.spinnerDropdownItem);         
        }		
	}	
			
    private void setupPortfolioList()
    {	  
		// The adapter and header are created before listeners and spinners, because
		// updatePortfolioSpinner and refreshCurrentTab use both.
		portfolioAdapter = new PositionList();
	    
		setupPortfolioHeader();
		
	    portfolioList = (CustomListView) findViewById(ViewIds.portfolioList);
		portfolioList.setAdapter(portfolioAdapter);
		
		final View header = findViewById(ViewIds.portfolioHeader);
		
		// Action codes for portfolio rows: 0 add transaction, 1 transaction list, 2 dividend, 3
		// split, 4 chart, 5 and 6 move up or down one row, 7 remove after confirming, 8 details, 9
		// close the broker position after confirming.
		portfolioAdapter.setListener(new AbstractSymbolListAdapter.OnItemActionListener()
		{
			@Override
			public void onMenuAction(Object item, int position)
			{
				scrollToItem((Position)item, position);
			}
			
			void scrollToItem(final Position item, final int position)
			{
		        // The scroll is delayed by 100 ms so it runs after the list has laid out the row's
		        // menu.
		        portfolioList.postDelayed(new Runnable()
		        {
		            @Override
		            public void run()
		            {                
		            	portfolioList.smoothScrollToPosition(position);
		            }
		        }, 100);					
			}

			@Override
            public void onItemClicked(Object item, int position)
            {
            	performAction((Position)item, position);                    
            }

            public void performAction(final Position item, final int actionType)
            {
                switch (actionType)
                {
                    case 0:                  
                        openAddTransaction(item.getSymbol());
                        break;
                    case 1:
                        openTransactionList(item);
                        break;
                    case 2:                     
                        openAddDividend(item);
                        break;
                    case 3:
                    	openSetSplit(item.getSymbol());
                    	break;
                    case 4:                  
                        openSymbolChart(item.getSymbol(), portfolioAdapter.indexOf(item));
                        break;
                    case 5:                     
                        portfolioAdapter.moveItem(item, -1);  
                        setSortOrder(header, 0);
                        break;
                    case 6:
                    	 portfolioAdapter.moveItem(item, 1);
                    	 setSortOrder(header, 0);
                    	 break;
                    case 7:                  
                    	AppHelper.showDialog(SymbolView.this, StringIds.confirmation, StringIds.confirmRemove, new DialogInterface.OnClickListener ()       	
    					{    
    						@Override
    						public void onClick(DialogInterface dialog, int which)
    						{    							                  	                                              
                                // The adapter entry goes first and the stored data last:
                                // removeSymbol counts occurrences in the store, which still holds
                                // the position until saveHeaderSettings runs.
                                portfolioAdapter.removeItem(item);
                                removeSymbol(item.getSymbol());
                                updatePortfolioTotals();
                                portfolioAdapter.notifyDataSetChanged();
								  	            
                                saveHeaderSettings();
    						}    
        				}); 
                    	 break;
                    case 8:
                        openSymbolDetails(item.getSymbol(), null);
                        break;
                    case 9:                    	                                      
                    	AppHelper.showDialog(SymbolView.this, StringIds.confirmation, StringIds.confirmClosePosition, new DialogInterface.OnClickListener()
                        		{
        							@Override
        							public void onClick(DialogInterface dialog, int which)
        							{     
        								try
        								{
        									Position lla=item;
        	
        	                            	// A close order needs the current quote. Without one,
        	                            	// no request is sent and the dialog just closes.
        	                            	SymbolQuote ass=portfolioAdapter.getQuoteInfo(lla.getSymbol());
        	                            	
        	                            	if (ass!=null)
        	                            	{
        	                            		CloseOrderRequest cor=new CloseOrderRequest(portfolioAdapter.getSymbolFilter(), portfolioAdapter.getAccountFilter(), lla.getPositionId(), lla.getVolume(), ass);
        	                            	    
        	                            		int quoteRequestId=ServiceRequestQueue.getInstance().closeOrderRequest(cor, SymbolView.this);
        	                            		
        	                                	synchronized(pendingOrderRequests)
        	                                	{
        	                                		// The id is recorded so a failure reaches onError as
        	                                		// a transaction error.
        	                                		pendingOrderRequests.add(quoteRequestId);
        	                                	}   	                            		
        	                            	}
        								}
        								catch (Throwable e)
        								{
        									e.printStackTrace();
        								}
        							}	
                        		});                            	 
                    	 break;                	 
                }
            	
            	// Actions 5, 6 and 8 refresh and save at once. Actions 7 and 9 wait for
            	// confirmation and do their own work in the dialog.
            	if (actionType>=5&&
            		actionType!=7&&
            		actionType!=9)
            	{
                    portfolioAdapter.notifyDataSetChanged();      

                	saveHeaderSettings();
            	}
            } 			
		});
		
		portfolioList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
            public void onItemClick(AdapterView parent, View v, int position, long id) 
            {
				String symbol=((Position)portfolioAdapter.getItemAt(position)).getSymbol();
				
				openSymbolChart(symbol, position);
            }
		});

      	SwipeRefreshLayout swipeRefresh=(SwipeRefreshLayout)findViewById(ViewIds.portfolioRefresh);
        setupSwipeRefresh(swipeRefresh);     
        
        setupDragListener(portfolioList, header, swipeRefresh);
        
    	buildPortfolioSpinner();

        final Spinner s = (Spinner) findViewById(ViewIds.accountSpinner);
        
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        { 
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) 
            {
            	// Accounts are compared by name, so choosing the account already shown does not
            	// reload. The filter is set before reloadPortfolio, which reads it, and the order
            	// subscription is renewed afterwards for the new account.
            	String account=s.getAdapter().getItem(position).toString();
            	
            	if (portfolioAdapter.getAccountFilter()==null||
                	portfolioAdapter.getAccountFilter().compareTo(account)!=0)
                {       
            		portfolioAdapter.setAccountFilter(account);
                	
                	saveSelectedAccount(position);                    	
                
            		reloadPortfolio(true);
            		
                	unsubscribeAll();                	
                	
                	requestPortfolioData();	            			
                }	
            }
            @Override
            public void onNothingSelected(AdapterView parent) 
            {      
            }      
        });  		
		
        Button tradeButton=(Button)findViewById(ViewIds.tradeButton);
    	
    	// Nothing happens until a broker account is chosen. An enabled account state opens order
    	// search, otherwise the order list, each with the current provider and account.
    	tradeButton.setOnClickListener(new View.OnClickListener()
    	{
    	    @Override
    		public void onClick(View v) 
    	    {
    	    	if (portfolioAdapter.getAccountFilter()==null)
    	    	{
    	    		return;
    	    	}
	    	
	        	 Intent i;
	        	 
	        	 AccountState instrument=ChartManager.getInstance().getDetails(portfolioAdapter.getSymbolFilter()); 	        	
	        	 
	        	 if (instrument!=null&&instrument.isEnabled())
	        	 {
	        		 i=new Intent(SymbolView.this, OrderSearch.class);
	        	 }
	        	 else
	        	 {
	        		 i=new Intent(SymbolView.this, OrderList.class);
	        	 }
            	 
            	 i.putExtra("dataProvider", portfolioAdapter.getSymbolFilter());
            	 i.putExtra("userAccount", portfolioAdapter.getAccountFilter());
            	 
                 startActivity(i);
    	    }    	            	
        });       

		// Only when the portfolio tab is already current is the spinner updated now, which also
		// refreshes the tab.
		if (1==tabHost.getCurrentTab())
		{
	    	updatePortfolioSpinner();
		}
		
		setupTabSwipe(portfolioList);
    }
    
    private void setupPortfolioHeader()
    {
        final View portfolioTabHeader = findViewById(ViewIds.portfolioHeader);
       
        portfolioTabHeader.setOnClickListener(new View.OnClickListener() 
        {			
			@Override
			public void onClick(View v) {
				showSortDialog(portfolioTabHeader);				
			}
        });
        
        // The header icon needs headerSortIndex, which is loaded here if still null.
        loadHeaderSortIndex();
        
        setSortIcon(portfolioTabHeader, (Integer)headerSortIndex.get(1));            	           	
    } 
    
    private void setupQuickWatchList()
    {	  
		quickWatchAdapter=new SymbolListAdapter();
			
		setupQuickWatchHeader();
		
	    quickWatchList = (CustomListView) findViewById(ViewIds.quickWatchList);
		quickWatchList.setAdapter(quickWatchAdapter);

		View header= findViewById(ViewIds.quickWatchHeader);
		
		setupListListeners(quickWatchAdapter, quickWatchList, header);
				
        SwipeRefreshLayout swipeRefresh=(SwipeRefreshLayout)findViewById(ViewIds.quickWatchRefresh);
        setupSwipeRefresh(swipeRefresh);  

        setupDragListener(quickWatchList, header, swipeRefresh);
        
    	buildQuickWatchSpinner();
        
		if (tabHost.getCurrentTab()==0)
		{
	    	updateQuickWatchSpinner();
		}	
		
		setupTabSwipe(quickWatchList);
    }    
	
    
    private void setupQuickWatchHeader()
    {
        View quickWatchHeader = findViewById(ViewIds.quickWatchHeader);
       
        setupHeader(quickWatchHeader, 0);            	
    }
    
    /**
     * Clicking a header opens the sort dialog for the current tab, and the icon starts from the
     * stored order of the given tab.
     */
    private void setupHeader(View header, final int tabIndex)
    {
        header.setOnClickListener(new View.OnClickListener() 
        {			
			@Override
			public void onClick(View v) 
			{
				showSortDialog(header);	
			}
        });
        
        loadHeaderSortIndex();

        setSortIcon(header, (Integer)headerSortIndex.get(tabIndex));            	           
    }
    
    private void setupListListeners(final SymbolListAdapter adapter, final CustomListView listView, final View header)
    {
		// Action codes for quick-watch and coin rows: 0 chart, 1 details, 2 and 4 move one row up
		// or down, 3 and 5 pass Integer.MIN_VALUE and MAX_VALUE to moveItem, 6 remove after
		// confirming, 7 open add transaction on the portfolio tab.
		adapter.setListener(new AbstractSymbolListAdapter.OnItemActionListener()
		{
			@Override
			public void onMenuAction(Object item, int position)
			{
				scrollToItem((String)item, position);
			}
			
			void scrollToItem(final String item, final int position)
			{
		        listView.postDelayed(new Runnable()
		        {
		            @Override
		            public void run()
		            {                
		            	listView.smoothScrollToPosition(position);
		            }
		        }, 100);					
			}

			@Override
            public void onItemClicked(Object item, int position)
            {
            	performAction((String)item, position);                    
            }

            public void performAction(final String item, final int actionType)
            {
                switch (actionType)
                {
                    case 0:                    	                  	
                        openSymbolChart(item, adapter.indexOf(item));
                        break;
                    case 1:
                        openSymbolDetails(item, null);
                        break;
                    case 2:                     
                        adapter.moveItem(item, -1);  
                        setSortOrder(header, 0);
                        break;
                    case 3:
                    	 adapter.moveItem(item, Integer.MIN_VALUE);
                     	 setSortOrder(header, 0);
                    	 break;                	 
                    case 4:
                        adapter.moveItem(item, 1);
                        setSortOrder(header, 0);
                        break;
                    case 5:                     
                        adapter.moveItem(item, Integer.MAX_VALUE);  
                        setSortOrder(header, 0);
                        break;
                    case 6:                    	
                    	AppHelper.showDialog(SymbolView.this, StringIds.confirmation, StringIds.confirmRemove, new DialogInterface.OnClickListener ()       	
    					{    
    						@Override
    						public void onClick(DialogInterface dialog, int which)
    						{    							                  	                                              
                                // The adapter entry is removed before removeSymbol, and the store
                                // is written last, as in the portfolio removal.
                                adapter.removeItem(item);
                                removeSymbol(item);
                                adapter.notifyDataSetChanged();
								  	            
                                saveHeaderSettings();
    						}    
        				}); 
                    	break;
                    case 7:  
                    	// Switching to the portfolio tab refreshes it and sets the filters. The
                    	// 500 ms delay lets openAddTransaction read those filters after the
                    	// switch.
                    	tabHost.setCurrentTab(1);
                    	
                    	new Handler().postDelayed(new Runnable()
    		            {
    		                @Override
    		                public void run()
    		                {                   	
    		                	openAddTransaction(item);
    		                }
    		            }, 500);
                    	break;
                }
            	
            	// Only the move actions 2 to 5 refresh and save here.
            	if (actionType>1&&
                    actionType!=6&&
                    actionType!=7)
                {  
                    adapter.notifyDataSetChanged();    
     
                    saveHeaderSettings();
                }
            }    			
		});			
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
            public void onItemClick(AdapterView parent, View v, int position, long id) 
            {
				openSymbolChart((String)adapter.getItemAt(position), position);
            }
		});	
    }
       
	
    private void fillSubHeader()
    {
    	ViewGroup content=(ViewGroup) findViewById(ViewIds.subHeader);
    	
    	ChartCore.getSettings().addPremiumBanner(this, content);
    	Log.i(getClass().getName(), "Sub-header filled");
    }
    
	private void setupTabs()
	{
        // Tab indexes 0 quick watch, 1 portfolio, 2 alerts and 3 coins must match both this
        // indicator order and the numeric cases used throughout the class.
        tabIndicator=new TabSelector((ViewGroup)findViewById(ViewIds.tabSelector), new int[]{ViewIds.quickWatchTab, ViewIds.portfolioTab, ViewIds.alertsTab, ViewIds.coinTab});
					
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        
        TabHost.TabSpec spec1 = tabHost.newTabSpec("Tab1");
        TabHost.TabSpec spec2 = tabHost.newTabSpec("Tab2");
        TabHost.TabSpec spec3 = tabHost.newTabSpec("Tab3");
        TabHost.TabSpec spec4 = tabHost.newTabSpec("Tab4");

        spec1.setIndicator("");
        spec1.setContent(ViewIds.quickWatchContent);
        spec2.setIndicator("");
        spec2.setContent(ViewIds.portfolioContent);
        spec3.setIndicator("");
        spec3.setContent(ViewIds.alertsContent);
        spec4.setIndicator("");
        spec4.setContent(ViewIds.coinContent);
        
        tabHost.addTab(spec1);
        tabHost.addTab(spec2);
        tabHost.addTab(spec3);
        tabHost.addTab(spec4);

        tabHost.setCurrentTab(currentTab);
        tabIndicator.select(currentTab);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
        {

            @Override
            public void onTabChanged(String tag) 
            {
            	// Loaded symbols and quote subscriptions are dropped before the new tab's content
            	// is loaded, so quotes for the previous tab stop.
            	currentTab=tabHost.getCurrentTab();
            	
        		synchronized(loadedSymbols)
        		{    	            	        
            		loadedSymbols.clear();
        		}       

        		dataService.unsubscribeAll();        		
        		
                switch (currentTab)
                {           	
                        case 0:
                            updateQuickWatchSpinner();
                            break;
                        case 1:  
                        	updatePortfolioSpinner();
                    		break;	
                        case 2:         
                        	showAlerts(); 
                        	break;
                        case 3:         
                        	showCoins(); 
                        	break;                        	
                        default:
                        { 
                            Spinner s = (Spinner) findViewById(ViewIds.listSpinner);
                    		s.setVisibility(View.GONE);    
                    		
                    		spinnerSelection=-1;
                        }
                        break;	                    
                }  
                
                tabIndicator.select(currentTab);    
                
                // Makes the menu be rebuilt, so onPrepareOptionsMenu shows the items for the new
                // tab.
                invalidateOptionsMenu();
            }
        });  
        
        tabIndicator.setOnSelectionChangedListener(new TabSelector.OnSelectionChangedListener()
		{
            @Override
            public void onSelectionChanged(int index)
            {            	        	
            	// The indicator drives tabHost, and tabHost's listener selects the indicator in
            	// turn, keeping the two in step.
            	tabHost.setCurrentTab(index);
            }
        });	        
	}	
	
	private void setupSpinner()
	{
        // One spinner serves both the quick-watch and portfolio tabs. Its adapter is swapped by
        // updateQuickWatchSpinner and updatePortfolioSpinner.
        final Spinner s = (Spinner) findViewById(ViewIds.listSpinner);
        
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        { 
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) 
            {
            	// the last entry opens the list management screen
            	if (position==parent.getCount()-1)
            	{
                    // The current tab index tells the management screen which kind of list to
                    // edit.
                    Intent i=new Intent(SymbolView.this, ManageDropdownItems.class);
                    i.putExtra("dropdownType", tabHost.getCurrentTab());
    		      
                    startActivityForResult(i, REQUEST_MANAGE_DROPDOWN);
            	}
            	else
            	{
                    int tabIndex=tabHost.getCurrentTab();
                	
                    String selectionKey=null;
            		
                    switch (tabIndex)
                    {    	
                            case 0:    
                                selectionKey="selectedQuickWatch";
                            	break;
                            case 1:   
                                selectionKey="selectedPortfolio";
                                break;
                    }                	
                	
                    if (selectionKey!=null)
                    {            		
            			JSONObject workspace=WorkspaceManager.getInstance().getWorkspace();
            			
            			try
            			{
            				// The workspace is written only when the stored index is missing or
            				// changed. A portfolio change also resets the broker account index to
            				// 0.
            				if (!workspace.has(selectionKey)||position!=workspace.getInt(selectionKey))
            				{
            					workspace.put(selectionKey, position);	
            					
            					WorkspaceManager.getInstance().applyWorkspace(workspace);            					
   
            	    			if (tabHost.getCurrentTab() == 1)
            	        		{
            	        			saveSelectedAccount(0);
            	        		}    
            				}
            			}
            			catch (Throwable e)
            			{
            				e.printStackTrace();
            			}
                    }
                    
                    // The clamp keeps the selection off the "manage" entry, as in the update
                    // methods.
                    spinnerSelection=Math.min(position, parent.getCount()-2);
                    
                    refreshCurrentTab();
            	}

            }
            @Override
            public void onNothingSelected(AdapterView parent) 
            {
            }     
        });     		
		
		s.setVisibility(View.VISIBLE);
	}
	

	/**
	 * Collects every symbol from all quick-watch lists, all portfolios and the coin list,
	 * duplicates included. Locked providers get a load callback first, and then each symbol goes
	 * through subscribeSymbol to resolve unsupported providers. Any error stops the loop and is
	 * printed.
	 */
	private void loadSymbolsData()
	{
		try
		{
			ArrayList<String> symbols=new ArrayList();
			
			List<String> accounts=UserDataStore.getQuickWatchNames();
			   
			for(int a=0; a<accounts.size(); ++a)
			{  
				List<String> codes=UserDataStore.getQuickWatchSymbols(a);
				
				symbols.addAll(codes);					
			}
			
			List<String> portfolios=UserDataStore.getPortfolioNames();

			for (int a=0; a<portfolios.size(); ++a)
			{
				List<Position> positions=UserDataStore.getPortfolioSymbols(a);
				
				for (int i = 0; i < positions.size(); i++) 
				{
					Position p=positions.get(i);
					
					symbols.add(p.getSymbol());
				}
			}	
			
			List<String> coins=UserDataStore.getCoins();

			symbols.addAll(coins);
							
			subscribeToQuotes(symbols);
									
			for (int i = 0; i < symbols.size(); i++) 
			{
				subscribeSymbol(symbols.get(i));
			}				
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Needs tabHost already set up, because the map gets one key per tab. Tabs missing from the
	 * stored object get 0, and with no stored object every tab gets 0.
	 */
	private void loadHeaderSortIndex()
	{
		if (headerSortIndex==null)
		{	 
			headerSortIndex=new HashMap();

			JSONObject workspace=WorkspaceManager.getInstance().getWorkspace();
			
			if (workspace.has("headerSortIndex"))
			{
				try
				{
					JSONObject headerSortIndexObj=workspace.getJSONObject("headerSortIndex");
					
					for (int i=0;i<tabHost.getTabWidget().getTabCount();++i)
					{
						String key=Integer.toString(i);
						
						headerSortIndex.put(i, (headerSortIndexObj.has(key) ? headerSortIndexObj.getInt(key) : 0));
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				for (int i=0;i<tabHost.getTabWidget().getTabCount();++i)
				{
					headerSortIndex.put(i, 0);
				}			
			}
		}
	}	
	
	/**
	 * Despite its name, subscribes no quotes. It collects each distinct locked provider among the
	 * quote, fundamentals, history and intraday providers of the given symbols. When a provider
	 * finishes loading, the refresh thread starts if no quick-watch symbol still depends on it
	 * unsupported; otherwise the app restarts.
	 */
	private void subscribeToQuotes(List<String> symbols)
	{
		ArrayList qdps=new ArrayList();
		
		for(String code : symbols)
		{
			SymbolDetails si=SymbolDataCache.getInstance().get(code);
			
			String quoteDataProvider=si.getQuoteDataProvider();
			
			if (ChartManager.getInstance().isLocked(quoteDataProvider)&&
				!qdps.contains(quoteDataProvider))
			{
				qdps.add(quoteDataProvider);
			}
			
			String fundamentalsSource=si.getFundamentalDataProvider();
			
			if (ChartManager.getInstance().isLocked(fundamentalsSource)&&
				!qdps.contains(fundamentalsSource))
			{
				qdps.add(fundamentalsSource);
			}
			
			String historySource=si.getHistoryDataProvider();
			
			if (ChartManager.getInstance().isLocked(historySource)&&
				!qdps.contains(historySource))
			{
				qdps.add(historySource);
			}			
			
			String intradaySource=si.getIntradayDataProvider();
			
			if (ChartManager.getInstance().isLocked(intradaySource)&&
				!qdps.contains(intradaySource))
			{
				qdps.add(intradaySource);
			}			
		}
		
		for (final String dp : (ArrayList<String>)qdps)
		{
			ChartManager.getInstance().whenLoaded(dp, new Runnable()
			{
				@Override
		        public void run() 
		        {               	
		        	if (!isSymbolInUse(dp))
		        	{		        		
		                dataService.startRefreshThread(); 
		        	}
		        	else
		        	{   	            
    	                restartApp();    		        		
		        	}
		        }
			});
		}		
	}
	
	/**
	 * Toggles the alerts list's selection mode. When leaving the mode with boxes checked, a
	 * confirmation removes the checked alerts and the cancel button clears the checks. The mode is
	 * toggled right away, without waiting for the dialog.
	 */
	private void deleteSelectedAlerts()
	{
		if (alertAdapter.isSelectionMode())
		{
			if (alertAdapter.hasCheckedItem())
			{
				AppHelper.showDialogWithNegative(SymbolView.this, StringIds.confirmation, StringIds.confirmRemoveAlerts, new DialogInterface.OnClickListener ()
	    		{    
				 @Override
				 public void onClick(DialogInterface dialog, int which)
	             {	
						// Runs from the last row down, so removeAt does not shift rows not yet
						// visited. Only rows with a cached view are checked.
						for (int i = alertAdapter.getCount() - 1; i >= 0; i--)
						{
							View rowView = alertAdapter.getCachedView(i);
							
							if (rowView != null)
							{
			                    CheckBox cb = (CheckBox) rowView.findViewById(ViewIds.alertCheckBox);
			                    
			                    if (cb.isChecked())
			                    {
			                    	AlertManager.removeAlert((IAlert)alertAdapter.getItem(i));
			                    	
			                    	alertAdapter.removeAt(i);
			                    }
							}
						}
						
						alertAdapter.clearChecks();
						alertAdapter.notifyDataSetChanged();
	             }      
				 }, new DialogInterface.OnClickListener() 
				 {
					 @Override
					 public void onClick(DialogInterface dialog, int which) 
					 {
						 alertAdapter.clearChecks();		            	
					 }		              			  
				 });				
			}
			else
			{
				alertAdapter.clearChecks();				
			}
		}
		
		alertAdapter.setSelectionMode(!alertAdapter.isSelectionMode());
	}
	
	private void refreshPortfolio()
	{
		portfolioAdapter.notifyDataSetChanged();

		updatePortfolioTotals();
	}	
	
	/**
	 * The index is remembered so navigateSymbol can move to the next or previous symbol from the
	 * chart.
	 */
	private void openSymbolChart(String symbol, int index)
	{
		selectedSymbolIndex=index;
		
		AppHelper.openFinancialChart(SymbolView.this, symbol);	
	}	
	

    /**
     * Applied only when the row's provider and account match the portfolio shown. NaN values show
     * as empty text, and the US number format with at most two decimals turns 1234.567 into
     * "1,234.57".
     */
    private void updatePortfolioSummary(PortfolioRow ci)
    {
        if (portfolioAdapter.getSymbolFilter()!=null)
        {        		
        	if (portfolioAdapter.getSymbolFilter().compareTo(ci.getDataProvider())==0&&
        		portfolioAdapter.getAccountFilter()!=null&&
        		portfolioAdapter.getAccountFilter().compareTo(ci.getAccount())==0)
	        {
                NumberFormat formatter= NumberFormat.getNumberInstance(Locale.US);
                
                formatter.setMaximumFractionDigits(2);
                
                TextView amount=(TextView)findViewById(ViewIds.accountAmount);
                TextView cash=(TextView)findViewById(ViewIds.accountCash);
    
                amount.setText((!Double.isNaN(ci.amount) ? formatter.format(ci.amount) : ""));
                cash.setText((!Double.isNaN(ci.cash) ? formatter.format(ci.cash) : ""));
            		
        		lastPortfolioSummary=ci;
	        }
        }		
    }
    
    /**
     * Reloads only when a broker portfolio is shown, because local portfolios don't change through
     * order events.
     */
    private void refreshIfPortfolioTab()
    {
		if (tabHost.getCurrentTab()==1)
		{
			if (portfolioAdapter.getSymbolFilter()!=null)
            {
				refreshCurrentTab();
            }
		}		
    }
    
    private void addSymbol(String code)
	{
		subscribeSymbol(code);
					
		addSymbolsToList(Arrays.asList(code));
		
        showProgressIcon();
	}	
	
	private void addSymbolsToList(List<String> symbols)
	{
		SymbolDetails[] array=toSymbolArray(symbols);
		
		addSymbolsToLoaded(array);
	}
	
	/**
	 * Checks the cap before each element. With 49 loaded and three new symbols, the first is
	 * added, then the toast appears and the rest are skipped. Symbols already loaded are skipped,
	 * and only the newly added ones are subscribed, outside the lock.
	 */
	private void addSymbolsToLoaded(SymbolDetails[] array)
	{
		ArrayList toAdd=new ArrayList();
		
		synchronized(loadedSymbols)
		{		
			for (int i = 0; i < array.length; i++) 
			{		
				if (loadedSymbols.size()>=MAX_SYMBOLS)
				{
					String message=getString(StringIds.tooManySymbols).replace("#number#", Integer
							.toString(MAX_SYMBOLS));
					
					AppHelper.showToastMessage(message, Toast.LENGTH_LONG, Gravity.BOTTOM);
					
					break;
				}
				
				if (!loadedSymbols.contains(array[i]))
				{
					loadedSymbols.add(array[i]);
					
					toAdd.add(array[i]);
				}			
			}
		}
		
		if (toAdd.size()>0)
		{
			dataService.subscribeQuotes((SymbolDetails[])toAdd.toArray(new SymbolDetails[toAdd.size()]));
		}
	}
	

	@Override
	public void onOrders(final Order[] orders) 
    {
		runOnUiThread(new Runnable()
	    {
            @Override
            public void run()
            {
        		ArrayList symbols=new ArrayList();
        		
        		boolean refreshTab=false;
        		
    			for (int i = 0; i < orders.length; i++) 
    			{
    				Order order=orders[i];

    				OrderStatus status=orders[i].getStatus();
    				
        			// Any fill, partial or full, changes the positions, so the broker portfolio is
        			// reloaded once after the loop.
        			if (status==OrderStatus.PartiallyFilled||
        				status==OrderStatus.Filled)
        			{
        				refreshTab=true;
        			}

    				// Orders in a final state no longer need their chart subscription.
    				if (order.isFinalStatus())
    				{
    					dataService.unsubscribeChart(new QuoteKey(order.getDataProvider(),
    							  								  order.getAccount(),
    							  								  order.getId()));
    				}
    			}	
    			
    			if (refreshTab)
    			{
        			refreshIfPortfolioTab();
    			}
    			
    			// The account balance is requested again after every order update.
    			requestPortfolioSummary();  		
            }
            
	    });    	    		 
	}   
    
    
	@Override
    public void onUserAccounts(final int requestId, final String[] accounts) 
    {
		runOnUiThread(new Runnable()
	    {
            @Override
            public void run()
            {		            	 		            	 	            	 		            	 	
        		String dataProvider=null;
    			
    			synchronized(pendingRequests)
    			{
    				dataProvider=(String)pendingRequests.get(requestId);
    				
    				pendingRequests.remove(requestId);
    			}
    			
    			// Replies for a provider no longer shown are dropped. The entry is removed before
    			// the check, so a late reply can't be matched twice.
    			if (dataProvider!=null&&portfolioAdapter.getSymbolFilter()!=null&&dataProvider.compareTo(portfolioAdapter.getSymbolFilter())==0)
    			{
		            Spinner s = (Spinner) findViewById(ViewIds.accountSpinner);
					    	
	                ArrayAdapter<String> adapter = new ArrayAdapter<String>(SymbolView.this, android.R.layout.simple_spinner_item, accounts);
	                
                    adapter.setDropDownViewResource(LayoutRes.spinnerDropdownItem);  
                                            
                    s.setAdapter(adapter);                
                  
                    if (accounts.length>0)
                    {
                    	int lastAccount=0;
                		
                		synchronized(AppHelper.prefsLock)
                	    {
                			SharedPreferences settings = getSharedPreferences("ChartProSettings", 0);
                			lastAccount=settings.getInt(selectedAccountIndexKey, 0);                			
                	    }      	
                    	
        	            // The saved index is clamped to the accounts received. For example, a
        	            // saved 3 with two accounts selects 1, and that selection fires the
        	            // account listener, which loads the positions.
        	            lastAccount=Math.min(lastAccount, accounts.length-1);
        	            
        	            s.setSelection(lastAccount);    
                    }
                    else
                    {
                    	// With no accounts the progress icon is hidden and a toast tells the user.
                    	hidePurchaseIcon();
                    	
                    	AppHelper.showToastResource(StringIds.noAccounts, Toast.LENGTH_LONG);
                    }
    			}
            }
            
	    });    	    		 
	}     

	@Override
	protected void checkInitialization()
	{
		// Base initialization runs first so isInitStarted lets refreshCurrentTab through. The
		// current tab is filled before loadSymbolsData goes over every stored symbol.
		super.checkInitialization();

		synchronized(loadedSymbols)
		{    	            	        
    		loadedSymbols.clear();
		}
		
		refreshCurrentTab();
		
		loadSymbolsData();
		
        ChartCore.getSettings().showChangesIfUpdated(this);     
        
        ChartCore.getSettings().showRatePrompt(this);	
	}
	
	@Override
	public void onError(final int requestId, final int type, final String info) 
    {
		boolean isOrderRequest=false;
		
    	synchronized(pendingOrderRequests)
    	{
    		// The remove result tells whether the failed request was a close order sent from the
    		// portfolio menu.
    		isOrderRequest=pendingOrderRequests.remove(Integer.valueOf(requestId));
    	}
    	
    	if (isOrderRequest)
    	{
    		runOnUiThread(new Runnable()
		    {
	            @Override
	            public void run()
	            {
                    TransactionErrorNotifier.showError(SymbolView.this, type, info);        		
	            }		            
		    });	
    	}
    	else
    	{
    		super.onError(requestId, type, info);		    		
    	}
    	
		runOnUiThread(new Runnable()
	    {
            @Override
            public void run()
            {
            	// Hides the progress icon whatever kind of request failed.
            	hidePurchaseIcon();                
            }
	    });	    	
    }     
    
    /**
     * Reply to the orders request in reloadPortfolio. It runs on the calling thread and only
     * touches the hub.
     */
    @Override
    public void onOrders(int requestId, Order[] orders)
    {    
		for (int i = 0; i < orders.length; i++) 
		{
			Order order=orders[i];			
			
			// Only orders still open are followed. This mirrors the unsubscription in
			// onOrders(Order[]).
			if (!order.isFinalStatus())
			{
				dataService.subscribeChart(new QuoteKey(order.getDataProvider(),
						  								order.getAccount(),
						  								order.getId()));
		    }
		}			
    }    
    
    @Override
	public void onChanged(String dataProvider)
	{		
		runOnUiThread(new Runnable()
 	    {
             @Override
             public void run()
             {
        		// The provider set changed, so the portfolio names are rebuilt, and a shown broker
        		// portfolio is reloaded.
        		buildPortfolioSpinner();
    				
            	refreshIfPortfolioTab();
             }
 	    });		
	}	
    
    @Override
    public void onPositions(final int requestId, final Position[] positions)
    {
		runOnUiThread(new Runnable()
	    {
            @Override
            public void run()
            {
            	hidePurchaseIcon();
            	
        		String dataProvider=null;
    			
    			synchronized(pendingRequests)
    			{
    				dataProvider=(String)pendingRequests.get(requestId);
    				
    				pendingRequests.remove(requestId);
    			}
    			
    			// Only a reply for the provider still shown replaces the adapter's positions.
    			// Their symbols are then subscribed and a refresh started.
    			if (dataProvider!=null&&portfolioAdapter.getSymbolFilter()!=null&&dataProvider.compareTo(portfolioAdapter.getSymbolFilter())==0)
    			{
            		portfolioAdapter.clear();		
					
					for (int i=0; i<positions.length; ++i)
					{
						portfolioAdapter.addPosition(positions[i]);
					}	            		  
					
					portfolioAdapter.notifyDataSetInvalidated();
                
					addSymbols(Arrays.asList(positions));
					
                    dataService.startRefreshThread();
    			}
            }
	    });  		
    }       
   
    @Override
    public void onAccountBalance(final int requestId, final PortfolioRow summary)
    {
        // The id is compared on the delivering thread, and only the matching summary is posted to
        // the UI.
        if (quoteRequestId==requestId)
        {
    		runOnUiThread(new Runnable()
    	    {
                @Override
                public void run()
                {
                	updatePortfolioSummary(summary);
                }
    	    });        	
        }        
    }  
    
    @Override
    public void onSearchResults(final int requestId, final SearchInfo[] results)        
    {
	    runOnUiThread(new Runnable()
	    {
            @Override
            public void run()
            {
            	synchronized(pendingSymbols)
    			{	
            		// For each result, finds the pending entry whose provider key equals the
            		// result's default provider code. The first match builds a replacement with
            		// the waiting symbol's code, swaps it in everywhere and returns, so at most
            		// one pending symbol is resolved per reply.
            		for(int i=0; i<results.length; ++i)
                    {
                    	SymbolDetails si=new SymbolDetails(results[i]);
                    	
                    	String srcCode=null;
                    	
                    	for (Iterator s=pendingSymbols.keySet().iterator(); s.hasNext();)
                    	{
                    		String dataProvider=(String)s.next();
                            					
    						if (dataProvider.compareTo(si.getDefaultProviderCode())==0)
    						{
    		                	srcCode=(String)pendingSymbols.get(dataProvider);
    		                		
    		                	pendingSymbols.remove(dataProvider);
    		                		
    		                	break;
    						}
                        }	            		
                    	
                    	if (srcCode!=null)
                    	{
    		                SymbolDetails newSi=new SymbolDetails(srcCode, si);	
        							
    						// The old details are read before replaceSymbol caches the new ones,
    						// so isAllowed compares the previous and the new entry. The workspace
    						// is saved only when that check passes.
    						SymbolDetails srcSi=SymbolDataCache.getInstance().get(newSi.getCode());
                            
    						replaceSymbol(newSi);							
                    			
    						quickWatchAdapter.refreshViewsFor(newSi.getCode());
    						portfolioAdapter.refreshViewsFor(newSi.getCode());
    						coinAdapter.refreshViewsFor(newSi.getCode());
                                
                            quickWatchAdapter.notifyDataSetInvalidated();
    						portfolioAdapter.notifyDataSetInvalidated();
    						coinAdapter.notifyDataSetInvalidated();
                           
                            if (ChartManager.getInstance().isAllowed(srcSi, newSi))
                        	{
                                saveHeaderSettings();
                        	}
                            
                            return;
                    	}
                    }
    			}
            }
            
	    });	 
    }   	
    
    @Override
    public void onAlertChanged(IAlert alert)
    {
        refreshAlerts();    	
    }    
    
    @Override
    public void onPreview(int requestId, OrderPreview preview)
    {    
    }    
    
    @Override
    public void onCancel(int requestId, boolean success)
    {        
    } 
    
    /**
     * Each quote is offered to all three adapters, and the portfolio totals are then recomputed.
     */
    @Override
    public void onQuotes(final SymbolQuote[] quotes)         
    {
		runOnUiThread(new Runnable()
	    {
            @Override
            public void run()
            {
            	hidePurchaseIcon();
            	
               	for (int i=0; i<quotes.length; ++i) 
            	{       		 
            		quickWatchAdapter.updateQuote(quotes[i]);  
    		   
            		portfolioAdapter.updateQuote(quotes[i]);    
    		   
            		coinAdapter.updateQuote(quotes[i]);
            	}
                             	                                                                              
            	updatePortfolioTotals(); 
            }
	    });
    }  
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {    
    	super.onActivityResult(requestCode, resultCode, data);

        // Results that arrive before initialization are handed to setPendingResult and not handled
        // here.
        if (!isInitStarted())
        {     
        	setPendingResult(new ActivityResultData(requestCode, resultCode, data));
        	
        	return;
        }        
        
        switch (requestCode)
        {
	        case REQUEST_SEARCH:
	        { 
	        	int tabIndex=tabHost.getCurrentTab();
	        	
	        	SymbolListAdapter adapter=null;
	        		
		        // Only the quick-watch and coin tabs take search results. Any other tab ignores
		        // them.
		        switch (tabIndex)
		        {    	
		                case 0:    
		                	adapter=quickWatchAdapter;
		                	
		                	break;   
		                case 3:    
		                	adapter=coinAdapter;
		                	
		                	break;
	           }

	        	
	        	if (adapter!=null&&resultCode == RESULT_OK)
	        	{        
	        		SearchInfo[] results=SearchInfo.convert((Parcelable[])data.getParcelableArrayExtra("ActivityResult"));

	        		ArrayList<String> symbols=new ArrayList<String>();

	        		for(int i=0; i<results.length; ++i)
	                {       	
		                SymbolDetails si=SymbolDataCache.getInstance().createFromSearch(results[i]);
		                
		                // Codes already in the list show a toast and are skipped. Each new one is
		                // sorted in at once and collected for a single subscription and save after
		                // the loop.
		                if (!adapter.containsItem(si.getCode()))
		                {
		                    adapter.add(si.getCode());
		                	
		                	applySortOrder(tabIndex);
		                	
		                    adapter.notifyDataSetChanged();
		                    
		                    onSymbolAdded(si);		
		                    
		                    symbols.add(si.getCode());
		                }
		                else
		                {
		                	AppHelper.showToastResource(StringIds.symbolExists, Toast.LENGTH_SHORT);
		                }		
	                }
	                
	        		if (symbols.size()>0)
	        		{	                
		                addSymbolsToList(symbols);		      

		            	saveHeaderSettings();
		                
		                dataService.startRefreshThread();
	        		}
	        	}	        	   
	        }	        	
            break;
	        case REQUEST_ADD_SYMBOL:
	        { 
            	if (resultCode == RESULT_OK)
            	{        
            		SearchInfo[] results=SearchInfo.convert((Parcelable[])data.getParcelableArrayExtra("ActivityResult"));
            		
        	   		// Only the first search result is used, and it goes straight into the add
        	   		// transaction flow.
        	   		SymbolDetails si=SymbolDataCache.getInstance().createFromSearch(results[0]);			      
	         	
        	   		String symbol=si.getCode();
        	   		
    	        	openAddTransaction(symbol);	        	
            	}		        	   
	        }	        	
            break;	            
	        case REQUEST_ADD_TRANSACTION:
	        { 
	        	handleTradeResult(resultCode, data);
	        }	        	
            break;
	        case REQUEST_ADD_DIVIDEND:
	        { 
	        	handleTradeResult(resultCode, data);
	        }	        	
            break;	            
	        case REQUEST_TRANSACTION_LIST:
	        {        	        		
	        	if (resultCode == RESULT_OK)
	        	{
		            String dataProvider=portfolioAdapter.getSymbolFilter(); 
		            
		            AccountState spec=null;
		            
		            if (dataProvider!=null)
		            {
		            	spec=ChartManager.getInstance().getDetails(dataProvider);
		            }
	             
		            // Edited transactions are applied only to local portfolios or to providers
		            // whose account state is locked.
		            if (spec!=null&&!spec.isLocked())
		            {
		            	break;
		            }
		            
                    String position=data.getStringExtra("symbol"); 
		        				
					PortfolioTransaction[] transactions=PortfolioTransaction.getTransactions((Parcelable[]) data.getParcelableArrayExtra("transactions"));
					
	        		// An empty transaction list means the position was cleared. Every position
	        		// with that symbol is removed and the symbol released.
	        		if (transactions.length>0)
	        		{
	    				portfolioAdapter.findPosition(position).replaceTransactions(Arrays.asList(transactions));
	        		}
	        		else
	        		{	        			
	        			List<Position> dropList=new ArrayList();
	        			
	        			Position[] positions=portfolioAdapter.getPositions();
	        			
	        			int phnl=positions.length;
	        			for (int f=0; f<phnl; f++)
        				{
	        				Position pos=positions[f];
	        				
	         			   	if (pos.getSymbol().compareTo(position)==0)
	        			   	{
	         			   		dropList.add(pos);
	        			   	}	         				
        				}	
        			
	        			for (Iterator ii=dropList.iterator();ii.hasNext();)
	        			{
	        				Position rem=(Position)ii.next();
	        				
	        				portfolioAdapter.removeItem(rem);  		        				
	        			}				 
	        			
	        		    removeSymbol(position);            	     
	        		}				
					
                    refreshPortfolio();
                    
                    saveHeaderSettings();
	        	}
	        }	        	
            break;
	        case REQUEST_SET_SPLIT:
	        {        	        		
	        	if (resultCode == RESULT_OK)
	        	{
                    String symbol=data.getStringExtra("symbol");     
                    
                    Position position=portfolioAdapter.findPosition(symbol);
                    
                    // The split factor defaults to 1 when the extra is missing, which leaves the
                    // position unchanged.
                    position.applySplit(data.getDoubleExtra("ActivityResult", 1.));
                    
                    refreshPortfolio();
                    
                    saveHeaderSettings();
	        	}
	        }	        	
            break;	 
            
	        case REQUEST_SYMBOL_DETAILS:
	        {        	        		
	        	if (resultCode == RESULT_OK)
	        	{
                    quickWatchAdapter.notifyDataSetChanged();    
                    portfolioAdapter.notifyDataSetChanged();
                                
                    // The details screen may have changed the stored sort orders, so they are read
                    // again and reapplied.
                    refreshHeaderSortIcons();
                    
	                if (data!=null&&data.hasExtra("setDataProviderCodeMode"))
	                {
	                	refreshData();
	                }
	        	}
	        }	        	
            break;	
            
	        case REQUEST_ALERT_EDITOR:
	        {        	        		

	        	refreshAlerts();
	        }	        	
            break;
            
	        case REQUEST_MANAGE_LISTS:
	        {                    		        	
	        	refreshCurrentTab();
	        }	        	
            break;            
            
	        case REQUEST_MANAGE_DROPDOWN:
	        {                    		        	
	        	// The list names may have changed, so the current tab's spinner is rebuilt and
	        	// reselected.
	        	switch (tabHost.getCurrentTab())
	            {    	
	                case 0:    
	                	{
	                		buildQuickWatchSpinner();
	    	            	updateQuickWatchSpinner();                	
	                    }
                		break; 	                    	                		
	                case 1:    
	                	{
	                		buildPortfolioSpinner();
	    	            	updatePortfolioSpinner();               	
	                    }
                		break;
	            }  
	        }	        	
            break;                             	
            
		    case 1001:
		    // returned from the general settings screen
		    { 	        	
	 	        // After general settings, totals and sort icons are refreshed, and the alert
	 	        // monitor is started if it is not running.
	 	        updatePortfolioTotals();
	 	        
	 	        refreshHeaderSortIcons();
	    		
	    		if (!AlertManager.isMonitorRunning(this))
	    		{        		          
		        	AlertManager.startMonitor(this); 
	    		}       
		    }
            break; 	 
            
		    case 1010:
		    {
		    	refreshData();
		    }
		    break;
		    
		    case 1024:
		    // chart asks to move to the next or previous symbol of the list
		    {
		    	// The chart asks for the next or previous symbol, and navigateSymbol opens it.
		    	if (resultCode == RESULT_OK&&data.hasExtra("ActivityResult"))
		    	{
		    		navigateSymbol(SymbolAction.fromValue(data.getIntExtra("ActivityResult", 0)));
		    	}
		    }
		    break;
		    
		    case 1025:
		    {
		    	if (resultCode == RESULT_OK)
		    	{
		    		// A confirmed result restarts the app.
		    		restartApp();
		    	}
		    }
		    break;
		        
            default: 		
            	break;
        }
    }    
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		setAppName("Main");
		
        super.onCreate(savedInstanceState);      
        setContentView(LayoutRes.symbolView);  
        
        // A force_exit extra ends the activity and the whole process at once.
        if (getIntent().hasExtra("force_exit"))
        {
            finish();
            
            System.exit(0);
        }        
       
        // The hub must exist before the list setup runs, because refreshCurrentTab and the
        // listeners use it.
        dataService=new SubscriptionHub(ServiceRequestQueue.getInstance());

        dataService.setQuoteListener(this); 
        dataService.setPortfolioListener(this);
        
        dataService.start();
        
        getAdsManager().enableActionBar();   
        
      	// Tabs come first because loadHeaderSortIndex counts tabs and every list setup reads the
      	// current tab. The shared spinner's listener is attached before the list setups can select
      	// a list.
      	setupTabs();
        setupSpinner();       
		setupQuickWatchList(); 
        setupPortfolioList();
        setupAlertList();
        setupCoinList(); 
        initializeAds(ViewIds.adView);    
        fillSubHeader();        
        ChartManager.getInstance().addListener(this);    
        
        ProviderHolder.MiscProvider mp=ProviderHolder.getProvider();
        
        if (mp!=null)
        {
        	mp.showActivity(this);
        }        
    }     
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(MenuRes.symbolViewMenu, menu);
       
        return super.onCreateOptionsMenu(menu);     
    }
    
    @Override
    public void onDestroy()
    {    
        super.onDestroy();    

        AlertManager.removeListener(this);
        
        ChartManager.getInstance().removeListener(this);
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	int itemId = item.getItemId();
    	
    	if (itemId==ViewIds.menuAdd) 
    	{    		
            Intent i=new Intent(this, AddSymbol.class);
 	    
            // Each tab maps to its own request code. On the portfolio tab a broker provider that
            // isn't loaded, like the alerts tab, gets -1, and no screen opens.
            int requestCode=REQUEST_SEARCH;

            switch (tabHost.getCurrentTab())
            {    

                case 0:                	            	    
                	i.putExtra(AddSymbol.EXTRA_QUICK_WATCH, true);                	
                	
   	    		    break;
                case 1:
	         	    requestCode=REQUEST_ADD_SYMBOL;      
	         	    
	         	    if (portfolioAdapter.getSymbolFilter()!=null)
	         	    {
			        	i.putExtra(AddSymbol.EXTRA_DATA_PROVIDER, portfolioAdapter.getSymbolFilter());
	         	    }
	         	    
	         	    if (portfolioAdapter.getSymbolFilter()!=null&&!ChartManager.getInstance().isLoaded(portfolioAdapter.getSymbolFilter()))
         		    {
         			    requestCode=-1;
         		    }
         		    
                    break;
                case 3:        
                	i.putExtra(AddSymbol.EXTRA_DATA_PROVIDER, ChartManager.getInstance().findNameOf(InstrumentType.Coin)); 
                	
                	break;
                default:
                	requestCode=-1;
            }
            
            if (requestCode>=0)
            {
         	    startActivityForResult(i, requestCode); 
            }
    	}
    	else if (itemId==ViewIds.menuRefresh) 
        {
    		// Restarts quote polling and reloads a shown broker portfolio.
    		dataService.startRefreshThread();  
    		
    		refreshIfPortfolioTab();
        }    	
    	else if (itemId==ViewIds.menuManageLists) 
    	{    	
            Intent i=new Intent(this, ManageSymbolLists.class);
        
            i.putExtra("dropdownType", tabHost.getCurrentTab());
       
            startActivityForResult(i, REQUEST_MANAGE_LISTS);            
    	}    	 
    	else if (itemId==ViewIds.menuSettings) 
    	{    	
    	    startActivityForResult(new Intent(this, GeneralSettings.class), 1001);            
    	}         	
    	else if (itemId==ViewIds.menuTutorials) 
    	{    	
    	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE_URL)));            
    	}        	
        else if (itemId==ViewIds.menuAbout) 
        {
        	startActivity(new Intent(this, About.class));
        } 
        else if (itemId==ViewIds.menuExit) 
        {        		 
        	AppHelper.runAfterConfirm(this, new Runnable()
			{
        		@Override
		        public void run() 
		        {		        	
					// Workspace sync is stopped before the activity finishes.
					ChartCore.getSettings().stopWorkspaceSync();
					
					finish();
		        }
			});	            	 	
        } 		     
        else if (itemId==ViewIds.menuRemoveAlerts) 
    	{    	
    		if (2==tabHost.getCurrentTab())
    		{
    			deleteSelectedAlerts();
    		}
    	}             
        else if (itemId==ViewIds.menuPurchase) 
        {
        	startActivity(new Intent(this, PurchasePackagesScreen.class));
        }	
    	
        return super.onOptionsItemSelected(item);
    }    
	
    /**
     * Quotes and the order subscription are dropped and the hub stopped. loadedSymbols is kept, so
     * onResume can subscribe the same set again.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

		synchronized(loadedSymbols)
		{			
			if (loadedSymbols.size()>0)
			{
                dataService.unsubscribeAll();
			}
		}		

		unsubscribeAll();

	    dataService.stop();   
    }    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	MenuItem addItem=menu.findItem(ViewIds.menuAdd);
    	MenuItem removeAlertItem=menu.findItem(ViewIds.menuRemoveAlerts);
      	MenuItem manageItem=menu.findItem(ViewIds.menuManageLists);

        // Alerts hide the add item and show remove, and the coin tab hides list management,
        // because it has only one list.
        switch (tabHost.getCurrentTab())
        {           	
                case 0:                  
                	addItem.setTitle(StringIds.addSymbol);
                	addItem.setVisible(true);
                	
                	removeAlertItem.setVisible(false);
                	manageItem.setVisible(true);
                    break;   
                case 1:                  
                	addItem.setTitle(StringIds.addTransaction);  
                	addItem.setVisible(true);
                	
                	removeAlertItem.setVisible(false);
                	manageItem.setVisible(true);
                	break;                   	
                case 2:            
                	addItem.setVisible(false);
                	
                	removeAlertItem.setVisible(true);
                	manageItem.setVisible(false);
                	break;  
                case 3:     
                	addItem.setTitle(StringIds.addSymbol);  
                	addItem.setVisible(true);
                	
                	removeAlertItem.setVisible(false);
                	manageItem.setVisible(false);
                	break;    	
        }	 

        return super.onPrepareOptionsMenu(menu);
    }	
   
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
                
        // Restores the chart position and tab. Moving tabHost fires its listener, which reloads
        // the tab content.
        selectedSymbolIndex=savedInstanceState.getInt(selectedSymbolIndexKey);
        
        currentTab=savedInstanceState.getInt("selectedTab");
        
        if (tabHost != null)
        {
            if (tabHost.getChildCount() > 0)
            {
            	tabHost.setCurrentTab(currentTab);
            }
        }        
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();                
		
		synchronized(loadedSymbols)
		{	
			// Resubscribes what onPause left in loadedSymbols, but only after initialization.
			// Before that, checkInitialization does the loading.
			if (loadedSymbols.size()>0&&isInitStarted())
			{        		
				dataService.subscribeQuotes(
					(SymbolDetails[])loadedSymbols.toArray(new SymbolDetails[loadedSymbols.size()]));
			}
		}
        
        requestPortfolioData();               
       
        dataService.start();  
        
        dataService.startRefreshThread();	
    }   	
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);   
        
        outState.putInt(selectedSymbolIndexKey, selectedSymbolIndex);
        outState.putInt("selectedTab", currentTab);
    }
    
    @Override
    public void onClose(final int requestId, final boolean isFinalStatus)
    {
		runOnUiThread(new Runnable()
		{
		    @Override
		    public void run()
		    {	  
		    	// The request is finished, so later errors with this id go to default handling.
		    	synchronized(pendingOrderRequests)
		    	{
			    	pendingOrderRequests.remove(Integer.valueOf(requestId));
		    	}
		    	
			    if (isFinalStatus)
		    	{
	        		refreshIfPortfolioTab();
		    	}
		    }
		    
		});
    }       
    
   @Override
   public void onPortfolioRows(final PortfolioRow[] summaries)
   {
		runOnUiThread(new Runnable()
	    {
            @Override
            public void run()
            {
                for (int i=0; i<summaries.length; ++i)
                {
            		// Rows are applied only on the portfolio tab and only for the provider and
            		// account shown.
            		if (tabHost.getCurrentTab()==1)
            		{
   	            		if (portfolioAdapter.getSymbolFilter()!=null&&portfolioAdapter.getSymbolFilter().compareTo(summaries[i].getDataProvider())==0&&
   	            			portfolioAdapter.getAccountFilter()!=null&&portfolioAdapter.getAccountFilter().compareTo(summaries[i].getAccount())==0)
                        {
	            			// A changed balance reloads the positions when ChartManager has no
	            			// Orders entry for the provider, so order pushes don't already cover
	            			// the change.
	            			if (lastPortfolioSummary!=null&&
	        				    Math.abs(lastPortfolioSummary.amount-summaries[i].amount)>0.0&&
	        				    lastPortfolioSummary.getDataProvider().compareTo(summaries[i].getDataProvider())==0&&
	            		        lastPortfolioSummary.getAccount().compareTo(summaries[i].getAccount())==0&&
	            		        !ChartManager.getInstance().hasEntry(lastPortfolioSummary.getDataProvider(), DataCategory.Orders))
                        	{    
                        		reloadPortfolio(false);
                        	}
                    		
		            		updatePortfolioSummary(summaries[i]);
                        
                        }	  
            		}
                }		              
            }
	    });   	                
   } 
    
    @Override
    public void onSend(int scannerId, String error)
    { 		
    } 
    


	/**
	 * Read-only view of the current tab's list, so navigateSymbol treats string lists and position
	 * lists alike.
	 */
	private interface SymbolProvider
	{
		int getCount();
		String getSymbol(int index);
	}		
}
