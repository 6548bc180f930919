/* Stand-in for the ads consent library (not served here, and the client of a consent service): the consent statuses. */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
