// Stand-in for the AppLovin SDK (com.applovin): only what AppLovinAdapter calls; an ad service, not rebuilt.
package com.applovin.sdk;

import android.content.Context;

/**
 * The AppLovin SDK: ads load only after initializeSdk.
 */
public final class AppLovinSdk {
    private static boolean initialized;

    private AppLovinSdk() {
    }

    public static void initializeSdk(Context context) {
        // Done at once, with the Context ignored, whereas AppLovin initializes asynchronously.
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
