// Stands in for the Google consent SDK (com.google.android.ads.consent:consent-library), which Maven Central
// does not serve. Only what MainActivity uses is here.
package com.google.ads.consent;

/**
 * Events of a ConsentForm, delivered on the main thread. Every method does nothing by default.
 */
public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    /**
     * No ConsentForm in this stub ever calls this, since load always succeeds.
     */
    public void onConsentFormError(String reason) {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }
}
