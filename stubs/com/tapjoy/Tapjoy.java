// Stand-in for the Tapjoy SDK (com.tapjoy): only what TapjoyAdapter calls; an ad service, not rebuilt.
package com.tapjoy;

import android.content.Context;

/**
 * The Tapjoy connection: placements get content only once the app connected with its SDK key.
 */
public final class Tapjoy {
    private static String sdkKey;

    private Tapjoy() {
    }

    public static void connect(Context context, String key) {
        // Any non-empty key counts as connected, whereas Tapjoy connects asynchronously.
        sdkKey = key;
    }

    static boolean isConnected() {
        return sdkKey != null && !sdkKey.isEmpty();
    }
}
