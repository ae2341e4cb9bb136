/*
 * Copies the bytes of an input stream to an output stream through a buffer; copy uses 2048 bytes
 * and closes both streams in a finally block, while copyWithBuffer leaves them open.
 */
package com.calroto.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[2048];
        try {
            StreamUtils.copyWithBuffer(in, out, buffer);
        } finally {
            in.close();
            out.close();
        }
    }

    public static void copyWithBuffer(final InputStream in, final OutputStream out, final byte[] buffer) throws IOException {
        int count;
        // Stops when read returns -1 at end of stream.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }
}
