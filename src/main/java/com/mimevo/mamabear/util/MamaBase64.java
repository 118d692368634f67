/*
 * Thin wrappers over android.util.Base64: encoding without line breaks, and decoding with flags
 * the caller passes straight through.
 */
package com.mimevo.mamabear.util;

import android.util.Base64;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648 alphabet, padded, no line breaks), readable by android.util.Base64.
 */
public class MamaBase64 {

    public static String encodeBytes(byte[] source) {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    /** Decodes standard Base64; whitespace is skipped. */
    public static byte[] decode(String source, int options) throws IOException {
        // Malformed input makes android throw IllegalArgumentException, not the declared
        // IOException.
        return Base64.decode(source, options);
    }
}
