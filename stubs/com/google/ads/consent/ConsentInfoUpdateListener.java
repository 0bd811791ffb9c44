// Stand-in for the ads consent SDK's ConsentInfoUpdateListener (com.google.ads.consent, not
// served by any registry here).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
