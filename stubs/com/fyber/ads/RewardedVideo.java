// Stand-in for the Fyber SDK (com.fyber): only what FyberAdapter calls; an ad service, not rebuilt.
package com.fyber.ads;

import com.fyber.Fyber;

/**
 * A rewarded video: request fetches an ad (available at once after start); show plays it
 * through, synchronously, and uses it up.
 */
public class RewardedVideo {
    private final RewardedVideoListener listener;
    private boolean available;

    public RewardedVideo(RewardedVideoListener listener) {
        this.listener = listener;
    }

    public void request() {
        available = Fyber.isStarted();
    }

    public boolean isAvailable() {
        return available;
    }

    public void show() {
        if (!available) {
            return;
        }
        available = false;
        // All three callbacks fire synchronously inside show, where a real video reports them as
        // it plays.
        listener.onVideoStarted();
        listener.onVideoCompleted();
        listener.onVideoClosed();
    }
}
