/*
 * Handles GCM push messages sent to a topic. A "text" message becomes a notification that opens
 * SymbolView. An "image" message downloads the image and stores it with its link as advertisement
 * JSON under "adsData" in the "ChartProSettings" preferences. Messages whose sender does not start
 * with "/topics/" are ignored, and any failure is caught and only printed.
 */
package com.ralvevex.ChartProCommon.Service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.SymbolView;

public class ChartProGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            String title = data.getString("title");
            String msgType = data.getString("msgType");

            Log.d("ChartProGcmListenerService", "MsgType: " + msgType);
            Log.d("ChartProGcmListenerService", "From: " + from);
            Log.d("ChartProGcmListenerService", "Title: " + title);

            // Direct messages are ignored; only topic broadcasts reach the branches below.
            if (from.startsWith("/topics/")) {

                // A missing msgType makes compareTo throw NullPointerException, which the outer
                // catch absorbs.
                if (msgType.compareTo("text") == 0) {
                    String message = data.getString("message");
                    AppHelper.showNotification(title, message, null, null, null, SymbolView.class);
                }

                if (msgType.compareTo("image") == 0) {
                    Bitmap icon = ChartUtils.downloadBitmap(data.getString("image"));

                    // If the download yields null nothing is written, so any previously stored
                    // advertisement stays.
                    if (icon != null) {
                        String link = data.getString("link");

                        // Pushed advertisements always carry id -1.
                        AdvertismentData advertisment = new AdvertismentData(-1, link, icon);
                        // Editing under AppHelper.prefsLock keeps this write from interleaving
                        // with other code holding the same lock; commit writes synchronously and
                        // replaces any stored advertisement.
                        synchronized (AppHelper.prefsLock) {
                            SharedPreferences preferences = getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("adsData", advertisment.toObject().toString());
                            editor.commit();
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
