/*
 * Pairs share content with an optional Boolean callback. callback(boolean) is the null-tolerant
 * way to report the outcome, while getCallback returns the reference as it was given, which may be
 * null.
 */
package com.fendedex.model;

import com.facebook.share.model.ShareLinkContent;

/**
 * A game's share request: the content to post and the game's callback for the outcome.
 */
public class ShareContentRef {
    private final ShareLinkContent content;
    private final ArgCallback<Boolean> callback;

    public ShareContentRef(ShareLinkContent content, ArgCallback<Boolean> callback) {
        this.content = content;
        this.callback = callback;
    }

    public ShareLinkContent getContent() {
        return content;
    }

    public ArgCallback<Boolean> getCallback() {
        return callback;
    }

    /**
     * Reports the outcome to the game, when it gave a callback.
     */
    public void callback(boolean success) {
        // A null callback is accepted at construction, so in that case the outcome is dropped
        // without error.
        if (callback != null) {
            callback.callback(success);
        }
    }
}
