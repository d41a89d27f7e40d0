/*
 * Loads and shows interstitial ads from two ad networks, trying the Audience Network first and
 * switching to AdMob when it errors, and the reverse. One failure counter is shared by both
 * networks and limits how many times a load can switch networks. showIfReady shows whichever ad
 * has loaded, counts the show, and posts a delayed handler message that starts the next Facebook
 * load. The optional AdGate can block both loading and showing. release cancels any pending reload
 * and detaches the ad listeners.
 */
package com.raltetra.bible;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.raltetra.bible.util.AdPurchaseState;
import com.google.android.gms.ads.AdListener;

public class AdManager {

    /**
     * Checked before each load and show; a null gate counts as open.
     */
    public interface AdGate {
        boolean isBlocked();
    }

    private String adMobUnitId;
    private String facebookPlacementId;

    private Context context;

    private InterstitialAd interstitialAd;
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;

    /**
     * Built with no looper argument, so it runs on the thread that created the manager. Its only
     * handled message starts a Facebook load, and showIfReady schedules that message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1654331:
                    loadFacebookAd();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Shared by both error listeners, and only ever incremented in this code. With maxFailures 2:
     * a Facebook error makes it 1 and tries AdMob, an AdMob failure makes it 2 and tries Facebook,
     * and the next error stops switching because 2 is not below 2.
     */
    private int failureCount = 0;
    private int maxFailures = 2;

    /**
     * The constructor replaces this default. showIfReady sets showCount back to zero once it
     * reaches this cap.
     */
    private int maxShowsPerSession = 2;
    private int showCount = 0;

    private AdGate adGate;

    AdManager(Context context, String npa, String adMobUnitId, String facebookPlacementId, int maxShowsPerSession, long maxSpanSize) {
        this.context = context;

        this.adMobUnitId = adMobUnitId;
        this.facebookPlacementId = facebookPlacementId;

        this.maxShowsPerSession = maxShowsPerSession;

        AudienceNetworkAds.initialize(context.getApplicationContext());
        AudienceNetworkAds.isInAdsProcess(context.getApplicationContext());

        AdSettings.addTestDevice("3b45d7f6-dc86-48f9-9675-a5b8c2f5a35e");
        AdSettings.addTestDevice("43887f33-9ac7-40b6-8c0e-b40db047af02");
        AdSettings.addTestDevice("1b530a78-cd52-47e0-bd50-97a3781d9d39");

        com.google.android.gms.ads.MobileAds.initialize(context, status -> {});
    }

    private void loadAdMobAd() {

        if (showCount >= maxShowsPerSession
                || (adGate != null && adGate.isBlocked())) {
            return;
        }


        // Created once and then reused. Its failure listener passes the load to the Facebook path
        // while the failure budget allows.
        if(adMobInterstitial==null) {
            adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
            adMobInterstitial.setAdUnitId(adMobUnitId);
            adMobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if(failureCount < maxFailures) {
                        ++failureCount;
                        loadFacebookAd();
                    }
                }
            });
        }

        final com.google.android.gms.ads.InterstitialAd ad = adMobInterstitial;
        final com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();


        builder.addTestDevice("0652890B717371042F6DDA2D24EB28AB");
        builder.addTestDevice("491F8AE4E03924D521103B6EE0377BA6");
        builder.addTestDevice("E3B356B6A6BA5C9B530EB216619C60FD");
        builder.addTestDevice("596A266EAA5219EEA93FFC00F3D7E732");


        ad.loadAd(builder.build());

    }

    private void loadFacebookAd() {
        if (showCount >= maxShowsPerSession
                || (adGate != null && adGate.isBlocked())) {
            return;
        }


        // If building the Facebook ad throws IllegalStateException, the field stays null and AdMob
        // is tried without counting a failure, so later calls try construction again.
        if(interstitialAd == null) {
            try {
                interstitialAd = new InterstitialAd(context, facebookPlacementId);
                interstitialAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // fall back to AdMob
                        if(failureCount < maxFailures) {
                            ++failureCount;
                            loadAdMobAd();
                        }
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                });
            } catch(IllegalStateException ise) {
                ise.printStackTrace();
                loadAdMobAd();
                return;
            }
        }

        // A load that throws also goes straight to AdMob, outside the failure budget.
        try {
            interstitialAd.loadAd();
        } catch(IllegalStateException ise) {
            ise.printStackTrace();
            loadAdMobAd();
        }
    }


    /**
     * Removes the pending reload message and detaches the listeners so no late callback starts
     * another load. A later preload creates the Facebook ad again.
     */
    public void release() {
        handler.removeMessages(1654331);
        if(adMobInterstitial!=null) {
            adMobInterstitial.setAdListener(null);
            adMobInterstitial = null;
        }

        if(interstitialAd!=null) {
            interstitialAd.setAdListener(null);
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    public void showIfReady() {
        AdPurchaseState aps = AdPurchaseState.getInstance();


        // The ad-free purchase state is checked only here, so it does not stop any loads.
        if(aps.isAdFree() || (adGate != null && adGate.isBlocked())) {
            return;
        }

        // prefer FB ads
        if(interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
            handler.removeMessages(1654331);
            ++showCount;
            // With a cap of 2, the first show makes showCount 1 and schedules a reload after 60000
            // ms. The second show makes it 2, resets it to 0 and waits 1800000 ms, which is thirty
            // minutes. A cap of 1 always takes the long wait.
            if(maxShowsPerSession > 1 && showCount < maxShowsPerSession) {
                handler.sendEmptyMessageDelayed(1654331, 30 * 1000 * 2);
            } else {
                showCount = 0;
                handler.sendEmptyMessageDelayed(1654331, 30 * 60 * 1000);
            }
        } else if(adMobInterstitial!=null && adMobInterstitial.isLoaded()) {
            adMobInterstitial.show();
            handler.removeMessages(1654331);
            ++showCount;
            if(maxShowsPerSession > 1 && showCount < maxShowsPerSession) {
                handler.sendEmptyMessageDelayed(1654331, 30 * 1000 * 2);
            } else {
                showCount = 0;
                handler.sendEmptyMessageDelayed(1654331, 30 * 60 * 1000);
            }
        } else if (adMobInterstitial != null && !adMobInterstitial.isLoading()
                && interstitialAd != null && interstitialAd.isAdInvalidated()) {
            // This branch runs when neither ad is loaded, AdMob is idle and the Facebook ad has
            // expired. It schedules the same reload but does not raise showCount.
            if (maxShowsPerSession > 1 && showCount < maxShowsPerSession) {
                handler.sendEmptyMessageDelayed(1654331, 30 * 1000 * 2);
            } else {
                showCount = 0;
                handler.sendEmptyMessageDelayed(1654331, 30 * 60 * 1000);
            }
        }
    }

    public void preload() {

        // When no gate is set this check never returns, so an AdMob load in progress stops preload
        // only when a gate exists and is open.
        if((adGate != null && !adGate.isBlocked())
                && adMobInterstitial != null
                && adMobInterstitial.isLoading()) {
            // AdMob ad is already loading
            return;
        }

        if(interstitialAd!=null && !interstitialAd.isAdInvalidated() ) {
            // the Facebook ad is still usable
            return;
        }


        // In every other case a Facebook load starts, and it switches to AdMob if that load fails.
        loadFacebookAd();
    }

    public void setAdGate(AdGate adGate) {
        this.adGate = adGate;
    }
}
