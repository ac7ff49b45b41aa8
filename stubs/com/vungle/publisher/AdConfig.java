// Stand-in for the Vungle SDK (com.vungle.publisher): only what VungleAdapter calls; an ad service, not rebuilt.
package com.vungle.publisher;

/**
 * Options of one play; VungleAdapter plays with the defaults.
 */
public class AdConfig {
}
