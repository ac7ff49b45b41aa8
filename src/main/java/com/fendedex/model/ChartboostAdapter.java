/*
 * Connects Chartboost to AdManager. Creating the activity starts the SDK with the app id and key
 * from resources and registers this object as the delegate. The resume is passed on, and the
 * rewarded video serves as this network's ad. The static helpers reach the SDK's interstitial and
 * more-apps page directly, without an instance. Every display callback marks an ad as showing and
 * every dismiss clears the flag, but only a completed rewarded video adds to the reward.
 */
package com.fendedex.model;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.fendedex.sdk.r.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges Chartboost to AdNetwork: its rewarded video is the ad of this network, and the static
 * calls give its interstitial and more-apps page. Chartboost starts with the activity's create
 * and caches again on its resume.
 */
class ChartboostAdapter extends AdNetwork implements ChartboostDelegate {
    private static final Logger logger = LoggerFactory.getLogger(ChartboostAdapter.class);

    static boolean hasInterstitial() {
        return Chartboost.hasInterstitial();
    }

    static void showInterstitial() {
        Chartboost.showInterstitial();
    }

    static boolean hasMoreApps() {
        return Chartboost.hasMoreApps();
    }

    static void showMoreApps() {
        Chartboost.showMoreApps();
    }

    @Override
    public final boolean isAdReady() {
        return Chartboost.hasRewardedVideo();
    }

    @Override
    public final void showAd() {
        Chartboost.showRewardedVideo();
    }

    @Override
    public final void onActivityCreate(Activity act) {
        logger.info("Chartboost start");
        // Starts the SDK on each activity create; setDelegate follows so that the callbacks below
        // reach this object.
        Chartboost.startWithAppId(act, act.getString(R.string.chartboost_appid), act.getString(R.string.chartboost_appkey));
        Chartboost.setDelegate(this);
    }

    @Override
    public final void onActivityResume(Activity act) {
        Chartboost.onResume(act);
    }

    @Override
    public void didDisplayInterstitial() {
        // Interstitial and more-apps displays also count as an ad showing, so isAdShowing covers
        // all three formats.
        AppConfig.getInstance().onAdShown();
    }

    @Override
    public void didDismissInterstitial() {
        AppConfig.getInstance().onAdClosed();
    }

    @Override
    public void didDisplayMoreApps() {
        AppConfig.getInstance().onAdShown();
    }

    @Override
    public void didDismissMoreApps() {
        AppConfig.getInstance().onAdClosed();
    }

    @Override
    public void didDisplayRewardedVideo() {
        AppConfig.getInstance().onAdShown();
    }

    @Override
    public void didCompleteRewardedVideo() {
        AppConfig.getInstance().onReward(AdManager.getAdCount());
    }

    @Override
    public void didDismissRewardedVideo() {
        AppConfig.getInstance().onAdClosed();
    }
}
