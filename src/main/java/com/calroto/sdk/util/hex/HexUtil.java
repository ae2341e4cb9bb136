/*
 * Formats a UUID's bytes as an upper-case hex blob literal of the form X'…', with two hex
 * characters per byte.
 */
package com.calroto.sdk.util.hex;

import com.calroto.util.UuidUtils;

import java.util.UUID;

public class HexUtil {

    public static String toBlobLiteral(UUID uuid) {
        byte[] bytes = UuidUtils.toBytes(uuid);
        char[] hexChars = new char[bytes.length << 1];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a negative byte into 0–255. For 0xAB, v is 171, so v >>> 4 is 10,
            // giving 'A', and v & 0x0f is 11, giving 'B'.
            int v = bytes[i] & 0xFF;
            hexChars[i << 1] = hexDigits[v >>> 4];
            hexChars[(i << 1) + 1] = hexDigits[v & 0x0f];
        }
        return "X'" + new String(hexChars) + "'";
    }

    final static private char[] hexDigits = "0123456789ABCDEF".toCharArray();
}
