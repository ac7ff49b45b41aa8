// Stand-in for the Flurry SDK (com.flurry.android): only what FlurryAdapter calls; an ad service, not rebuilt.
package com.flurry.android.ads;

/**
 * What an interstitial reports while it shows.
 */
public interface FlurryAdInterstitialListener {
    /**
     * The SDK's listener also has onFetched, onRendered, onClicked, onAppExit and onError.
     */
    void onDisplay(FlurryAdInterstitial ad);

    void onVideoCompleted(FlurryAdInterstitial ad);

    void onClose(FlurryAdInterstitial ad);
}
