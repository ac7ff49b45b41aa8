// Stand-in for the Unity Ads SDK (com.unity3d.ads.android): only what UnityAdapter calls; an ad service, not rebuilt.
package com.unity3d.ads.android.webapp;

/**
 * Holds the positions a playing video reports.
 */
public final class UnityAdsWebData {
    private UnityAdsWebData() {
    }

    public enum UnityAdsVideoPosition {
        Start, FirstQuartile, MidPoint, ThirdQuartile, End
    }
}
