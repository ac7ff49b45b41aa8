// Stand-in for the Unity Ads SDK (com.unity3d.ads.android): only what UnityAdapter calls; an ad service, not rebuilt.
package com.unity3d.ads.android;

/**
 * The ad's life: fetched, shown, played and hidden.
 */
public interface IUnityAdsListener {
    void onFetchCompleted();

    void onFetchFailed();

    void onShow();

    void onVideoStarted();

    void onVideoCompleted(String placementId, boolean skipped);

    void onHide();
}
