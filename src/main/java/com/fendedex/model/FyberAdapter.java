/*
 * Wraps one Fyber rewarded video behind AdNetwork's ready, show and resume calls, and forwards
 * video start, completion and close to the AppConfig singleton. The constructor starts the SDK and
 * makes the first request.
 */
package com.fendedex.model;

import android.app.Activity;

import com.fyber.Fyber;
import com.fyber.ads.RewardedVideo;
import com.fyber.ads.RewardedVideoListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges a Fyber rewarded video to AdNetwork. A shown ad is used up; the next one is requested
 * when the game's activity resumes.
 */
class FyberAdapter extends AdNetwork implements RewardedVideoListener {
    private static final Logger logger = LoggerFactory.getLogger(FyberAdapter.class);
    private final RewardedVideo rewardedVideo;

    public FyberAdapter(Activity act, String appId, String key) {
        logger.info("Fyber:{}", appId);
        Fyber.start(act, appId, key);
        rewardedVideo = new RewardedVideo(this);
        rewardedVideo.request();
    }

    @Override
    public final boolean isAdReady() {
        return rewardedVideo.isAvailable();
    }

    @Override
    public final void showAd() {
        rewardedVideo.show();
    }

    @Override
    public final void onActivityResume(Activity act) {
        // Requests only when no video is available, so an available video is kept.
        if (!rewardedVideo.isAvailable()) {
            rewardedVideo.request();
        }
    }

    @Override
    public void onVideoStarted() {
        AppConfig.getInstance().onAdShown();
    }

    @Override
    public void onVideoCompleted() {
        // The reward is reported on completion, with AdManager's current ad count.
        AppConfig.getInstance().onReward(AdManager.getAdCount());
    }

    @Override
    public void onVideoClosed() {
        AppConfig.getInstance().onAdClosed();
    }
}
