package com.calroto.sdk.transfer;

import java.util.Set;

/**
 * Settings read by content transfers. getSupportedTypes may return null, as DefaultTransferConfig
 * does when given null.
 */
public interface TransferConfig {
    /**
     * Set of supported MIME types.
     *
     * @return Supported MIME types, or null
     */
    Set<String> getSupportedTypes();

    /**
     * Upload chunk size in bytes.
     *
     * @return Upload chunk size in bytes
     */
    long getChunkSize();

    /**
     * Byte offset from which to resume content uploads.
     *
     * @return Byte offset to start resuming uploads from
     */
    long getResumeOffset();
}
