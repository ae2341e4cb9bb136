package com.calroto.sdk.listeners;

import com.calroto.sdk.model.MessagePart;

/**
 * A listener for the upload/download of content for a specific MessagePart
 *
 * @see MessagePart#addTransferListener(TransferListener)
 */
public interface TransferListener {
    /**
     * Indicates that a transfer for <b>part</b> has begun.
     *
     * @param part Part being transferred
     * @param direction {@link com.calroto.sdk.listeners.TransferListener.TransferDirection#DOWNLOAD} or
     * {@link com.calroto.sdk.listeners.TransferListener.TransferDirection#UPLOAD}
     */
    void onTransferStarted(MessagePart part, TransferDirection direction);

    /**
     * Indicates the progress of the transfer.
     *
     * @param part Part being transferred
     * @param direction {@link com.calroto.sdk.listeners.TransferListener.TransferDirection#DOWNLOAD} or
     * {@link com.calroto.sdk.listeners.TransferListener.TransferDirection#UPLOAD}
     * @param progress Number of bytes
     */
    void onTransferProgress(MessagePart part, TransferDirection direction, long progress);

    /**
     * Indicates that a transfer for <b>part</b> has completed with an error.
     *
     * @param part Part being transferred
     * @param direction {@link com.calroto.sdk.listeners.TransferListener.TransferDirection#DOWNLOAD} or
     * {@link com.calroto.sdk.listeners.TransferListener.TransferDirection#UPLOAD}
     * @param error Cause
     */
    void onTransferError(MessagePart part, TransferDirection direction, Throwable error);

    /**
     * Indicates that a transfer for <b>part</b> has completed successfully.
     *
     * @param part Part being transferred
     * @param direction {@link com.calroto.sdk.listeners.TransferListener.TransferDirection#DOWNLOAD} or
     * {@link com.calroto.sdk.listeners.TransferListener.TransferDirection#UPLOAD}
     */
    void onTransferCompleted(MessagePart part, TransferDirection direction);

    /**
     * The types of transfers available.
     */
    enum TransferDirection {
        /**
         * The direction is passed to every callback so one listener can tell uploads from
         * downloads for the same part.
         */
        UPLOAD,
        /**
         * The direction tells a handler which way the bytes are moving. The progress value counts
         * bytes; it can be compared with MessagePart.getSize() for a fraction, e.g. 512 of 2048 is
         * 25 percent.
         */
        DOWNLOAD
    }
}
