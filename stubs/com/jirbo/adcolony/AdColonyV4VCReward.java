// Stand-in for the AdColony SDK (com.jirbo.adcolony): only what AdColonyAdapter calls; an ad service, not rebuilt.
package com.jirbo.adcolony;

/**
 * The result of one V4VC view.
 */
public class AdColonyV4VCReward {
    private final boolean success;
    private final int amount;

    AdColonyV4VCReward(boolean success, int amount) {
        this.success = success;
        this.amount = amount;
    }

    public boolean success() {
        return success;
    }

    public int amount() {
        return amount;
    }
}
