// Stand-in for the Unity Ads SDK (com.unity3d.ads.android): only what UnityAdapter calls; an ad service, not rebuilt.
package com.unity3d.ads.android;

import android.app.Activity;

import com.unity3d.ads.android.video.IUnityAdsVideoPlayerListener;
import com.unity3d.ads.android.webapp.UnityAdsWebData.UnityAdsVideoPosition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * init fetches one video (ready at once); show plays it through to the end, synchronously, and
 * uses it up, so the next one comes with the next init.
 */
public final class UnityAds {
    private static final Logger logger = LoggerFactory.getLogger(UnityAds.class);
    private static Activity activity;
    private static String gameId;
    private static IUnityAdsListener listener;
    private static boolean videoReady;
    private static boolean debugMode;
    private static boolean testMode;

    private UnityAds() {
    }

    public static void init(Activity act, String id, IUnityAdsListener l) {
        activity = act;
        gameId = id;
        listener = l;
        videoReady = true;
        // The video is ready at once and onFetchCompleted runs inside init, whereas Unity Ads
        // fetches over the network and calls back later.
        l.onFetchCompleted();
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setTestMode(boolean test) {
        testMode = test;
    }

    public static void changeActivity(Activity act) {
        activity = act;
    }

    public static boolean canShow() {
        return activity != null && gameId != null && videoReady;
    }

    /**
     * Plays the whole video before returning, whereas Unity Ads opens its own screen and reports
     * these events later.
     */
    public static boolean show() {
        if (!canShow()) {
            return false;
        }
        videoReady = false;
        // Test mode serves a test video in place of a paid one.
        String placement = testMode ? "testVideo" : "video";
        if (debugMode) {
            logger.info("showing {} for game {}", placement, gameId);
        }
        IUnityAdsListener l = listener;
        l.onShow();
        l.onVideoStarted();
        if (l instanceof IUnityAdsVideoPlayerListener) {
            IUnityAdsVideoPlayerListener player = (IUnityAdsVideoPlayerListener) l;
            player.onVideoPlaybackStarted();
            for (UnityAdsVideoPosition position : UnityAdsVideoPosition.values()) {
                player.onEventPositionReached(position);
            }
            player.onVideoHidden();
        }
        l.onVideoCompleted(placement, false);
        l.onHide();
        return true;
    }
}
