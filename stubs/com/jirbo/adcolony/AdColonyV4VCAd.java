// Stand-in for the AdColony SDK (com.jirbo.adcolony): only what AdColonyAdapter calls; an ad service, not rebuilt.
package com.jirbo.adcolony;

/**
 * A rewarded (V4VC) video of one zone; it can be shown once.
 */
public class AdColonyV4VCAd {
    private final String zoneId;
    private boolean shown;

    public AdColonyV4VCAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public boolean isReady() {
        return !shown && AdColony.isReady(zoneId);
    }

    public void show() {
        if (isReady()) {
            shown = true;
            AdColony.play(zoneId);
        }
    }
}
