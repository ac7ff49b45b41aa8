// Stand-in for the AppLovin SDK (com.applovin): only what AppLovinAdapter calls; an ad service, not rebuilt.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * A rewarded interstitial: preload fetches an ad (ready at once after init); show plays it
 * through, synchronously, and uses it up.
 */
public class AppLovinIncentivizedInterstitial {
    private boolean ready;

    private AppLovinIncentivizedInterstitial() {
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload() {
        // Ready at once once the SDK is initialized, whereas AppLovin loads the ad asynchronously
        // and reports through a load listener.
        ready = AppLovinSdk.isInitialized();
    }

    public boolean isAdReadyToDisplay() {
        return ready;
    }

    public void show(Context context, AppLovinAdRewardListener rewardListener, AppLovinAdDisplayListener displayListener) {
        if (!ready) {
            return;
        }
        ready = false;
        displayListener.adDisplayed();
        rewardListener.userRewardVerified();
        displayListener.adHidden();
    }
}
