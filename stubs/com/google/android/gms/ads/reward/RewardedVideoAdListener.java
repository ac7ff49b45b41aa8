// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only what AdMobAdapter calls; an ad service, not rebuilt.
package com.google.android.gms.ads.reward;

/**
 * What the rewarded video reports while it shows.
 */
public interface RewardedVideoAdListener {
    void onRewardedVideoAdOpened();

    /**
     * In the SDK onRewarded takes a RewardItem, and the listener has more callbacks.
     */
    void onRewarded();

    void onRewardedVideoAdClosed();
}
