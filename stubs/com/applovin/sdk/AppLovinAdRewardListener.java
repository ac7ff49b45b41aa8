// Stand-in for the AppLovin SDK (com.applovin): only what AppLovinAdapter calls; an ad service, not rebuilt.
package com.applovin.sdk;

/**
 * Told when the user earned the reward of an incentivized ad.
 */
public interface AppLovinAdRewardListener {
    /**
     * No arguments, unlike AppLovin's userRewardVerified(AppLovinAd, Map).
     */
    void userRewardVerified();
}
