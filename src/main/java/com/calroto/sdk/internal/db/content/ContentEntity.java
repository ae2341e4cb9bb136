/*
 * An HTTP request body that sends a file from a byte offset to its end, so an upload can go on
 * from a given byte. Each getContent call opens a new stream, which lets the body be sent more
 * than once.
 */
package com.calroto.sdk.internal.db.content;

import com.calroto.util.StreamUtils;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The body of a content upload: a file from an offset to its end.
 */
public class ContentEntity extends AbstractHttpEntity {
    private final File file;
    private final long offset;

    public ContentEntity(File file, long offset) {
        this.file = file;
        this.offset = offset;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        // For example, a 1000-byte file at offset 400 reports 600 bytes.
        return file.length() - offset;
    }

    @Override
    public InputStream getContent() throws IOException {
        InputStream in = new FileInputStream(file);
        // A short skip means the file has fewer bytes than the offset; the stream is closed before
        // the error is thrown.
        if (in.skip(offset) != offset) {
            in.close();
            throw new IOException("File shorter than " + offset);
        }
        return in;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        InputStream in = getContent();
        try {
            StreamUtils.copyWithBuffer(in, out, new byte[8192]);
        } finally {
            in.close();
        }
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
