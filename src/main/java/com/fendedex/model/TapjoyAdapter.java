/*
 * Connects Tapjoy and requests content for one placement at construction, then answers AdNetwork's
 * readiness and show calls straight from that placement. Tapjoy's listener events feed the
 * AppConfig singleton: content shown, a completed video credited with AdManager.getAdCount(), and
 * dismissal. A resume only asks for new content when none is loaded.
 */
package com.fendedex.model;

import android.app.Activity;

import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges one Tapjoy placement to AdNetwork. A shown ad is used up; the next one is requested
 * when the game's activity resumes.
 */
class TapjoyAdapter extends AdNetwork implements TJPlacementListener {
    private static final Logger logger = LoggerFactory.getLogger(TapjoyAdapter.class);
    private final TJPlacement placement;

    public TapjoyAdapter(Activity act, String key, String adId) {
        logger.info("Tapjoy placement:{}", adId);
        Tapjoy.connect(act, key);
        placement = new TJPlacement(act, adId, this);
        placement.requestContent();
    }

    @Override
    public final boolean isAdReady() {
        return placement.isContentReady();
    }

    @Override
    public final void showAd() {
        placement.showContent();
    }

    @Override
    public final void onActivityResume(Activity act) {
        // Skipping the request while content is ready keeps a loaded ad from being re-requested on
        // every resume.
        if (!placement.isContentReady()) {
            placement.requestContent();
        }
    }

    @Override
    public void onContentShow(TJPlacement p) {
        AppConfig.getInstance().onAdShown();
    }

    @Override
    public void onVideoComplete(TJPlacement p) {
        AppConfig.getInstance().onReward(AdManager.getAdCount());
    }

    @Override
    public void onContentDismiss(TJPlacement p) {
        AppConfig.getInstance().onAdClosed();
    }
}
