/*
 * A class that cannot be instantiated and holds one null-safe check; unlike
 * StringUtils.isNotEmpty, it treats a string of only spaces or tabs as having no text.
 */
package com.fendedex.model;

/**
 * Text checks.
 */
public final class TextCheck {

    private TextCheck() {
    }

    /**
     * True when s is non-null and holds something besides whitespace.
     */
    public static boolean hasText(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
