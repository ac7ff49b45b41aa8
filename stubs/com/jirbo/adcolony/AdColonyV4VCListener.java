// Stand-in for the AdColony SDK (com.jirbo.adcolony): only what AdColonyAdapter calls; an ad service, not rebuilt.
package com.jirbo.adcolony;

/**
 * Told the result of each V4VC view, once the video closed.
 */
public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
