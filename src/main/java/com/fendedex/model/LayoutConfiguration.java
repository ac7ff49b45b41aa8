/*
 * Holds one orientation value that is fixed at construction and only read back through its getter.
 */
package com.fendedex.model;

/**
 * How a FlowLayout lays out its lines: orientation 0 is horizontal, 1 vertical.
 */
final class LayoutConfiguration {
    private final int orientation;

    LayoutConfiguration(int orientation) {
        this.orientation = orientation;
    }

    public final int getOrientation() {
        return orientation;
    }
}
