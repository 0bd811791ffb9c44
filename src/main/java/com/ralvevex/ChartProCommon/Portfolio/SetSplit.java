/*
 * Screen that asks for a split factor for one symbol and, once the value passes isValidSplit and
 * the user confirms a dialog, returns it to the caller. The symbol comes in through the launching
 * intent and goes back with the factor under the ActivityResult key.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvevex.ChartProCommon.LayoutIds;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;

public class SetSplit extends BaseAdActivity{

    private boolean isValidSplit(double split) {
        // Values outside the range checked by ChartUtils.inRange show the invalid_split toast and
        // return false.
        if (!ChartUtils.inRange(split, 0d, false, Double.NaN, false)) {
            AppHelper.showToastResource(StringIds.invalid_split, Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        setAppName("SetSplit");
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.set_split);
        ToolbarPanel tb = getAdsManager();
        tb.setTitleRes(StringIds.set_split_title);
        tb.setBackVisible(true);

        // Captured by the click listeners below so the same symbol is echoed back in the result.
        String symbol = getIntent().getStringExtra("symbol");

        Button setSplit = (Button)findViewById(ViewIds.set_split);
        setSplit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Read at click time, so the value reflects the field's contents when the button
                // is pressed; an invalid value only shows a toast and keeps the screen open.
                final double value = ChartUtils.parseViewNumber((TextView)findViewById(ViewIds.split_value));
                if (isValidSplit(value))
                    AppHelper.showDialog(SetSplit.this, StringIds.confirm_split_title, StringIds.confirm_split_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reuses the launching intent as the result, so its original extras
                            // return along with the symbol and the double factor; finish then
                            // closes the screen with RESULT_OK.
                            Intent intent = getIntent();
                            intent.putExtra("symbol", symbol);
                            intent.putExtra("ActivityResult", value);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
            }
        });
    }
}
