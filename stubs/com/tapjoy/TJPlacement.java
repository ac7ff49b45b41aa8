// Stand-in for the Tapjoy SDK (com.tapjoy): only what TapjoyAdapter calls; an ad service, not rebuilt.
package com.tapjoy;

import android.content.Context;

/**
 * One placement: requestContent fetches an ad (ready at once when connected); showContent plays
 * it through, synchronously, and uses it up.
 */
public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean contentReady;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.name = placementName;
        this.listener = listener;
    }

    public void requestContent() {
        // Ready at once with no listener call, whereas Tapjoy fetches asynchronously and reports
        // through the listener.
        contentReady = Tapjoy.isConnected() && name != null;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) {
            return;
        }
        contentReady = false;
        listener.onContentShow(this);
        listener.onVideoComplete(this);
        listener.onContentDismiss(this);
    }
}
