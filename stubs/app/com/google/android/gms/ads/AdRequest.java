// Stand-in for the Google Mobile Ads SDK's AdRequest (no ad service is reached here):
// only the members that the app calls.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /** Adds a test device; the stand-in serves every device alike. */
        public Builder addTestDevice(String testDevice) {
            return this;
        }

        public AdRequest build() {
            // Keeps no test devices, unlike the SDK's request.
            return new AdRequest();
        }
    }
}
