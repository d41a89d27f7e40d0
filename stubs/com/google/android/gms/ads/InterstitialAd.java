// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): it serves no ads.
// No request ever loads: the ad stays unloaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * The listener is dropped here, so onAdFailedToLoad never runs; the SDK calls it when a load
     * fails.
     */
    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
    }
}
