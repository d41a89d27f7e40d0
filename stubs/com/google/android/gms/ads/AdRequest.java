// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): it serves no ads.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * The id is ignored here; the SDK adds it to the request's test devices.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
