// Stands in for the Google consent SDK (com.google.android.ads.consent:consent-library), which Maven Central
// does not serve. Only what MainActivity uses is here.
package com.google.ads.consent;

/**
 * The ad consent the user gave: personalised ads, non-personalised ads, or none yet.
 */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
