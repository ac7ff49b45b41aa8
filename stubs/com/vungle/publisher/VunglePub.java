// Stand-in for the Vungle SDK (com.vungle.publisher): only what VungleAdapter calls; an ad service, not rebuilt.
package com.vungle.publisher;

import android.content.Context;

/**
 * One shared instance. init fetches an ad (playable at once); playAd plays it through,
 * synchronously, and uses it up; onResume fetches the next. Nothing plays while paused.
 */
public final class VunglePub {
    private static final VunglePub instance = new VunglePub();
    /**
     * Every view reports this fixed length as fully watched, whereas Vungle reports the time
     * actually watched.
     */
    private static final int VIDEO_MILLIS = 15000;

    private String appId;
    private EventListener[] listeners = new EventListener[0];
    private boolean adCached;
    private boolean paused;

    private VunglePub() {
    }

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String vungleAppId) {
        appId = vungleAppId;
        fetch();
    }

    public void setEventListeners(EventListener... eventListeners) {
        listeners = eventListeners.clone();
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        fetch();
    }

    public boolean isAdPlayable() {
        return appId != null && adCached;
    }

    /**
     * Runs the whole ad before returning, whereas Vungle starts its own screen.
     */
    public void playAd(AdConfig config) {
        if (!isAdPlayable() || paused) {
            for (EventListener l : listeners) {
                l.onAdUnavailable(paused ? "app in background" : "no ad cached");
            }
            return;
        }
        adCached = false;
        for (EventListener l : listeners) {
            l.onAdPlayableChanged(false);
            l.onAdStart();
        }
        for (EventListener l : listeners) {
            l.onVideoView(true, VIDEO_MILLIS, VIDEO_MILLIS);
            l.onAdEnd(true);
        }
    }

    private void fetch() {
        if (appId != null && !adCached) {
            adCached = true;
            for (EventListener l : listeners) {
                l.onAdPlayableChanged(true);
            }
        }
    }
}
