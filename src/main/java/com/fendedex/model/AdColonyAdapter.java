/*
 * Wraps the AdColony rewarded-video SDK for one zone behind the AdNetwork interface. The
 * constructor configures the SDK and registers this object as its reward and availability
 * listener. isAdReady and showAd act on the current ad object. The reward callback reports the
 * close and any reward to AppConfig, then replaces that object.
 */
package com.fendedex.model;

import android.app.Activity;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AdColonyAdapter extends AdNetwork implements AdColonyAdAvailabilityListener, AdColonyV4VCListener {
    private static final Logger logger = LoggerFactory.getLogger(AdColonyAdapter.class);
    private AdColonyV4VCAd rewardAd;
    private String zoneId;

    public AdColonyAdapter(Activity activity, String appId, String zoneId) {
        this.zoneId = zoneId;
        AdColony.configure(activity, null, appId, new String[]{zoneId});
        AdColony.addV4VCListener(this);
        AdColony.addAdAvailabilityListener(this);
        rewardAd = new AdColonyV4VCAd(zoneId);
    }

    @Override
    public final boolean isAdReady() {
        return rewardAd.isReady();
    }

    @Override
    public final void showAd() {
        AppConfig.getInstance().onAdShown();
        rewardAd.show();
    }

    @Override
    public final void onActivityPause(Activity activity) {
        AdColony.pause();
    }

    @Override
    public final void onActivityResume(Activity act) {
        AdColony.resume(act);
    }

    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zone) {
        logger.info("flag:{} zone:{}", available, zone);
    }

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
        AppConfig.getInstance().onAdClosed();
        // reward.amount is credited only when success is true; onAdClosed above runs on every
        // reward callback.
        if (reward.success()) {
            AppConfig.getInstance().onReward(reward.amount());
        }
        // A new ad object for the same zone is built after every reward callback, whether or not
        // the reward succeeded, so later isAdReady and showAd calls act on it.
        rewardAd = new AdColonyV4VCAd(zoneId);
    }
}
