// Stand-in for the Google Mobile Ads SDK's MobileAds (no ad service is reached here):
// only the member that the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Initialises the ad service for the app id; the stand-in has nothing to set up. */
    public static void initialize(Context context, String appId) {
    }
}
