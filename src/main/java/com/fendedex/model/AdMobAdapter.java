/*
 * Wraps one AdMob rewarded video unit for AdManager. The constructor registers this object as the
 * SDK's listener and starts the first load. onActivityResume starts a new load whenever no ad is
 * loaded. The SDK's open, reward and close callbacks update the shared AppConfig singleton, which
 * the game reads.
 */
package com.fendedex.model;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges an AdMob rewarded video unit to AdNetwork. A shown ad is used up; the next one is
 * loaded when the game's activity resumes.
 */
class AdMobAdapter extends AdNetwork implements RewardedVideoAdListener {
    private static final Logger logger = LoggerFactory.getLogger(AdMobAdapter.class);
    private final RewardedVideoAd rewardedVideoAd;
    private final String unitId;

    public AdMobAdapter(Activity act, String unitId) {
        logger.info("AdMob unit:{}", unitId);
        this.unitId = unitId;
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(act);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        // Loading starts at construction, so an ad can be ready before the activity first resumes.
        rewardedVideoAd.loadAd(unitId);
    }

    @Override
    public final boolean isAdReady() {
        return rewardedVideoAd.isLoaded();
    }

    @Override
    public final void showAd() {
        rewardedVideoAd.show();
    }

    @Override
    public final void onActivityResume(Activity act) {
        // A loaded ad is left as it is; a new load starts only when none is loaded, such as after
        // one was shown.
        if (!rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.loadAd(unitId);
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        AppConfig.getInstance().onAdShown();
    }

    @Override
    public void onRewarded() {
        // Adds the number AdManager.getAdCount() returns to AppConfig's running reward total.
        AppConfig.getInstance().onReward(AdManager.getAdCount());
    }

    @Override
    public void onRewardedVideoAdClosed() {
        AppConfig.getInstance().onAdClosed();
    }
}
