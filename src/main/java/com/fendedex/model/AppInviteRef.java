/*
 * Immutable holder of an app invite request, which AppUtils.appInvite keeps statically for the
 * share screen, with a null-tolerant way to report the outcome back to the game.
 */
package com.fendedex.model;

/**
 * A game's app invite request: the app link and preview image urls and the game's callback for
 * the outcome.
 */
public class AppInviteRef {
    private final String appLinkUrl;
    private final String previewImageUrl;
    private final ArgCallback<Boolean> callback;

    public AppInviteRef(String appLinkUrl, String previewImageUrl, ArgCallback<Boolean> callback) {
        this.appLinkUrl = appLinkUrl;
        this.previewImageUrl = previewImageUrl;
        this.callback = callback;
    }

    public String getAppLinkUrl() {
        return appLinkUrl;
    }

    public String getPreviewImageUrl() {
        return previewImageUrl;
    }

    public ArgCallback<Boolean> getCallback() {
        return callback;
    }

    /**
     * Reports the outcome to the game, when it gave a callback.
     */
    public void callback(boolean success) {
        // A null callback makes the report a no-op, so the game may pass none.
        if (callback != null) {
            callback.callback(success);
        }
    }
}
