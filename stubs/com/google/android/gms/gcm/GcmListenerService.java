// Stand-in for Google's GCM GcmListenerService (play-services-gcm, not served by any registry
// here). No push service runs on this machine, so no message is ever delivered.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
