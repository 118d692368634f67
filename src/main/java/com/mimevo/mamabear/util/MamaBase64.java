package com.mimevo.mamabear.util;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648 alphabet, padded, no line breaks), readable by android.util.Base64.
 */
public class MamaBase64 {
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encodeBytes(byte[] source) {
        StringBuilder out = new StringBuilder((source.length + 2) / 3 * 4);
        for (int i = 0; i < source.length; i += 3) {
            int b = (source[i] & 0xff) << 16;
            if (i + 1 < source.length) b |= (source[i + 1] & 0xff) << 8;
            if (i + 2 < source.length) b |= source[i + 2] & 0xff;
            out.append(ALPHABET[(b >> 18) & 63]).append(ALPHABET[(b >> 12) & 63]);
            out.append(i + 1 < source.length ? ALPHABET[(b >> 6) & 63] : '=');
            out.append(i + 2 < source.length ? ALPHABET[b & 63] : '=');
        }
        return out.toString();
    }

    /** Decodes standard Base64; whitespace is skipped. The options are not used. */
    public static byte[] decode(String source, int options) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(source.length() * 3 / 4);
        int buffer = 0, bits = 0;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '=') {
                break;
            }
            if (Character.isWhitespace(c)) {
                continue;
            }
            int v = c >= 'A' && c <= 'Z' ? c - 'A' : c >= 'a' && c <= 'z' ? c - 'a' + 26
                    : c >= '0' && c <= '9' ? c - '0' + 52 : c == '+' ? 62 : c == '/' ? 63 : -1;
            if (v < 0) {
                throw new IOException("Bad Base64 character '" + c + "' at " + i);
            }
            buffer = (buffer << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
