// Stand-in for the ads consent SDK's ConsentStatus (com.google.ads.consent, not served by any
// registry here).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
