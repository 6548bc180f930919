/* Stand-in for Google Mobile Ads (not served here, and an ad service): loads and shows nothing real. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
