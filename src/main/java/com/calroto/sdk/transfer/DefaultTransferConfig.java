package com.calroto.sdk.transfer;

import com.calroto.sdk.internal.TransferConstants;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DefaultTransferConfig implements TransferConfig {
    /**
     * Every field is read and written under this lock, so getters see values set on other threads.
     */
    private final Object lock = new Object();
    private Set<String> supportedTypes = new HashSet<>(Arrays.asList(TransferConstants.DEFAULT_SUPPORTED_TYPES));
    private long chunkSize = 2048L;
    private long resumeOffset = 0L;

    /**
     * Sets the upload chunk size.  Defaults to 2048 bytes, and is never set below that.
     *
     * @param chunkSize Upload chunk size in bytes
     */
    public TransferConfig setChunkSize(long chunkSize) {
        synchronized (lock) {
            // For example, 1024 becomes 2048 and 4096 stays 4096.
            this.chunkSize = Math.max(2048L, chunkSize);
        }
        return this;
    }

    /**
     * Specifies the set of supported MIME types client-side.
     *
     * @param supportedTypes Collection of supported MIME types
     */
    public TransferConfig setSupportedTypes(Collection<String> supportedTypes) {
        synchronized (lock) {
            // The collection is copied, so later changes to the caller's collection do not affect
            // this config. Passing null makes getSupportedTypes return null.
            this.supportedTypes = (supportedTypes != null) ? new HashSet<>(supportedTypes) : null;
        }
        return this;
    }

    @Override
    public Set<String> getSupportedTypes() {
        synchronized (lock) {
            // A copy is returned, so callers cannot modify the stored set.
            return (supportedTypes == null) ? null : new HashSet<>(supportedTypes);
        }
    }

    @Override
    public long getChunkSize() {
        synchronized (lock) {
            return chunkSize;
        }
    }

    public TransferConfig setResumeOffset(long offset) {
        synchronized (lock) {
            this.resumeOffset = offset;
        }
        return this;
    }

    @Override
    public long getResumeOffset() {
        synchronized (lock) {
            return resumeOffset;
        }
    }
}
