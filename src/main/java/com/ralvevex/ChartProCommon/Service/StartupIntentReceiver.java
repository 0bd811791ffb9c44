/*
 * On receiving any broadcast routed here, starts the app's background services through AppHelper
 * and logs it; the intent is not inspected.
 */
package com.ralvevex.ChartProCommon.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvevex.ChartProCommon.Misc.AppHelper;

public class StartupIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppHelper.startBackgroundServices(context);
        Log.i("Autostart service", "started");
    }
}
