// Stand-in for the AdColony SDK (com.jirbo.adcolony): only what AdColonyAdapter calls; an ad service, not rebuilt.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * configure fetches one video per zone (ready at once); a V4VC ad plays it through,
 * synchronously, and uses it up; resume fetches the zones' next videos. Nothing plays while
 * paused.
 */
public final class AdColony {
    /**
     * What one view of a zone is worth: zones here have no amount set, so one unit.
     */
    static final int ZONE_REWARD = 1;

    private static final Map<String, Boolean> zones = new TreeMap<String, Boolean>();
    private static final List<AdColonyV4VCListener> rewardListeners = new ArrayList<AdColonyV4VCListener>();
    private static final List<AdColonyAdAvailabilityListener> availabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
    private static Activity activity;
    private static boolean paused;

    private AdColony() {
    }

    public static void configure(Activity act, String clientOptions, String appId, String... zoneIds) {
        activity = act;
        for (String zone : zoneIds) {
            zones.put(zone, Boolean.FALSE);
        }
        fetch();
    }

    public static void addV4VCListener(AdColonyV4VCListener l) {
        rewardListeners.add(l);
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener l) {
        availabilityListeners.add(l);
    }

    public static void pause() {
        paused = true;
    }

    public static void resume(Activity act) {
        activity = act;
        paused = false;
        fetch();
    }

    static boolean isReady(String zone) {
        return activity != null && !paused && Boolean.TRUE.equals(zones.get(zone));
    }

    static void play(String zone) {
        zones.put(zone, Boolean.FALSE);
        availabilityChanged(false, zone);
        // Every reward here succeeds with the fixed amount of 1; the SDK takes the amount from the
        // zone's settings.
        AdColonyV4VCReward reward = new AdColonyV4VCReward(true, ZONE_REWARD);
        for (AdColonyV4VCListener l : new ArrayList<AdColonyV4VCListener>(rewardListeners)) {
            l.onAdColonyV4VCReward(reward);
        }
    }

    private static void fetch() {
        for (Map.Entry<String, Boolean> zone : zones.entrySet()) {
            if (!zone.getValue()) {
                // Videos become ready at once here; the SDK downloads them in the background and
                // reports availability later.
                zone.setValue(Boolean.TRUE);
                availabilityChanged(true, zone.getKey());
            }
        }
    }

    private static void availabilityChanged(boolean available, String zone) {
        for (AdColonyAdAvailabilityListener l : availabilityListeners) {
            l.onAdColonyAdAvailabilityChange(available, zone);
        }
    }
}
