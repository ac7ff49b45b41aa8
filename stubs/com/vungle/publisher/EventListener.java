// Stand-in for the Vungle SDK (com.vungle.publisher): only what VungleAdapter calls; an ad service, not rebuilt.
package com.vungle.publisher;

/**
 * What VunglePub reports about its ads.
 */
public interface EventListener {
    void onAdPlayableChanged(boolean isAdPlayable);

    void onAdUnavailable(String reason);

    void onAdStart();

    void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);

    void onAdEnd(boolean wasSuccessfulView);
}
