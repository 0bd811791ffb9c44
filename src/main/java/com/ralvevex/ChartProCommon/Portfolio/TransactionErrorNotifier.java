/*
 * Shows a long toast for a failed order request, preferring the server's own text and otherwise
 * picking a localized message from a numeric service error code.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;

public abstract class TransactionErrorNotifier {

    public static void showError(Context context, int serviceErrorCode, String serverMessage) {
        // A server message that ChartUtils.isEmpty does not report as empty is shown as given at
        // the bottom of the screen, and the code is ignored.
        if (ChartUtils.isEmpty(serverMessage)) {
            // Codes 100 to 107 each select a specific message; any other code, such as 0 or 200,
            // keeps this generic order-failed text.
            int fieldID = StringIds.error_order_failed;
            switch (serviceErrorCode) {
                case 100:
                    fieldID = StringIds.error_too_late_to_cancel;
                    break;
                case 101:
                    fieldID = StringIds.error_unable_to_forward;
                    break;
                case 102:
                    fieldID = StringIds.error_request_rejected;
                    break;
                case 103:
                    fieldID = StringIds.error_oversell;
                    break;
                case 104:
                    fieldID = StringIds.error_stop_price_modified;
                    break;
                case 105:
                    fieldID = StringIds.error_halted_security;
                    break;
                case 106:
                    fieldID = StringIds.error_stop_price_triggered;
                    break;
                case 107:
                    fieldID = StringIds.error_invalid_user_data;
                    break;
            }
            AppHelper.showToastResource(fieldID, Toast.LENGTH_LONG);
        } else
            AppHelper.showToastMessage(serverMessage, Toast.LENGTH_LONG, Gravity.BOTTOM);
    }
}
