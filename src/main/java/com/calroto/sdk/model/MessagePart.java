package com.calroto.sdk.model;

import android.net.Uri;

import com.calroto.sdk.listeners.TransferListener;
import com.calroto.sdk.query.Queryable;

import java.io.InputStream;

/**
 * MessagePart represents a piece of content in a Message.
 * <p/>
 * Each MessagePart defines a mimeType and may host inline data or transferable content.
 */
public abstract class MessagePart implements Model, Queryable {
    // Flags: 1 = filterable, 2 = indexed, 4 = sortable
    public enum MessagePartField implements Property {
        /**
         * The masks are the same as elsewhere: 3 means filterable and indexed, 7 adds sortable.
         * INDEX, TRANSFER_STATUS and SIZE can be sorted on.
         */
        ID                (false, 3),
        INDEX             (true, 7),
        TRANSFER_STATUS   (true, 7),
        MESSAGE          (false, 3),
        MIME_TYPE         (false, 3),
        SIZE              (true, 7),
        /**
         * This semicolon ends the constants; new fields go above it.
         */
        ;

        private final boolean persisted;
        private final int flags;

        MessagePartField(boolean persisted, int flags) {
            this.persisted = persisted;
            this.flags = flags;
        }

        public final boolean isPersisted() {
            return persisted;
        }

        @Override
        public final boolean isFilterable() {
            // Bit 1 is tested; every field here has it set.
            return (flags & 1) != 0;
        }

        @Override
        public final boolean isSortable() {
            // Bit 4 is tested; only mask 7 qualifies.
            return (flags & 4) != 0;
        }

        @Override
        public final boolean isIndexed() {
            // Bit 2 is tested; masks 3 and 7 qualify.
            return (flags & 2) != 0;
        }
    }

    /**
     * Returns the Uri identifying this MessagePart.
     *
     * @return The Uri identifying this MessagePart.
     */
    public abstract Uri getUri();

    /**
     * Returns the Message that owns this MessagePart.
     *
     * @return The Message that owns this MessagePart.
     */
    public abstract Message getMessage();

    /**
     * Returns the mime type for this MessagePart.
     *
     * @return The mime type for this MessagePart.
     */
    public abstract String getMimeType();

    /**
     * Returns the number of bytes expected for this MessagePart.
     *
     * @return The number of bytes expected for this MessagePart.
     */
    public abstract long getSize();

    /**
     * Returns true if the MessagePart's data transfer is complete.
     *
     * @return True if the MessagePart's data transfer is complete.
     */
    public abstract boolean isTransferComplete();

    /**
     * Returns the byte array containing inline data for this MessagePart, if available.
     *
     * @return the byte array containing inline data for this MessagePart, if available.
     */
    public abstract byte[] getData();


    /**
     * Returns a InputStream for accessing the content.
     *
     * @return a InputStream for accessing the content.
     */
    public abstract InputStream getInputStream();

    /**
     * Add a transfer listener to this message part to be notified of transfer updates and completion.
     *
     * @param listener Listener that will receive transfer updates
     */
    public abstract void addTransferListener(TransferListener listener);

    public enum TransferStatus {
        /**
         * Each value must equal its ordinal because fromValue indexes values() by it. For example,
         * fromValue(2) returns the third constant, READY_FOR_DOWNLOAD. A new status must be
         * appended with the next integer, 5.
         */
        AWAITING_UPLOAD(0),
        UPLOADING(1),
        READY_FOR_DOWNLOAD(2),
        DOWNLOADING(3),
        COMPLETE(4);

        private final int value;

        TransferStatus(int value) {
            this.value = value;
        }

        /**
         * A value outside 0..4 throws ArrayIndexOutOfBoundsException.
         */
        public static TransferStatus fromValue(int value) {
            return TransferStatus.values()[value];
        }

        public final int getValue() {
            return value;
        }
    }
}
