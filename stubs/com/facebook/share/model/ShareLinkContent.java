// Stand-in for the Facebook SDK's link share content (com.facebook.share.model.ShareLinkContent): only what this SDK calls.
package com.facebook.share.model;

import android.net.Uri;

/**
 * A link for a game to share: the game builds it and hands it in through a ShareContentRef.
 */
public final class ShareLinkContent {
    private final Uri contentUrl;

    /**
     * The SDK builds this through ShareLinkContent.Builder; this stub takes the URL straight in a
     * public constructor.
     */
    public ShareLinkContent(Uri contentUrl) {
        this.contentUrl = contentUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }
}
