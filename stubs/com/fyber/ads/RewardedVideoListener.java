// Stand-in for the Fyber SDK (com.fyber): only what FyberAdapter calls; an ad service, not rebuilt.
package com.fyber.ads;

/**
 * What a rewarded video reports while it plays.
 */
public interface RewardedVideoListener {
    void onVideoStarted();

    void onVideoCompleted();

    void onVideoClosed();
}
