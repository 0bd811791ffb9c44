// Stand-in for the ads consent SDK's ConsentInformation (com.google.ads.consent, not served by
// any registry here). No consent server is reached: the location of the request is not known, and
// the consent status is the one last given through the ConsentForm stand-in (UNKNOWN until then),
// kept in the app's preferences as the SDK keeps it.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {

    private static ConsentInformation instance;
    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new ConsentInformation(context);
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("com.google.ads.consent", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(getConsentStatus());
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs().getString("consent_status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs().edit().putString("consent_status", status.name()).commit();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
