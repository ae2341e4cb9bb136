/*
 * Extends the model MessagePart with transfer state. Identity and metadata are immutable and fixed
 * at construction, while three volatile fields (the cached file, the URL and its expiry) can be
 * set by transfer code from any thread. Completion is judged by comparing the cached file's length
 * with the declared size, and the content getters read the whole file only once that test passes.
 * Transaction updates go through the update methods, which call the setters.
 */
package com.calroto.sdk.messaging.sync;

import android.net.Uri;

import com.calroto.sdk.internal.model.Transactions;
import com.calroto.sdk.listeners.TransferListener;
import com.calroto.sdk.model.Message;
import com.calroto.sdk.transfer.PartTransferDispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;

/**
 * A message part whose content is transferred: its size and type, the signed URL to fetch it
 * from, and the local file once it is downloaded. Its transfer listeners are kept by the
 * dispatcher under the part's Uri.
 */
public class MessagePart extends com.calroto.sdk.model.MessagePart {
    private final UUID id;
    private final Uri uri;
    private final Message message;
    private final String mimeType;
    private final long size;
    private final PartTransferDispatcher dispatcher;
    private volatile String url;
    private volatile Date urlExpiration;
    private volatile File file;

    public MessagePart(UUID id, Uri uri, Message message, String mimeType, long size, PartTransferDispatcher dispatcher) {
        this.id = id;
        this.uri = uri;
        this.message = message;
        this.mimeType = mimeType;
        this.size = size;
        this.dispatcher = dispatcher;
        // Registration with Transactions is the last constructor step, so every final field is
        // assigned before the part is handed over.
        Transactions.register(id, this);
    }

    public final UUID getId() {
        return id;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Message getMessage() {
        return message;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public boolean isTransferComplete() {
        // Reads the volatile field once, so the null check and the length test see the same File
        // even if setFile runs meanwhile.
        File current = file;
        // File.length gives 0 for a missing file. With size 2048, a 1024-byte file is incomplete
        // and a 2048-byte one is complete, while a size of 0 counts any non-null file as complete.
        return current != null && current.length() >= size;
    }

    /**
     * The downloaded content, or null until the transfer is complete.
     */
    @Override
    public byte[] getData() {
        if (!isTransferComplete()) return null;
        try {
            // Loads the whole file into memory; an IOException yields null, the same result as an
            // incomplete transfer.
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public InputStream getInputStream() {
        byte[] data = getData();
        // The stream reads from the full in-memory byte array, not from the file.
        return data == null ? null : new ByteArrayInputStream(data);
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        dispatcher.addListener(uri, listener);
    }

    public final File getCachedFile() {
        return file;
    }

    public final String getUrl() {
        return url;
    }

    public final Date getUrlExpiration() {
        return urlExpiration;
    }

    public final void setFile(File file) {
        this.file = file;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setUrlExpiration(Date urlExpiration) {
        this.urlExpiration = urlExpiration;
    }

    // Parts are kept in memory only, so an update in a transaction sets the same fields.
    public final void updateFile(File file) {
        setFile(file);
    }

    public final void updateUrl(String url) {
        setUrl(url);
    }

    public final void updateUrlExpiration(Date urlExpiration) {
        setUrlExpiration(urlExpiration);
    }
}
