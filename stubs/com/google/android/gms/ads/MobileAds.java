// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): it serves no ads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /**
     * The listener is never called here; the SDK calls onInitializationComplete once it is set up.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
