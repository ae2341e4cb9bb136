/*
 * Exercises the shared helpers: URL joining and parse failures, UUID to 16-byte conversion and its
 * SQL blob literal, and stream copying.
 */
package com.calroto.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calroto.sdk.util.hex.HexUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void resolveJoinsWithOneSlash() {
        // Both forms yield exactly one slash at the join: a trailing slash on the base plus a
        // leading one on the path, or neither.
        assertEquals("http://h/a/b", UrlUtils.resolve(UrlUtils.toUrl("http://h/a/"), "/b").toString());
        assertEquals("http://h/a/b", UrlUtils.resolve(UrlUtils.toUrl("http://h/a"), "b").toString());
    }

    @Test(expected = IllegalStateException.class)
    public void malformedUrlIsUnchecked() {
        UrlUtils.toUrl("no scheme");
    }

    @Test
    public void uuidBytesRoundTripAndHexLiteral() {
        UUID uuid = UUID.fromString("00ff10ab-0000-0000-8000-00000000007f");
        byte[] bytes = UuidUtils.toBytes(uuid);
        assertEquals(16, bytes.length);
        assertEquals(uuid, UuidUtils.toUuid(bytes));
        // The blob literal is the UUID's 32 hex digits in byte order, upper case, without dashes,
        // wrapped in X'...'.
        assertEquals("X'00FF10AB00000000800000000000007F'", HexUtil.toBlobLiteral(uuid));
    }

    @Test
    public void copyMovesEveryBytePastOneBuffer() throws IOException {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps every 256 bytes, so the data varies and a chunk copied twice or out
            // of order would not match.
            data[i] = (byte) i;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtils.copy(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
    }
}
