/*
 * Shows an order-entry form for one symbol and submits it through ServiceRequestQueue. onCreate
 * reads the intent extras and the provider's AccountState. The setup methods then fill the side,
 * order-type, time-in-force and account spinners, either from that state or from built-in
 * defaults, and loadAssetType must run before setupSides. buildOrderRequest turns the visible
 * fields into an OrderRecord, which is previewed when the provider is running and sent otherwise.
 * pendingRequestId ties the asynchronous onPreview, onSend and onError callbacks to the latest
 * request, and a placed order finishes the activity with its id as the result.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.OptionType;
import com.ralvevex.ChartProCommon.Service.OrderPreview;
import com.ralvevex.ChartProCommon.Service.OrderRecord;
import com.ralvevex.ChartProCommon.Service.OrderResponseHandler;
import com.ralvevex.ChartProCommon.Service.QuoteResponseHandler;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.market.AccountState;

/**
 * Implements both handler interfaces so the queue can report quotes and order results back here;
 * each callback that touches views posts its work through runOnUiThread.
 */
public class AddOrder extends BaseAdActivity implements OrderResponseHandler, QuoteResponseHandler
{
    private String m_symbol;
    private String m_dataProvider;
    /**
     * Stays null when the launching intent has no userAccount extra; it is copied into the
     * OrderRecord and into the success result.
     */
    private String m_userAccount;
    /**
     * Taken from the first entry of the provider's getLots(), or None when there is no provider
     * state.
     */
    private com.ralvevex.ChartProCommon.Portfolio.AssetType assetType;
    /**
     * Choices behind the side, time-in-force and order-type spinners; each spinner position
     * indexes the matching array, so array order must match the label order built from it.
     */
    private com.ralvevex.ChartProCommon.Portfolio.OrderAction[] orderActions;
    private com.ralvevex.ChartProCommon.Portfolio.TimeInForce[] timeInForces;
    private OrderType[] orderTypes;
    /**
     * Latest quote delivered to onQuotes; passed as the last OrderRecord argument and null until a
     * quote arrives.
     */
    private SymbolQuote account;
    /**
     * Id returned by the most recent preview or send call; callbacks carrying any other id are
     * ignored, or for errors passed to the base class. It is 0 before anything is submitted.
     */
    private int pendingRequestId;
    /**
     * Provider capabilities from ChartManager.getDetails; null when no dataProvider extra was
     * given, which switches every setup method to its defaults.
     */
    private AccountState formData;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setAppName("AddOrder");
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.addOrder);

        ToolbarPanel adsManager = getAdsManager();
        adsManager.setTitleRes(StringIds.addOrderTitle);
        adsManager.setBackVisible(true);
        m_symbol = getIntent().getStringExtra("symbol");
        m_dataProvider = getIntent().getStringExtra("dataProvider");
        m_userAccount = getIntent().hasExtra("userAccount") ? getIntent().getStringExtra("userAccount") : null;

        // The symbol must already be in SymbolDataCache, since its details are dereferenced below
        // without a null check.
        SymbolDetails details = SymbolDataCache.getInstance().get(m_symbol);
        formData = m_dataProvider != null ? ChartManager.getInstance().getDetails(m_dataProvider) : null;

        ((TextView)findViewById(ViewIds.symbolText)).setText(details.getDisplayName());

        // Order matters: these methods read formData, and the default side list built in
        // setupSides depends on the assetType set by loadAssetType.
        loadAssetType();
        setupSides();
        setupOrderTypes();
        setupTimeInForce();
        setupAccount();

        ((Button)findViewById(ViewIds.okButton)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OrderRecord request = buildOrderRequest();

                // buildOrderRequest shows a toast and returns null when a field is invalid, so
                // nothing is queued then; isInitStarted is the base class's gate on submitting.
                if (request != null && isInitStarted())
                {
                    // With the provider running, the order is only previewed here and is sent from
                    // the preview dialog; otherwise it goes straight to sendOrderRequest.
                    if (ChartManager.getInstance().isRunning(m_dataProvider))
                    {
                        pendingRequestId = ServiceRequestQueue.getInstance().previewOrderRequest(request, AddOrder.this);
                    } else
                    {
                        pendingRequestId = ServiceRequestQueue.getInstance().sendOrderRequest(request, AddOrder.this);
                    }

                    // Disabled to block duplicate submissions; onPreview, onError and a failed
                    // onSend enable it again.
                    setSubmitEnabled(false);
                }
            }
        });
    }

    private com.ralvevex.ChartProCommon.Service.OrderRecord buildOrderRequest()
    {
        // Prices whose inputs updateFieldVisibility has hidden are not parsed and are sent as 0;
        // for example, a Market order carries a limit, stop and take-profit of 0.
        double quantity = ChartUtils.parseViewNumber((TextView)findViewById(ViewIds.quantityInput));
        TextView limitView = (TextView)findViewById(ViewIds.priceInput);
        boolean limitVisible = limitView.getVisibility() == View.VISIBLE;

        double limitPrice = limitVisible ? ChartUtils.parseViewNumber(limitView) : 0;

        TextView stopView = (TextView)findViewById(ViewIds.stopPriceInput);
        boolean stopVisible = stopView.getVisibility() == View.VISIBLE;

        double stopPrice = stopVisible ? ChartUtils.parseViewNumber(stopView) : 0;

        TextView takeProfitView = (TextView)findViewById(ViewIds.takeProfitInput);
        boolean takeProfitVisible = takeProfitView.getVisibility() == View.VISIBLE;
        double takeProfit = takeProfitVisible ? ChartUtils.parseViewNumber(takeProfitView) : 0;

        // The checks stop at the first failure with a single toast. Each uses ChartUtils.inRange
        // with a lower bound of 0 and NaN as the upper bound; quantity and limit pass false after
        // the bound, while stop and take-profit pass true.
        if (!ChartUtils.inRange(quantity, 0.0, false, Double.NaN, false))
        {
            AppHelper.showToastResource(StringIds.invalidQuantity, Toast.LENGTH_LONG);
            return null;
        }

        if (limitVisible && !ChartUtils.inRange(limitPrice, 0.0, false, Double.NaN, false))
        {
            AppHelper.showToastResource(StringIds.invalidPrice, Toast.LENGTH_LONG);
            return null;
        }

        if (stopVisible && !ChartUtils.inRange(stopPrice, 0.0, true, Double.NaN, false))
        {
            AppHelper.showToastResource(StringIds.invalidStopPrice, Toast.LENGTH_LONG);
            return null;
        }

        if (takeProfitVisible && !ChartUtils.inRange(takeProfit, 0.0, true, Double.NaN, false))
        {
            AppHelper.showToastResource(StringIds.invalidTakeProfit, Toast.LENGTH_LONG);
            return null;
        }

        TimeInForce tif = selectedTimeInForce();
        Date expiration = null;

        // Only GTD and GDP orders carry an expiration; all other orders send null.
        if (tif == TimeInForce.GTD || tif == TimeInForce.GDP)
        {
            DatePicker datePicker = (DatePicker)findViewById(ViewIds.expirationDatePicker);
            // Calendar.getInstance starts at the current moment and set changes only year, month
            // and day, so the expiration keeps the current time of day.
            Calendar calendar = Calendar.getInstance();

            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            expiration = calendar.getTime();
        }

        // Time in force is read from the spinner a second time here. The last two arguments are
        // the chosen account tag (null when the account section is hidden) and the latest quote.
        return new OrderRecord(m_dataProvider, m_userAccount, assetType, m_symbol, selectedSide(), selectedTimeInForce(),
                selectedOrderType(), quantity, limitPrice, stopPrice, takeProfit, null, OptionType.None, expiration,
                selectedAccount(), account);
    }

    /**
     * Called from the order-type spinner listener. Limit shows the limit price, Stop and
     * StopMarket show the stop price, and StopLimit shows both. StopTakeProfitMarket shows the
     * stop and take-profit prices, while Market and any other type hide all three.
     * buildOrderRequest reads these visibilities to decide what to parse and validate.
     */
    private void updateFieldVisibility()
    {
        OrderType orderType = selectedOrderType();
        boolean limitVisible = orderType == OrderType.Limit || orderType == OrderType.StopLimit;
        boolean stopVisible = orderType == OrderType.Stop || orderType == OrderType.StopLimit
                || orderType == OrderType.StopMarket || orderType == OrderType.StopTakeProfitMarket;
        boolean takeProfitVisible = orderType == OrderType.StopTakeProfitMarket;

        findViewById(ViewIds.limitPriceLabel).setVisibility(limitVisible ? View.VISIBLE : View.GONE);
        findViewById(ViewIds.priceInput).setVisibility(limitVisible ? View.VISIBLE : View.GONE);

        findViewById(ViewIds.stopPriceLabel).setVisibility(stopVisible ? View.VISIBLE : View.GONE);
        findViewById(ViewIds.stopPriceInput).setVisibility(stopVisible ? View.VISIBLE : View.GONE);

        findViewById(ViewIds.takeProfitLabel).setVisibility(takeProfitVisible ? View.VISIBLE : View.GONE);
        findViewById(ViewIds.takeProfitInput).setVisibility(takeProfitVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Makes a whole row open its spinner's dropdown when tapped, so the user does not have to hit
     * the spinner itself.
     */
    private void bindSpinnerTrigger(int triggerId, final int spinnerId)
    {
        View trigger = findViewById(triggerId);

        trigger.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((Spinner)findViewById(spinnerId)).performClick();
            }
        });
    }

    private void setSubmitEnabled(boolean enabled)
    {
        ((Button)findViewById(ViewIds.okButton)).setEnabled(enabled);
    }

    /**
     * These selected* lookups index the arrays filled in the setup methods by spinner position, so
     * they assume the setup has run and the array is not empty.
     */
    private com.ralvevex.ChartProCommon.Portfolio.TimeInForce selectedTimeInForce()
    {
        Spinner spinner = (Spinner)findViewById(ViewIds.timeInForceSpinner);
        return timeInForces[spinner.getSelectedItemPosition()];
    }

    /**
     * Returns null when setupAccount hid the section and set no adapter, or when nothing is
     * selected.
     */
    private String selectedAccount()
    {
        Spinner spinner = (Spinner)findViewById(ViewIds.accountSpinner);
        return spinner.getAdapter() != null && spinner.getSelectedItem() != null ? spinner.getSelectedItem().toString()
                : null;
    }

    private com.ralvevex.ChartProCommon.Portfolio.OrderAction selectedSide()
    {
        Spinner spinner = (Spinner)findViewById(ViewIds.actionSpinner);
        return orderActions[spinner.getSelectedItemPosition()];
    }

    private OrderType selectedOrderType()
    {
        Spinner spinner = (Spinner)findViewById(ViewIds.orderTypeSpinner);
        return orderTypes[spinner.getSelectedItemPosition()];
    }

    /**
     * getLots must return at least one entry, since only element 0 is read.
     */
    private void loadAssetType()
    {
        if (formData != null)
        {
            assetType = formData.getLots()[0];
        } else
        {
            assetType = com.ralvevex.ChartProCommon.Portfolio.AssetType.None;
        }
    }

    /**
     * Uses the provider's getPositions as the time-in-force list, or Day and GTC by default.
     */
    private void setupTimeInForce()
    {
        if (formData != null)
        {
            this.timeInForces = formData.getPositions();
        } else
        {
            this.timeInForces = new com.ralvevex.ChartProCommon.Portfolio.TimeInForce[2];
            this.timeInForces[0] = com.ralvevex.ChartProCommon.Portfolio.TimeInForce.Day;
            this.timeInForces[1] = com.ralvevex.ChartProCommon.Portfolio.TimeInForce.GTC;
        }

        String[] labels = new String[timeInForces.length];

        for (int i = 0; i < timeInForces.length; i++)
        {
            labels[i] = OrderFormatter.getTimeInForceLabel(this, timeInForces[i]);
        }

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(LayoutRes.spinnerDropdownItem);

        int spinnerId = ViewIds.timeInForceSpinner;

        Spinner spinner = (Spinner)findViewById(spinnerId);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        // Shows the expiration picker only while GTD or GDP is selected, which matches when
        // buildOrderRequest reads it.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                com.ralvevex.ChartProCommon.Portfolio.TimeInForce tif = selectedTimeInForce();
                ((DatePicker)findViewById(ViewIds.expirationDatePicker))
                        .setVisibility(tif == com.ralvevex.ChartProCommon.Portfolio.TimeInForce.GTD || tif == com.ralvevex.ChartProCommon.Portfolio.TimeInForce.GDP ? View.VISIBLE
                                : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        DatePicker datePicker = (DatePicker)findViewById(ViewIds.expirationDatePicker);
        AppHelper.hideCalendarView(datePicker);

        // The picker starts one day ahead. Calendar.add rolls over month and year, so on the last
        // day of a month it shows the first day of the next month.
        Calendar calendarTomorrow = Calendar.getInstance();
        calendarTomorrow.add(Calendar.DAY_OF_MONTH, 1);
        datePicker.init(calendarTomorrow.get(Calendar.YEAR), calendarTomorrow.get(Calendar.MONTH),
                calendarTomorrow.get(Calendar.DAY_OF_MONTH), null);
        bindSpinnerTrigger(ViewIds.timeInForceRow, spinnerId);
    }

    /**
     * Uses the provider's getTransfers as the order-type list, or Market, Limit, Stop and
     * StopLimit by default.
     */
    private void setupOrderTypes()
    {
        if (formData != null)
        {
            orderTypes = formData.getTransfers();
        } else
        {
            orderTypes = new OrderType[4];
            orderTypes[0] = OrderType.Market;
            orderTypes[1] = OrderType.Limit;
            orderTypes[2] = OrderType.Stop;
            orderTypes[3] = OrderType.StopLimit;
        }

        String[] labels = new String[orderTypes.length];

        for (int i = 0; i < orderTypes.length; i++)
        {
            labels[i] = OrderFormatter.getOrderTypeLabel(this, orderTypes[i]);
        }

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(LayoutRes.spinnerDropdownItem);

        int spinnerId = ViewIds.orderTypeSpinner;

        Spinner spinner = (Spinner)findViewById(spinnerId);
        spinner.setAdapter(adapter);
        // The listener is attached before setSelection, and it refreshes the price fields through
        // updateFieldVisibility whenever the type changes.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                updateFieldVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        spinner.setSelection(0);
        bindSpinnerTrigger(ViewIds.orderTypeRow, spinnerId);
    }

    /**
     * Side choices come from the provider: they are resolved per symbol when getService is
     * non-null, and otherwise taken from the fixed getHoldings list.
     */
    private void setupSides()
    {
        if (formData != null)
        {
            if (formData.getService() != null)
            {
                com.ralvevex.ChartProCommon.Service.SymbolDetails s = com.ralvevex.ChartProCommon.SymbolDataCache
                        .getInstance().get(m_symbol);
                orderActions = formData.getService().resolve(s);
            } else
            {
                orderActions = formData.getHoldings();
            }
        } else
        {
            // With no provider state, loadAssetType has left assetType at None, so this branch
            // yields just Buy and Sell.
            ArrayList<com.ralvevex.ChartProCommon.Portfolio.OrderAction> list = new ArrayList();

            if (assetType == com.ralvevex.ChartProCommon.Portfolio.AssetType.Equity)
            {
                list.add(com.ralvevex.ChartProCommon.Portfolio.OrderAction.Buy);
                list.add(com.ralvevex.ChartProCommon.Portfolio.OrderAction.Sell);
                list.add(com.ralvevex.ChartProCommon.Portfolio.OrderAction.SellShort);
                list.add(com.ralvevex.ChartProCommon.Portfolio.OrderAction.BuyToCover);
            }

            if (assetType == com.ralvevex.ChartProCommon.Portfolio.AssetType.Option)
            {
                list.add(com.ralvevex.ChartProCommon.Portfolio.OrderAction.BuyToOpen);
                list.add(com.ralvevex.ChartProCommon.Portfolio.OrderAction.BuyToClose);
                list.add(com.ralvevex.ChartProCommon.Portfolio.OrderAction.SellToOpen);
                list.add(com.ralvevex.ChartProCommon.Portfolio.OrderAction.SellToClose);
            } else
            {
                list.add(com.ralvevex.ChartProCommon.Portfolio.OrderAction.Buy);
                list.add(com.ralvevex.ChartProCommon.Portfolio.OrderAction.Sell);
            }

            this.orderActions = list
                    .<com.ralvevex.ChartProCommon.Portfolio.OrderAction>toArray(new com.ralvevex.ChartProCommon.Portfolio.OrderAction[list.size()]);
        }

        String[] labels = new String[orderActions.length];

        for (int i = 0; i < orderActions.length; i++)
        {
            labels[i] = OrderFormatter.getSideLabel(this, orderActions[i]);
        }

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(LayoutRes.spinnerDropdownItem);

        int spinnerId = ViewIds.actionSpinner;

        Spinner spinner = (Spinner)findViewById(spinnerId);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        bindSpinnerTrigger(ViewIds.actionRow, spinnerId);
    }

    /**
     * Account choices are the provider's getTags strings; without them the section is hidden and
     * selectedAccount yields null.
     */
    private void setupAccount()
    {
        View tradeAccountSection = findViewById(ViewIds.accountSection);
        String[] tagList = this.formData != null ? this.formData.getTags() : null;

        if (tagList != null)
        {
            tradeAccountSection.setVisibility(View.VISIBLE);

            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, tagList);
            adapter.setDropDownViewResource(LayoutRes.spinnerDropdownItem);

            int spinnerId = ViewIds.accountSpinner;

            Spinner spinner = (Spinner)findViewById(spinnerId);
            spinner.setAdapter(adapter);
            spinner.setSelection(0);
            bindSpinnerTrigger(ViewIds.accountRow, spinnerId);
        } else
        {
            tradeAccountSection.setVisibility(View.GONE);
        }
    }

    /**
     * Answers the single quote requested in checkInitialization. Only the first quote is kept, and
     * an empty array leaves any earlier one in place.
     */
    @Override
    public void onQuotes(SymbolQuote[] quotes)
    {
        if (quotes.length > 0)
        {
            this.account = quotes[0];
        }

        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // There is nothing to show until a quote has arrived.
                if (AddOrder.this.account == null)
                {
                    return;
                }

                // Fills the price input with the quote's getName text; the user can still
                // overwrite it before submitting.
                TextView priceView = (TextView)AddOrder.this.findViewById(ViewIds.priceInput);
                priceView.setText(AddOrder.this.account.getName());
            }
        });
    }

    /**
     * Result of sendOrderRequest: a non-null orderId means the order was placed, and null means it
     * failed.
     */
    @Override
    public void onSend(final int requestId, final String orderId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Stale ids are dropped so that an older request cannot close the form or
                // re-enable the button.
                if (requestId == pendingRequestId)
                {
                    AppHelper.showToastResource(orderId != null ? StringIds.orderPlaced : StringIds.orderFailed, Toast.LENGTH_LONG);

                    if (orderId != null)
                    {
                        // The caller receives the order id together with the provider and account
                        // the order was placed with.
                        Intent data = new Intent();
                        data.putExtra("orderId", orderId);
                        data.putExtra("dataProvider", m_dataProvider);
                        data.putExtra("userAccount", m_userAccount);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    } else
                    {
                        setSubmitEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * This form takes no action on these handler responses.
     */
    @Override
    public void onUserAccounts(int requestId, String[] values)
    {
    }

    @Override
    public void onCancel(int requestId, boolean value)
    {
    }

    @Override
    public void onClose(int requestId, boolean value)
    {
    }

    @Override
    public void onAccountBalance(int requestId, PortfolioRow row)
    {
    }

    @Override
    public void onPortfolioRows(PortfolioRow[] rows)
    {
    }

    @Override
    public void onPositions(int requestId, Position[] entries)
    {
    }

    /**
     * Runs after the base class's initialization check and requests one quote for the symbol,
     * which arrives in onQuotes.
     */
    @Override
    protected void checkInitialization()
    {
        super.checkInitialization();

        SymbolDetails details = SymbolDataCache.getInstance().get(m_symbol);
        ServiceRequestQueue.getInstance().singleQuote(details, this);
    }

    @Override
    public void onError(final int requestId, final int code, final String message)
    {
        // The id is compared on the calling thread before posting, and errors for any other
        // request go to the base class handler.
        if (requestId == pendingRequestId)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    TransactionErrorNotifier.showError(AddOrder.this, code, message);
                    setSubmitEnabled(true);
                }
            });
        } else
        {
            super.onError(requestId, code, message);
        }
    }

    @Override
    public void onOrders(Order[] orders)
    {
    }

    @Override
    public void onOrders(int requestId, Order[] orders)
    {
    }

    /**
     * Reached when the order was previewed: the button is re-enabled and a dialog shows the
     * preview title, details and message.
     */
    @Override
    public void onPreview(int requestId, OrderPreview summary)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (requestId == pendingRequestId)
                {
                    setSubmitEnabled(true);

                    View content = LayoutInflater.from(AddOrder.this).inflate(LayoutRes.orderPreview, null, false);

                    ((TextView)content.findViewById(ViewIds.previewTitleText)).setText(summary.getTitle());
                    ((TextView)content.findViewById(ViewIds.previewDetailsText)).setText(summary.getDetails());
                    ((TextView)content.findViewById(ViewIds.previewMessageText)).setText(summary.getMessage());

                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(AddOrder.this);
                    builder.setTitle(StringIds.orderPreviewTitle);
                    builder.setView(content);
                    builder.setNegativeButton(StringIds.cancel, null);
                    builder.setPositiveButton(StringIds.placeOrder, new android.content.DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which)
                        {
                            // The order is rebuilt and validated again from the current field
                            // values; the button is not disabled for this send.
                            OrderRecord request = buildOrderRequest();

                            if (request != null)
                            {
                                pendingRequestId = ServiceRequestQueue.getInstance().sendOrderRequest(request,
                                        AddOrder.this);
                            }
                        }
                    });

                    builder.create().show();
                }
            }
        });
    }
}
