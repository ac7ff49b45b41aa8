// Stand-in for the AdColony SDK (com.jirbo.adcolony): only what AdColonyAdapter calls; an ad service, not rebuilt.
package com.jirbo.adcolony;

/**
 * Told when a zone gets or loses its video.
 */
public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
