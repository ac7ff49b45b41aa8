/*
 * Wraps an AppLovin incentivized interstitial for AdManager. The constructor initializes the SDK
 * and preloads an ad. Each resume records the current activity and preloads again if no ad is
 * ready. The display and reward listener callbacks update AppConfig the same way the other
 * adapters do.
 */
package com.fendedex.model;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinSdk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges an AppLovin incentivized interstitial to AdNetwork. The ad shows over the activity
 * that resumed last; a shown ad is used up and the next one is preloaded on resume.
 */
class AppLovinAdapter extends AdNetwork implements AppLovinAdRewardListener, AppLovinAdDisplayListener {
    private static final Logger logger = LoggerFactory.getLogger(AppLovinAdapter.class);
    private final AppLovinIncentivizedInterstitial interstitial;
    /**
     * The activity that showAd displays over: the constructor's activity until the first resume,
     * then the one that resumed last.
     */
    private Activity activity;

    public AppLovinAdapter(Activity act) {
        activity = act;
        AppLovinSdk.initializeSdk(act);
        interstitial = AppLovinIncentivizedInterstitial.create(act);
        interstitial.preload();
    }

    @Override
    public final boolean isAdReady() {
        return interstitial.isAdReadyToDisplay();
    }

    @Override
    public final void showAd() {
        logger.info("AppLovin show");
        interstitial.show(activity, this, this);
    }

    @Override
    public final void onActivityResume(Activity act) {
        activity = act;
        // Preloading only when nothing is ready keeps an ad that is already loaded.
        if (!interstitial.isAdReadyToDisplay()) {
            interstitial.preload();
        }
    }

    @Override
    public void adDisplayed() {
        AppConfig.getInstance().onAdShown();
    }

    @Override
    public void userRewardVerified() {
        // Credits AdManager.getAdCount() only after AppLovin verifies the reward, not when the ad
        // is displayed.
        AppConfig.getInstance().onReward(AdManager.getAdCount());
    }

    @Override
    public void adHidden() {
        AppConfig.getInstance().onAdClosed();
    }
}
