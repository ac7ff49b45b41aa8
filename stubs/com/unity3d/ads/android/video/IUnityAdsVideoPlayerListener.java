// Stand-in for the Unity Ads SDK (com.unity3d.ads.android): only what UnityAdapter calls; an ad service, not rebuilt.
package com.unity3d.ads.android.video;

import android.media.MediaPlayer;
import android.view.View;

import com.unity3d.ads.android.webapp.UnityAdsWebData.UnityAdsVideoPosition;

/**
 * The video player's own events.
 */
public interface IUnityAdsVideoPlayerListener extends MediaPlayer.OnCompletionListener {
    void onBackButtonClicked(View view);

    void onEventPositionReached(UnityAdsVideoPosition position);

    void onVideoHidden();

    void onVideoPlaybackError();

    void onVideoPlaybackStarted();

    void onVideoSkip();
}
