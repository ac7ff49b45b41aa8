// Stand-in for the Flurry SDK (com.flurry.android): only what FlurryAdapter calls; an ad service, not rebuilt.
package com.flurry.android.ads;

import android.content.Context;

import com.flurry.android.FlurryAgent;

/**
 * An interstitial of one ad space: fetchAd fetches an ad (ready at once after init); displayAd
 * plays it through, synchronously, and uses it up.
 */
public class FlurryAdInterstitial {
    private final String adSpace;
    private FlurryAdInterstitialListener listener;
    private boolean ready;

    public FlurryAdInterstitial(Context context, String adSpace) {
        this.adSpace = adSpace;
    }

    public void setListener(FlurryAdInterstitialListener l) {
        listener = l;
    }

    public void fetchAd() {
        // Ready at once and with no onFetched call; the SDK fetches over the network and reports
        // onFetched or onError later.
        ready = FlurryAgent.isInitialized() && adSpace != null && !adSpace.isEmpty();
    }

    public boolean isReady() {
        return ready;
    }

    public void displayAd() {
        if (!ready) {
            return;
        }
        ready = false;
        if (listener != null) {
            listener.onDisplay(this);
            listener.onVideoCompleted(this);
            listener.onClose(this);
        }
    }
}
