// Stand-in for the InMobi SDK (com.inmobi): only what InMobiAdapter calls; an ad service, not rebuilt.
package com.inmobi.ads;

import android.content.Context;

import com.inmobi.sdk.InMobiSdk;

/**
 * A rewarded interstitial: load fetches an ad (ready at once after init); show plays it
 * through, synchronously, and uses it up.
 */
public class InMobiInterstitial {
    private final InterstitialAdListener listener;
    private boolean ready;

    /**
     * The SDK constructor also takes a placement id; here every interstitial is alike.
     */
    public InMobiInterstitial(Context context, InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        ready = InMobiSdk.isInitialized();
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        listener.onAdDisplayed(this);
        listener.onAdRewardActionCompleted(this);
        listener.onAdDismissed(this);
    }

    /**
     * What an interstitial reports while it shows.
     */
    public interface InterstitialAdListener {
        void onAdDisplayed(InMobiInterstitial ad);

        /**
         * The SDK also passes this a map of the rewards.
         */
        void onAdRewardActionCompleted(InMobiInterstitial ad);

        void onAdDismissed(InMobiInterstitial ad);
    }
}
