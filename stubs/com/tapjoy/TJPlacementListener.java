// Stand-in for the Tapjoy SDK (com.tapjoy): only what TapjoyAdapter calls; an ad service, not rebuilt.
package com.tapjoy;

/**
 * What a placement reports while its content plays.
 */
public interface TJPlacementListener {
    void onContentShow(TJPlacement placement);

    void onVideoComplete(TJPlacement placement);

    void onContentDismiss(TJPlacement placement);
}
