// Stand-in for the InMobi SDK (com.inmobi): only what InMobiAdapter calls; an ad service, not rebuilt.
package com.inmobi.sdk;

import android.content.Context;

/**
 * The InMobi account: ads load only after init with the account id.
 */
public final class InMobiSdk {
    private static String accountId;

    private InMobiSdk() {
    }

    public static void init(Context context, String id) {
        accountId = id;
    }

    public static boolean isInitialized() {
        return accountId != null && !accountId.isEmpty();
    }
}
