// Stand-in for the Google Mobile Ads SDK's InterstitialAd (no ad service is reached here):
// a requested ad is delivered at once on the main thread, and showing it only counts the show.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded;
    /** How often the ad was shown. */
    public int shown;

    public InterstitialAd(Context context) {
    }

    /** Sets the ad unit id; the stand-in serves every unit alike. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Delivers the ad on the main thread, as the ad service would, and tells the listener. */
    public void loadAd(AdRequest adRequest) {
        // No ad unit id is needed here, while the SDK's loadAd throws IllegalStateException when
        // none was set.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /** Whether the ad is loaded. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the ad. */
    public void show() {
        shown++;
    }
}
