// Stand-in for the Chartboost SDK (com.chartboost.sdk): only what ChartboostAdapter calls; an ad service, not rebuilt.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.EnumSet;
import java.util.Set;

/**
 * startWithAppId caches an interstitial, a more-apps page and a rewarded video (ready at once);
 * each show plays its ad through, synchronously, and uses it up; onResume caches again what was
 * used.
 */
public final class Chartboost {
    private enum Kind { INTERSTITIAL, MORE_APPS, REWARDED_VIDEO }

    private static final Set<Kind> cached = EnumSet.noneOf(Kind.class);
    private static Activity activity;
    private static ChartboostDelegate delegate;

    private Chartboost() {
    }

    /**
     * Any non-empty id and signature cache all three ads at once, whereas Chartboost fetches ads
     * asynchronously.
     */
    public static synchronized void startWithAppId(Activity act, String appId, String appSignature) {
        if (appId != null && !appId.isEmpty() && appSignature != null && !appSignature.isEmpty()) {
            activity = act;
            cached.addAll(EnumSet.allOf(Kind.class));
        }
    }

    public static synchronized void setDelegate(ChartboostDelegate d) {
        delegate = d;
    }

    public static synchronized void onResume(Activity act) {
        if (activity != null) {
            activity = act;
            cached.addAll(EnumSet.allOf(Kind.class));
        }
    }

    /**
     * Takes no location, unlike Chartboost's has, show and cache methods, which take a location
     * string.
     */
    public static synchronized boolean hasInterstitial() {
        return cached.contains(Kind.INTERSTITIAL);
    }

    public static void showInterstitial() {
        if (take(Kind.INTERSTITIAL) && delegate != null) {
            delegate.didDisplayInterstitial();
            delegate.didDismissInterstitial();
        }
    }

    public static synchronized boolean hasMoreApps() {
        return cached.contains(Kind.MORE_APPS);
    }

    public static void showMoreApps() {
        if (take(Kind.MORE_APPS) && delegate != null) {
            delegate.didDisplayMoreApps();
            delegate.didDismissMoreApps();
        }
    }

    public static synchronized boolean hasRewardedVideo() {
        return cached.contains(Kind.REWARDED_VIDEO);
    }

    public static void showRewardedVideo() {
        if (take(Kind.REWARDED_VIDEO) && delegate != null) {
            delegate.didDisplayRewardedVideo();
            delegate.didCompleteRewardedVideo();
            delegate.didDismissRewardedVideo();
        }
    }

    private static synchronized boolean take(Kind kind) {
        return cached.remove(kind);
    }
}
