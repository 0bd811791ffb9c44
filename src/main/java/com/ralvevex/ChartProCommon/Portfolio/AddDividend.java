/*
 * Collects a dividend for an existing portfolio item. The volume field is prefilled from the
 * "InitalVolume" extra. When the button is pressed, the volume and the per-unit dividend are
 * parsed and validated. A PortfolioTransaction whose first amount is the dividend times the volume
 * is then returned with RESULT_OK, and the activity finishes.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;

import java.util.Calendar;

/**
 * Dividend value is added for an existing portfolio item in this activity.
 *
 */
public class AddDividend extends BaseAdActivity
{
    private boolean validateInputs(double volume, double dividend)
    {
        // Volume is checked against a lower bound of 1.0 and dividend against 0.0, with NaN passed
        // as the upper bound. Each failing check shows its own toast and returns at once, so only
        // the first bad input is reported.
        if (!ChartUtils.inRange(volume, 1.0, true, Double.NaN, false))
        {
            AppHelper.showToastResource(StringIds.L0, Toast.LENGTH_LONG);
            return false;
        }

        if (!ChartUtils.inRange(dividend, 0.0, false, Double.NaN, false))
        {
            AppHelper.showToastResource(StringIds.J0, Toast.LENGTH_LONG);
            return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setAppName("AddDividend");
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.f);
        ToolbarPanel panel = getAdsManager();
        panel.setTitleRes(StringIds.b0);
        panel.setBackVisible(true);

        final String symbol = getIntent().getStringExtra("symbol");
        // The cast drops any fraction, so 12.7 is shown as 12. A missing extra shows 0.
        int initalVolume = (int)getIntent().getDoubleExtra("InitalVolume", 0);

        TextView txt = (TextView)findViewById(ViewIds.K3);
        txt.setText(Integer.toString(initalVolume));

        Button setButton = (Button)findViewById(ViewIds.f);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Both fields are read again on every press, so any edit the user made to the
                // prefilled volume is used.
                double volume = ChartUtils.parseViewNumber((TextView)findViewById(ViewIds.K3));
                double dividend = ChartUtils.parseViewNumber((TextView)findViewById(ViewIds.k3));

                if (validateInputs(volume, dividend))
                {
                    // The launching intent is reused as the result, so the caller gets its
                    // original extras back along with the symbol and the transaction.
                    Intent resultIntent = getIntent();
                    // For example, a volume of 100 and a dividend of 0.25 give a first amount of
                    // 25.0. The other three amounts are 0.0, and the date is the current time.
                    PortfolioTransaction transaction = new PortfolioTransaction(dividend * volume, 0.0, 0.0, 0.0,
                            Calendar.getInstance().getTime(), symbol);
                    resultIntent.putExtra("symbol", symbol);
                    resultIntent.putExtra("ActivityResult", transaction);

                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        });
    }
}
