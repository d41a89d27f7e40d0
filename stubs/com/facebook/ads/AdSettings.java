// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): it serves no ads.
package com.facebook.ads;

public class AdSettings {
    /**
     * The hash is ignored here; the SDK registers it as a test device.
     */
    public static void addTestDevice(String deviceHash) {
    }
}
