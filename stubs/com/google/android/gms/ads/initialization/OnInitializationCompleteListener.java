// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): it serves no ads.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
