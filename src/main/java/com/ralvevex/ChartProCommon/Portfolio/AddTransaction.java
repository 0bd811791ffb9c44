/*
 * Collects one manual portfolio transaction for the symbol in the "symbol" extra and hands it back
 * to the caller rather than storing it. The date picker starts at today. On OK the four numeric
 * inputs are parsed and checked by validateInputs, and the buy or sell radio button signs the
 * quantity. A valid entry is returned as a PortfolioTransaction under the "ActivityResult" extra
 * with RESULT_OK and the activity finishes; invalid input only shows a toast.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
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
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import java.util.Calendar;

public class AddTransaction extends BaseAdActivity
{
    /**
     * Stops at the first failing value and shows only its toast, checking quantity, price, fee and
     * allocation in that order. Allocation must fall within 0 to 100, and quantity is checked
     * against a lower bound of 1.
     */
    private boolean validateInputs(double quantity, double price, double fee, double allocation)
    {
        if (!ChartUtils.inRange(quantity, 1.0, true, Double.NaN, false))
        {
            AppHelper.showToastResource(StringIds.invalidQuantity, Toast.LENGTH_LONG);
            return false;
        }

        if (!ChartUtils.inRange(price, 0.0, false, Double.NaN, false))
        {
            AppHelper.showToastResource(StringIds.invalidPrice, Toast.LENGTH_LONG);
            return false;
        }

        if (!ChartUtils.inRange(fee, 0.0, true, Double.NaN, false))
        {
            AppHelper.showToastResource(StringIds.invalidFee, Toast.LENGTH_LONG);
            return false;
        }

        if (!ChartUtils.inRange(allocation, 0.0, true, 100.0, false))
        {
            AppHelper.showToastResource(StringIds.invalidAllocation, Toast.LENGTH_LONG);
            return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setAppName("AddTransaction");
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.addTransaction);

        ToolbarPanel adsManager = getAdsManager();
        adsManager.setTitleRes(StringIds.addTransactionTitle);
        adsManager.setBackVisible(true);

        final String symbol = getIntent().getStringExtra("symbol");
        // The symbol must be in SymbolDataCache, since its display name is read without a null
        // check.
        SymbolDetails details = SymbolDataCache.getInstance().get(symbol);

        ((TextView)findViewById(ViewIds.symbolText)).setText(details.getDisplayName());

        DatePicker datePicker = (DatePicker)findViewById(ViewIds.transactionDatePicker);
        AppHelper.hideCalendarView(datePicker);

        Calendar calendarToday = Calendar.getInstance();

        datePicker.init(calendarToday.get(Calendar.YEAR), calendarToday.get(Calendar.MONTH),
                calendarToday.get(Calendar.DAY_OF_MONTH), null);

        ((Button)findViewById(ViewIds.okButton)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                double quantity = ChartUtils.parseViewNumber((TextView)findViewById(ViewIds.quantityInput));
                double price = ChartUtils.parseViewNumber((TextView)findViewById(ViewIds.priceInput));
                double fee = ChartUtils.parseViewNumber((TextView)findViewById(ViewIds.feeInput));
                double allocation = ChartUtils.parseViewNumber((TextView)findViewById(ViewIds.allocationInput));

                DatePicker datePicker = (DatePicker)findViewById(ViewIds.transactionDatePicker);

                // Only year, month and day come from the picker, so the stored date keeps the
                // current time of day.
                Calendar calendarWithDate = Calendar.getInstance();
                calendarWithDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

                if (validateInputs(quantity, price, fee, allocation))
                {
                    OrderAction side = ((RadioButton)findViewById(ViewIds.buyRadioButton)).isChecked() ? OrderAction.Buy
                            : OrderAction.Sell;
                    // The launching intent is reused as the result, so its original extras come
                    // back alongside the new ones.
                    Intent data = getIntent();
                    // Whole units only; sells are stored as negative quantities
                    quantity = (side == OrderAction.Buy ? 1 : -1) * (int)quantity;

                    // For example, a sell of 12.7 is stored as -12 and a buy of 3.9 as 3.
                    PortfolioTransaction result = new PortfolioTransaction(price, quantity, fee, allocation,
                            calendarWithDate.getTime(), symbol);

                    data.putExtra("symbol", symbol);
                    data.putExtra("ActivityResult", result);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        });
    }
}
