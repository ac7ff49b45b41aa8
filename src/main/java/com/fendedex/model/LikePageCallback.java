/*
 * Declares one callback method that receives the like outcome as a boolean together with a url
 * string.
 */
package com.fendedex.model;

/**
 * The game's callback for a like page request: whether the page was liked, and its url.
 */
public interface LikePageCallback {
    void callback(boolean success, String url);
}
