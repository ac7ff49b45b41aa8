/*
 * Wraps one InMobi interstitial behind AdNetwork's ready, show and resume calls, and forwards
 * display, reward completion and dismissal to the AppConfig singleton. The constructor initializes
 * the SDK and starts the first load.
 */
package com.fendedex.model;

import android.app.Activity;

import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges an InMobi rewarded interstitial to AdNetwork. A shown ad is used up; the next one is
 * loaded when the game's activity resumes.
 */
class InMobiAdapter extends AdNetwork implements InMobiInterstitial.InterstitialAdListener {
    private static final Logger logger = LoggerFactory.getLogger(InMobiAdapter.class);
    private final InMobiInterstitial interstitial;

    public InMobiAdapter(Activity act, String appId) {
        logger.info("InMobi:{}", appId);
        InMobiSdk.init(act, appId);
        interstitial = new InMobiInterstitial(act, this);
        interstitial.load();
    }

    @Override
    public final boolean isAdReady() {
        return interstitial.isReady();
    }

    @Override
    public final void showAd() {
        interstitial.show();
    }

    @Override
    public final void onActivityResume(Activity act) {
        // Loads only when no ad is ready, so a ready ad is kept.
        if (!interstitial.isReady()) {
            interstitial.load();
        }
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial ad) {
        AppConfig.getInstance().onAdShown();
    }

    @Override
    public void onAdRewardActionCompleted(InMobiInterstitial ad) {
        // Reported when the reward action completes, with AdManager's current ad count.
        AppConfig.getInstance().onReward(AdManager.getAdCount());
    }

    @Override
    public void onAdDismissed(InMobiInterstitial ad) {
        AppConfig.getInstance().onAdClosed();
    }
}
