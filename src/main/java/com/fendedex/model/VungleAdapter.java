/*
 * Adapts the Vungle publisher SDK to the AdNetwork interface through the VunglePub instance, which
 * it initialises with the app id and listens to. Pause and resume are forwarded to that instance.
 * onAdStart and onAdEnd report the show and the close to AppConfig, and a completed view credits
 * the AdManager reward amount.
 */
package com.fendedex.model;

import android.app.Activity;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VungleAdapter extends AdNetwork implements EventListener {
    private final VunglePub vunglePub;
    private static final Logger logger = LoggerFactory.getLogger(VungleAdapter.class);


    protected VungleAdapter(Activity act, String vungleAppId) {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp(Activity, String) - app_id={}", vungleAppId);
        }

        vunglePub = VunglePub.getInstance();
        vunglePub.init(act, vungleAppId);

        // The listener array holds only this adapter, so onAdStart, onAdEnd and onVideoView below
        // receive the SDK's events.
        vunglePub.setEventListeners(new EventListener[]{this});
    }

    @Override
    public final void onActivityPause(Activity act) {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp onActivityPause()");
        }
        vunglePub.onPause();
    }

    @Override
    public final boolean isAdReady() {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp isAdPlayable()");
        }

        // Readiness is whatever isAdPlayable reports; onAdPlayableChanged below only logs the
        // change.
        return vunglePub.isAdPlayable();
    }

    @Override
    public final void onActivityResume(Activity act) {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp onResume()");
        }
        vunglePub.onResume();
    }

    @Override
    public final void showAd() {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp startAd()");
        }

        // A new AdConfig is built for each play and passed with none of its settings changed.
        AdConfig overrideConfig = new AdConfig();
        vunglePub.playAd(overrideConfig);
    }

    @Override
    public void onAdEnd(boolean wasSuccessfulView) {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp onAdEnd(boolean) - flag={}", wasSuccessfulView);
        }

        // Closed is reported for every ad end, whether or not wasSuccessfulView is true; the
        // reward is decided in onVideoView instead.
        AppConfig.getInstance().onAdClosed();
    }

    @Override
    public void onAdPlayableChanged(boolean isAdPlayable) {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp onAdPlayableChanged(boolean) - flag={}", isAdPlayable);
        }
    }

    @Override
    public void onAdStart() {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp onAdStart()");
        }

            AppConfig.getInstance().onAdShown();
    }

    @Override
    public void onAdUnavailable(String reason) {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp onAdUnavailable(String) - reason={}", reason);
        }
    }

    @Override
    public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp onVideoView(boolean, int, int) - isCompletedView={}, watchedMillis={}, videoDurationMillis={}",
                    isCompletedView, watchedMillis, videoDurationMillis);
        }

        // Only a completed view pays, so a partial one, say 10000 of 30000 ms watched with
        // isCompletedView false, credits nothing. The amount comes from AdManager.getAdCount, not
        // from the SDK.
        if (isCompletedView) {
            AppConfig.getInstance().onReward(AdManager.getAdCount());
        }
    }
}
