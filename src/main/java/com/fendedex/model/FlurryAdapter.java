/*
 * Wraps one Flurry interstitial behind AdNetwork's ready, show and resume calls, and forwards its
 * display, video-complete and close events to the AppConfig singleton. The constructor initializes
 * the agent and starts the first fetch.
 */
package com.fendedex.model;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges the interstitial of one Flurry ad space to AdNetwork. A shown ad is used up; the next
 * one is fetched when the game's activity resumes.
 */
class FlurryAdapter extends AdNetwork implements FlurryAdInterstitialListener {
    private static final Logger logger = LoggerFactory.getLogger(FlurryAdapter.class);
    private final FlurryAdInterstitial interstitial;

    public FlurryAdapter(Activity act, String projectKey, String adSpace) {
        logger.info("Flurry ad space:{}", adSpace);
        FlurryAgent.init(act, projectKey);
        interstitial = new FlurryAdInterstitial(act, adSpace);
        // The listener is set before the first fetch so that none of its events are missed.
        interstitial.setListener(this);
        interstitial.fetchAd();
    }

    @Override
    public final boolean isAdReady() {
        return interstitial.isReady();
    }

    @Override
    public final void showAd() {
        interstitial.displayAd();
    }

    @Override
    public final void onActivityResume(Activity act) {
        // Fetches only when no ad is loaded, so a loaded ad is never replaced.
        if (!interstitial.isReady()) {
            interstitial.fetchAd();
        }
    }

    @Override
    public void onDisplay(FlurryAdInterstitial ad) {
        AppConfig.getInstance().onAdShown();
    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial ad) {
        // The reward carries AdManager's current ad count.
        AppConfig.getInstance().onReward(AdManager.getAdCount());
    }

    @Override
    public void onClose(FlurryAdInterstitial ad) {
        AppConfig.getInstance().onAdClosed();
    }
}
