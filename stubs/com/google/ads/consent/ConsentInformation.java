// Stand-in for the ads consent SDK's ConsentInformation (com.google.ads.consent, not served by
// any registry here). The consent server cannot be reached, so every update request fails and
// the location is not known to be in the EEA.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null)
            instance = new ConsentInformation();
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onFailedToUpdateConsentInfo("Consent service not available");
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }
}
