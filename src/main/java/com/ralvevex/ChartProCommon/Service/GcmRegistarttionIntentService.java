/*
 * On IntentService's worker thread, obtains a GCM token for the sender id in the
 * StringIds.gcmSenderId string resource. It then subscribes that token to one "/topics/" channel
 * per feature key from ChartCore settings. Any failure is logged and dropped.
 */
package com.ralvevex.ChartProCommon.Service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import com.ralvevex.ChartProCommon.StringIds;
import core.ChartCore;

public class GcmRegistarttionIntentService extends IntentService {

    public GcmRegistarttionIntentService() {
        // The worker thread name passed to IntentService.
        super("ChartProInstanceIDListenerService");
    }

    private void subscribeToTopics(String token) throws IOException {
        GcmPubSub subscriptionService = GcmPubSub.getInstance(this);
        String[] topics = ChartCore.getSettings().getFeatureKeys();
        // The first topic whose subscribe throws IOException ends the loop, so later topics are
        // not subscribed in that run.
        for (String topic : topics) {
            subscriptionService.subscribe(token, "/topics/" + topic, null);
        }
    }

    private void storeToken(String token) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(StringIds.gcmSenderId), "GCM", null);

            Log.i("ChartProInstanceIDListenerService", "GCM Registration Token: " + token);

            storeToken(token);
            subscribeToTopics(token);
        } catch (Exception e) {
            Log.d("ChartProInstanceIDListenerService", "Failed to complete token refresh", e);
        }
    }
}
