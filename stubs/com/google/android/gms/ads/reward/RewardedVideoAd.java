// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only what AdMobAdapter calls; an ad service, not rebuilt.
package com.google.android.gms.ads.reward;

/**
 * The rewarded video: loadAd fetches an ad for an ad unit (loaded at once); show plays it
 * through, synchronously, and uses it up.
 */
public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd() {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener l) {
        listener = l;
    }

    /**
     * The SDK's loadAd also takes an AdRequest and loads asynchronously; here the ad is loaded at
     * once.
     */
    public void loadAd(String adUnitId) {
        loaded = adUnitId != null && !adUnitId.isEmpty();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.onRewardedVideoAdOpened();
            listener.onRewarded();
            listener.onRewardedVideoAdClosed();
        }
    }
}
