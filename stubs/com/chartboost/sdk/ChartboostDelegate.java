// Stand-in for the Chartboost SDK (com.chartboost.sdk): only what ChartboostAdapter calls; an ad service, not rebuilt.
package com.chartboost.sdk;

/**
 * What Chartboost reports while its ads show.
 */
public interface ChartboostDelegate {
    /**
     * Callbacks take no location string, unlike Chartboost's.
     */
    void didDisplayInterstitial();

    void didDismissInterstitial();

    void didDisplayMoreApps();

    void didDismissMoreApps();

    void didDisplayRewardedVideo();

    void didCompleteRewardedVideo();

    void didDismissRewardedVideo();
}
