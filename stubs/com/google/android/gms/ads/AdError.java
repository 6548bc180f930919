/* Stand-in for Google Mobile Ads (not served here, and an ad service): loads and shows nothing real. */
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
