// Stand-in for the Flurry SDK (com.flurry.android): only what FlurryAdapter calls; an ad service, not rebuilt.
package com.flurry.android;

import android.content.Context;

/**
 * The Flurry agent: ad spaces fetch ads only after init with the project's API key.
 */
public final class FlurryAgent {
    private static String apiKey;

    private FlurryAgent() {
    }

    public static void init(Context context, String key) {
        // This only stores the key; the SDK's init also starts the agent and its session.
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null && !apiKey.isEmpty();
    }
}
