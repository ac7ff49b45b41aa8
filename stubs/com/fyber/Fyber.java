// Stand-in for the Fyber SDK (com.fyber): only what FyberAdapter calls; an ad service, not rebuilt.
package com.fyber;

import android.app.Activity;

/**
 * The Fyber session: videos are requested only after start with the app id and security token.
 */
public final class Fyber {
    private static String appId;
    private static String securityToken;

    private Fyber() {
    }

    /**
     * This only stores the id and token; no session is opened with the service.
     */
    public static void start(Activity activity, String id, String token) {
        appId = id;
        securityToken = token;
    }

    public static boolean isStarted() {
        return appId != null && !appId.isEmpty() && securityToken != null && !securityToken.isEmpty();
    }
}
