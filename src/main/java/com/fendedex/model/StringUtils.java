/*
 * A class that cannot be instantiated and holds one null-safe emptiness check; whitespace-only
 * strings count as non-empty here.
 */
package com.fendedex.model;

/**
 * String checks.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True when s is non-null and not empty.
     */
    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
