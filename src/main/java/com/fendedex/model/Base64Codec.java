/*
 * Static helpers that encode and decode Base64 on a single line with no line breaks; readSealed
 * uses decode to undo the text form of sealed data.
 */
package com.fendedex.model;

import android.util.Base64;

/**
 * Base64 without line breaks (android.util.Base64 NO_WRAP).
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    /**
     * Encodes data as one line of Base64.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Decodes Base64 text; bad input throws IllegalArgumentException.
     */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
