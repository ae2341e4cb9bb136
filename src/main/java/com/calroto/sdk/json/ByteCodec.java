/*
 * Converts bytes to and from Base64 text with Android's codec; NO_WRAP on both sides keeps the
 * text on one line, so decode reverses encode.
 */
package com.calroto.sdk.json;

import android.util.Base64;

/**
 * Bytes as Base64 text, for stores that keep only strings.
 */
public final class ByteCodec {
    private ByteCodec() {
    }

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
