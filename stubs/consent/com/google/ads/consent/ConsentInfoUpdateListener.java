// Stands in for the Google consent SDK (com.google.android.ads.consent:consent-library), which Maven Central
// does not serve. Only what MainActivity uses is here.
package com.google.ads.consent;

/**
 * Receives the answer of ConsentInformation.requestConsentInfoUpdate on the main thread.
 */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    /**
     * ConsentInformation in this stub never calls this, because its update cannot fail.
     */
    void onFailedToUpdateConsentInfo(String errorDescription);
}
