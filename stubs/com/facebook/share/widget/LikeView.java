// Stand-in for the Facebook SDK's like button (com.facebook.share.widget.LikeView): only its object type.
package com.facebook.share.widget;

/**
 * Holds the kinds of object a like is for.
 */
public final class LikeView {
    private LikeView() {
    }

    /**
     * Only PAGE here; the SDK's ObjectType also has UNKNOWN and OPEN_GRAPH.
     */
    public enum ObjectType {
        PAGE
    }
}
