package com.ralvevex.ChartProCommon.Portfolio;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.ColorIds2;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.MenuRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;
import com.ralvevex.ChartProCommon.Service.HistoryRequest;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.OrderPreview;
import com.ralvevex.ChartProCommon.Service.OrderResponseHandler;

/**
 * Handles order list
 */
public class OrderList extends BaseAdActivity
implements OrderResponseHandler
{
	/**
	 * Data provider  
	 */
	private String dataProvider;
	
	/**
	 * User account
	 */
	private String userAccount;
	
	/**
	 * Order request
	 */
	private HistoryRequest orderRequest;
	
	/**
	 * Adds a table header view to the data table
	 */
	private void addTableHeader()
	{
		// Add header row
		ViewGroup orderTable = (ViewGroup)findViewById(ViewIds.orderTable);
		
		// Inflate order row
		ViewGroup headerRow = (ViewGroup)getLayoutInflater().inflate(
				LayoutRes.orderRow, null, false);
		
		// Change background color
		headerRow.setBackgroundResource(ColorIds2.headerBackground);
		
		// Set data to table row
		OrderAdapter.bindRow(headerRow,
				getString(StringIds.headerType), getString(StringIds.headerSymbol),
				getString(StringIds.headerStatus), getString(StringIds.headerSide),
				getString(StringIds.headerQuantity), getString(StringIds.headerPrice),
				getString(StringIds.headerDate));
		
		// Set header style (bold)
		for (int i = 0; i < headerRow.getChildCount(); i++)
		{
			// Get text view
			View c = headerRow.getChildAt(i);
			// Only TextView children get the bold style; any other child view is left as inflated.
			if (c instanceof TextView)
			{
				// Set header style
				TextView tv = (TextView)c;
				// Passing the current typeface keeps its family and only adds bold.
				tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
			}
		}
		
		// Add header to table
		orderTable.addView(headerRow, 0);
	}
	
	/**
	 * Loads user orders
	 */
	private void loadOrders()
	{
		// Check for order filter
		if (orderRequest != null)
		{
			// Load order history
			ServiceRequestQueue.getInstance().orderHistory(orderRequest, this);
		}
		
		else
		{		
			// Request current orders
			ServiceRequestQueue.getInstance().orders(dataProvider, userAccount, this);
		}
		
		// Display purchase icon
		showPurchaseIcon();
	}
	
	/**
	 * @see OrderResponseHandler#onOrders(Order[])
	 */
	@Override
	public void onOrders(Order[] o)
	{}
	
	/**
	 * @see OrderResponseHandler#onCancel(int, boolean)
	 */
	@Override
	public void onCancel(int requestId, boolean result) 
	{}
	
	/**
	 * Not supported
	 * @see OrderResponseHandler#onPreview(int, OrderPreview)
	 */
	@Override
	public void onPreview(int requestId, OrderPreview symbol) 
	{}

	/**
	 * Not supported
	 * @see OrderResponseHandler#onSend(int, java.lang.String)
	 */
	@Override
	public void onSend(int requestId, String text) 
	{}

	/**
	 * Not supported
	 * @see OrderResponseHandler#onUserAccounts(int,
	 * java.lang.String[])
	 */
	@Override
	public void onUserAccounts(int requestId, String[] names)
	{}
	
	/**
	 * Not supported
	 * @see OrderResponseHandler#onClose(int, boolean)
	 */
	@Override
	public void onClose(int requestId, boolean value) 
	{}

	/**
	 * Not supported
	 * @see OrderResponseHandler#onPortfolioRows(PortfolioRow[])
	 */
	@Override
	public void onPortfolioRows(PortfolioRow[] rows) 
	{}

	/**
	 * Not supported
	 * @see OrderResponseHandler#onPositions(int, Position[])
	 */
	@Override
	public void onPositions(int requestId, Position[] positions)
	{}

	/**
	 * Not supported
	 * @see OrderResponseHandler#onAccountBalance(int, PortfolioRow)
	 */
	@Override
	public void onAccountBalance(int requestId, PortfolioRow total)
	{}

	/**
	 * @see OrderResponseHandler#onOrders(int, Order[])
	 */
	@Override
	public void onOrders(int requestId, final Order[] orders)
	{
		// The request id is not checked, so every reply replaces the whole adapter on the UI
		// thread, and an empty array shows an empty list. The purchase icon shown by loadOrders is
		// hidden once the list arrives.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Create adapter
				OrderAdapter adapter = new OrderAdapter(OrderList.this, orders);
				((ListView)findViewById(ViewIds.orderList)).setAdapter(adapter);
				
				// No more purchase icon
				hidePurchaseIcon();
			}
		});
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Refresh data
		loadOrders();
	}
	
	/**
	 * @see BaseAdActivity#checkInitialization()
	 */
	@Override
	protected void checkInitialization()
	{
		// Pass to parent
		super.checkInitialization();
		
		// Load orders
		loadOrders();
	}
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Log event
		setAppName("OrderList");
		
		// Pass to parent
		super.onCreate(savedInstanceState);
		
		// Set screen layout
		setContentView(LayoutRes.orderList);
		
		// Set title
		ToolbarPanel adsManager = getAdsManager();
		adsManager.setTitleRes(StringIds.orders);
		
		// Activate back icon
		adsManager.setBackVisible(true);
		
		// Get data provider and account
		Intent intent = getIntent();
		// These keys must match the ones OrderSearch puts. Without an orderRequest extra,
		// loadOrders asks for the current orders of dataProvider and userAccount instead of
		// history.
		dataProvider = intent.getStringExtra("dataProvider");
		userAccount = intent.getStringExtra("userAccount");
		orderRequest = (HistoryRequest)intent.getSerializableExtra("orderRequest");
		
		// Add list item listener
		final ListView list = (ListView)findViewById(ViewIds.orderList);
		// Adapter items are Order objects. The order goes out under "_order", the key OrderDetails
		// reads. It is started for a result so onActivityResult reloads the list when details
		// closes, whatever the result code, which brings in any cancel made there.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// Handle click
			public void onItemClick(AdapterView parent, View view, int position,
					long id)
			{
				// Get the order
				Order o = (Order)list.getAdapter().getItem(position);
				
				// Create order details activity
				Intent orderDetails = new Intent(OrderList.this,
						OrderDetails.class);
				
				// Set order details
				orderDetails.putExtra("_order", (Parcelable)o);
				
				// Start activity
				startActivityForResult(orderDetails, 1);
			}
		});
		
		// Add table header
		addTableHeader();
	}
	
	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        // Inflate menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuRes.orderList, menu);
        
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        // Handle item selection
		if (item.getItemId() == ViewIds.refresh)
		{
			// Refresh order list
			loadOrders();
		}
	    
		// Refresh still falls through to the parent, and the parent's return value is passed on.
		return super.onOptionsItemSelected(item);
	}
}
