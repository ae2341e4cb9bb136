/*
 * Wraps an output stream. After each write reaches the wrapped stream, it adds the byte count to a
 * running position and reports that position with the fixed total size to the listener.
 */
package com.calroto.sdk.internal.io.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written on top of a starting position and reports each step.
 */
public class ProgressOutputStream extends FilterOutputStream {
    public interface Listener {
        void onProgress(long position, long size);
    }

    private final long size;
    private final Listener listener;
    private long position;

    /**
     * position counts bytes already done before this stream, e.g. 400 of 1000 when an upload goes
     * on from byte 400.
     */
    public ProgressOutputStream(OutputStream out, long size, long position, Listener listener) {
        super(out);
        this.size = size;
        this.position = position;
        this.listener = listener;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        position += length;
        listener.onProgress(position, size);
    }
}
