// Stand-in for the Google Mobile Ads SDK's AdListener (no ad service is reached here).
package com.google.android.gms.ads;

public class AdListener {

    /** Called when an ad has been loaded. */
    public void onAdLoaded() {
    }
}
