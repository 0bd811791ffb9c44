package com.ralvevex.ChartProCommon.Portfolio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.market.AccountState;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.QuoteKey;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.SubscriptionHub;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.OrderPreview;
import com.ralvevex.ChartProCommon.Service.OrderResponseHandler;

/**
 * Displays the order details
 */
public class OrderDetails 
extends BaseAdActivity
implements OrderResponseHandler
{
	/**
	 * The order details
	 */
	private Order order;
	
	/**
	 * The order details subscription
	 */
	private SubscriptionHub orderSubscription;
	
	/**
	 * The details view
	 */
	private View detailsView;
	
	/**
	 * The cancel request id
	 */
	private int cancelRequestId;
	
	/**
	 * Updates the order details
	 */
	private void updateDetails(boolean highlight)
	{
		// Get the symbol details
		SymbolDetails sd = SymbolDataCache.getInstance().get(order.getSymbol());
		
		// Set symbol
		setTextIfPresent((TextView)findViewById(ViewIds.symbolName),
				sd.getDisplayName());
		
		// Set order details
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderId),
				order.getId());
		
		// Set status
		TextView txtStatus = (TextView)detailsView.findViewById(ViewIds.orderStatus);
		// Status is read once and drives the label, its colour and the cancel button. The button
		// is shown only while the order is Open, Pending, PartiallyFilled or Submitted.
		OrderStatus status = order.getStatus();
		setTextIfPresent(txtStatus,
				OrderFormatter.getStatusLabel(this, order.getStatus()));
		// highlight is true only for the first render from onCreate; live updates redraw with
		// false.
		OrderFormatter.applyStatusColor(txtStatus, status, highlight);
		
		// Set order type
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderType),
				OrderFormatter.getOrderTypeLabel(this, order.getType()));
		
		// Set asset type
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderClass),
				OrderFormatter.getAssetTypeLabel(this, order.getOrderClass()));
		
		// Set side
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderSide),
				OrderFormatter.getSideLabel(this, order.getSide()));
		
		// Set quantity
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderQuantity),
				OrderFormatter.formatPrice(order.getQuantity()));
		
		// Set price
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderPrice),
				OrderFormatter.formatPrice(order.getPrice()));
		
		// Set exchange
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderExchange),
				order.getExchange());
		
		// Set duration
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderDuration),
				OrderFormatter.getTimeInForceLabel(this, order.getDuration()));
		
		// Set stop price
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderStopPrice),
				OrderFormatter.formatPrice(order.getStopPrice()));
		
		// Set option type
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderOptionType),
				OrderFormatter.getOptionRightLabel(this, order.getOptiontype()));
		
		// Set expiration date
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderExpirationDate),
				order.getExpirationDate());
		
		// Set avg. fill price
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderAvgFillPrice),
				OrderFormatter.formatPrice(order.getAvgFillPrice()));

		// Set exec. quantity
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderExecutedQuantity),
				OrderFormatter.formatPrice(
						order.getExecutedQuantity()));
		
		// Set execution exchange
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderExecutionExchange),
				order.getExecutionExchange());
		
		// Set remaining quantity
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderRemainingQuantity),
				OrderFormatter.formatPrice(
						order.getRemainingQuantity()));
		
		// Set last price
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderLastPrice),
				OrderFormatter.formatPrice(order.getLastPrice()));
		
		// Set last quantity
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderLastQuantity),
				OrderFormatter.formatPrice(order.getLastQuantity()));
		
		// Set date
		setTextIfPresent((TextView)detailsView.findViewById(ViewIds.orderTime),
				OrderFormatter.formatDate(order.getTime()));
		
		// Update cancel button
		boolean canCancel = status == OrderStatus.Open ||
				status == OrderStatus.Pending ||
				status == OrderStatus.PartiallyFilled ||
				status == OrderStatus.Submitted;
		((Button)findViewById(ViewIds.cancelButton))
				.setVisibility(canCancel ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Updates the given text view if it exists
	 * @param	tv							Text view
	 * @param	text						Text to display
	 */
	private void setTextIfPresent(TextView tv, String text)
	{
		// Only if present
		if (tv != null)
		{
			// Set the text
			tv.setText(text);
		}
	}
	
	/**
	 * @see OrderResponseHandler#onOrders(Order[])
	 */
	@Override
	public void onOrders(final Order[] o)
	{
		// Updates may arrive off the UI thread, so the held order and the views are only touched
		// inside this runnable. A match needs both the id and the data provider to be equal. The
		// first match replaces the held order and the rest of the array is skipped. An empty array
		// or no match leaves the screen as it is.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Check all orders
				for (int i = 0; i < o.length; i++)
				{
					// Check for requested order
					if (o[i].getId().compareTo(order.getId()) == 0 &&
						o[i].getDataProvider().compareTo(
								order.getDataProvider()) == 0)
					{
						// Save order update
						order = o[i];
						
						// Update order details
						updateDetails(false);
						
						// Done
						return;
					}
				}
			}
		});
	}
	
	/**
	 * @see OrderResponseHandler#onCancel(int, boolean)
	 */
	@Override
	public void onCancel(final int requestId, final boolean b) 
	{
		// Only the result for the cancel this screen last sent is shown. The id is then reset to
		// -1, so a repeated reply for it raises no second toast.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Check request id
				if (cancelRequestId == requestId)
				{
					// Display result
					AppHelper.showToastResource(
							b ? 
							StringIds.orderCanceled :
							StringIds.orderNotCanceled,
							Toast.LENGTH_LONG);
						
					// No more request
					cancelRequestId = -1;
				}
			}
		});
	}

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
	 * @see OrderResponseHandler#onOrders(int, Order[])
	 */
	@Override
	public void onOrders(int requestId, Order[] orders) 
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
	 * @see BaseAdActivity#onError(int, int, java.lang.String)
	 */
	@Override
	public void onError(int requestId, final int errorCode, final String errorMessage)
	{
		// Check for cancel
		if (requestId == cancelRequestId)
		{
			// Errors for the pending cancel are shown here on the UI thread, and all others go to
			// the parent. cancelRequestId is left unchanged, so a later cancel result with the
			// same id still shows its toast.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Display error
					TransactionErrorNotifier.showError(
							OrderDetails.this, errorCode, errorMessage);
				}
			});
		}
		
		else
		{
			// Pass to parent
			super.onError(requestId, errorCode, errorMessage);
		}
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Log event
		setAppName("OrderDetails");
		
		// Pass to parent
		super.onCreate(savedInstanceState);
		
		// Set screen layout
		setContentView(LayoutRes.orderDetails);
		
		// Set title
		ToolbarPanel adsManager = getAdsManager();
		adsManager.setTitleRes(StringIds.orderDetails);
		
		// Activate back icon
		adsManager.setBackVisible(true);
		
		// Get the order details
		order = getIntent().getParcelableExtra("_order");
		
		// Get the account details
		AccountState ad = ChartManager.getInstance().
				getDetails(order.getDataProvider());
		
		// Determine layout
		int layoutId = ad != null ? ad.getRevision() : 
			LayoutRes.orderDetailsDefault;
		
		// Add details view
		ViewGroup details = (ViewGroup)findViewById(ViewIds.detailsContainer);
		// The details layout is inflated with the container for its layout params but not
		// attached, then added explicitly. updateDetails looks up its fields inside detailsView,
		// while the symbol name and cancel button are found on the activity layout. When account
		// details exist, getRevision() is used directly as the layout resource id.
		detailsView = LayoutInflater.from(this)
				.inflate(layoutId, details, false);
		details.addView(detailsView);
		
		// Update order details
		updateDetails(true);
		
		// Add cancel listener
		((Button)findViewById(ViewIds.cancelButton))
				.setOnClickListener(new View.OnClickListener()
		{
			// Handle click
			public void onClick(View view)
			{
				// Ask for cancel confirmation
				AlertDialog.Builder b = new AlertDialog.Builder(OrderDetails.this);
				b.setTitle(StringIds.cancelOrderTitle);
				b.setMessage(StringIds.cancelOrderQuestion);
				
				// Add cancel button
				b.setPositiveButton(StringIds.cancelOrder,
						new DialogInterface.OnClickListener() 
				{
					// The returned id is stored so onCancel and onError can pick out replies
					// to this cancel. Confirming again overwrites it, so only the latest cancel is
					// reported.
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Cancel order
						cancelRequestId = ServiceRequestQueue.getInstance().cancelOrderRequest(order.getDataProvider(),
								order.getId(), OrderDetails.this);
					}
				});
				
		        // No button clicked handler 
		        b.setNegativeButton(StringIds.no, null);
				
				// Display dialog
				b.create().show();
			}
		});
		
		// Start order monitoring
		orderSubscription = new SubscriptionHub(ServiceRequestQueue.getInstance());
		// Monitoring starts after the first render, so the parcelled order is shown first and
		// later updates replace it. The key joins data provider, account and order id.
		orderSubscription.subscribeChart(
				new QuoteKey(order.getDataProvider(),order.getAccount(),order.getId()));
		orderSubscription.setPortfolioListener(this);
		orderSubscription.start();
		orderSubscription.startRefreshThread();
	}
	
	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Pass to parent
		super.onDestroy();
		
		// Stop order monitoring
		orderSubscription.stop();
		// This is the only place the hub is closed; the field is then cleared.
		orderSubscription = null;
	}
}
