/*
 * Adapts the Unity Ads SDK to the AdNetwork interface, with this object as both the SDK event
 * listener and the video player listener. Readiness checks and showing go straight to the static
 * UnityAds calls. onShow and onHide report the ad's start and end to AppConfig, and a completed
 * video that was not skipped credits the AdManager reward amount. Every other callback only logs
 * at debug level.
 */
package com.fendedex.model;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import com.unity3d.ads.android.video.IUnityAdsVideoPlayerListener;
import com.unity3d.ads.android.webapp.UnityAdsWebData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UnityAdapter extends AdNetwork implements IUnityAdsListener, IUnityAdsVideoPlayerListener {
    private static final Logger logger = LoggerFactory.getLogger(UnityAdapter.class);

    /**
     * Both fields are kept only so that onHide can call UnityAds.init again with the same values.
     */
    private String gameId;
    private Activity activity;

    public UnityAdapter(Activity activity, String gameId) {
        this.activity = activity;
        this.gameId = gameId;
        logger.info("UnityAds:{}", gameId);
        UnityAds.init(activity, gameId, this);
        // Debug and test mode both follow AppConfig.isDebug, read once when the adapter is built.
        UnityAds.setDebugMode(AppConfig.getInstance().isDebug());
        UnityAds.setTestMode(AppConfig.getInstance().isDebug());
    }


    @Override
    public final boolean isAdReady() {
        if (logger.isDebugEnabled()) {
            logger.debug("isAdAppEnabled()");
        }
        return UnityAds.canShow();
    }

    @Override
    public final void showAd() {
        if (logger.isDebugEnabled()) {
            logger.debug("startAdAppShow()");
        }
        UnityAds.show();
    }




        @Override
    public final void onActivityResume(Activity act) {
        if (logger.isDebugEnabled()) {
            logger.debug("onActivityResume()");
        }
        // Points the SDK at the Activity that is resuming; the stored activity field is not
        // updated, so the re-initialising in onHide still uses the constructor's Activity.
        UnityAds.changeActivity(act);
    }

    /**
     * The player callbacks from here through onFetchFailed only log at debug level and change no
     * state.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (logger.isDebugEnabled()) {
            logger.debug("onCompletion()");
        }
    }

    @Override
    public void onBackButtonClicked(View view) {
        if (logger.isDebugEnabled()) {
            logger.debug("onBackButtonClicked()");
        }
    }

    @Override
    public void onEventPositionReached(UnityAdsWebData.UnityAdsVideoPosition position) {
        if (logger.isDebugEnabled()) {
            logger.debug("onEventPositionReached()");
        }
    }

    @Override
    public void onVideoHidden() {
        if (logger.isDebugEnabled()) {
            logger.debug("onVideoHidden()");
        }
    }

    @Override
    public void onVideoPlaybackError() {
        if (logger.isDebugEnabled()) {
            logger.debug("onVideoPlaybackError()");
        }
    }

    @Override
    public void onVideoPlaybackStarted() {
        if (logger.isDebugEnabled()) {
            logger.debug("onVideoPlaybackStarted()");
        }
    }

    @Override
    public void onVideoSkip() {
        if (logger.isDebugEnabled()) {
            logger.debug("onVideoSkip()");
        }
    }

    @Override
    public void onFetchCompleted() {
        if (logger.isDebugEnabled()) {
            logger.debug("onFetchCompleted()");
        }
    }

    @Override
    public void onFetchFailed() {
        if (logger.isDebugEnabled()) {
            logger.debug("onFetchFailed()");
        }
    }

    @Override
    public void onHide() {
        if (logger.isDebugEnabled()) {
            logger.debug("onHide()");
        }
            // The close is reported before re-initialising. init then runs again after every hide
            // with the stored Activity and game id, and this object stays the listener.
            AppConfig.getInstance().onAdClosed();
        UnityAds.init(activity, gameId, this);
    }

    @Override
    public void onShow() {
        if (logger.isDebugEnabled()) {
            logger.debug("onShow()");
        }
            // AdColonyAdapter reports the show from showAd, but this adapter reports it only when
            // the SDK calls onShow.
            AppConfig.getInstance().onAdShown();
    }

    @Override
    public void onVideoCompleted(String placementId, boolean skipped) {
        if (logger.isDebugEnabled()) {
            logger.debug("onVideoCompleted() {} {}",placementId, skipped);
        }
        // Reward is credited only when the video was not skipped, whatever placementId holds.
        // The amount comes from AppConfig, not from the SDK.
        if (!skipped) {
            AppConfig.getInstance().onReward(AdManager.getAdCount());
        }
    }

    /**
     * Video start is only logged, because the shown event already goes out from onShow.
     */
    @Override
    public void onVideoStarted() {
        if (logger.isDebugEnabled()) {
            logger.debug("onVideoStarted()");
        }
    }

}
