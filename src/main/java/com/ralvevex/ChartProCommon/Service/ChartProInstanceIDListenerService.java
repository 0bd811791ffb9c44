/*
 * When the instance ID token is refreshed, starts GcmRegistarttionIntentService, which fetches a
 * new token and subscribes it to the topics again.
 */
package com.ralvevex.ChartProCommon.Service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class ChartProInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GcmRegistarttionIntentService.class);
        startService(intent);
    }
}
