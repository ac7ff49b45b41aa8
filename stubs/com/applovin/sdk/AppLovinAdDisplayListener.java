// Stand-in for the AppLovin SDK (com.applovin): only what AppLovinAdapter calls; an ad service, not rebuilt.
package com.applovin.sdk;

/**
 * Told when an ad appears and when it is hidden.
 */
public interface AppLovinAdDisplayListener {
    /**
     * Takes no ad, unlike AppLovin's adDisplayed(AppLovinAd).
     */
    void adDisplayed();

    void adHidden();
}
