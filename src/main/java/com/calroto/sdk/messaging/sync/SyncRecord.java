/*
 * Holds the ids, key, digest, mode, type, sequence and timestamp of one synced object through
 * plain getters and setters. Equality and hashing use only key, remoteId and objectType, so two
 * records that differ in digest, sequence, local id or time compare equal. The nested enums map
 * object types to text labels and sync modes to integers, and return null for input they do not
 * know.
 */
package com.calroto.sdk.messaging.sync;

import java.util.Date;

public class SyncRecord {
    private Long localId;
    private Long remoteId;
    private String key;
    private String digest;
    private SyncMode mode;
    private SyncObjectType objectType;
    private Long sequence;
    private Date updatedAt;

    public final Long getLocalId() {
        return localId;
    }

    public final void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    public final SyncMode getMode() {
        return mode;
    }

    public final void setMode(SyncMode mode) {
        this.mode = mode;
    }

    public final void setLocalId(Long localId) {
        this.localId = localId;
    }

    public final Long getSequence() {
        return sequence;
    }

    public final void setObjectType(SyncObjectType objectType) {
        this.objectType = objectType;
    }

    public final void setDigest(String digest) {
        this.digest = digest;
    }

    public final SyncObjectType getObjectType() {
        return objectType;
    }

    public final String getKey() {
        return key;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final Date getUpdatedAt() {
        return updatedAt;
    }

    public final void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public final Long getRemoteId() {
        return remoteId;
    }

    public final void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    public final String getDigest() {
        return digest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyncRecord that = (SyncRecord) o;

        // key and objectType must be non-null here and in hashCode, or a NullPointerException
        // follows; a null remoteId matches only another null remoteId.
        if (!key.equals(that.key)) return false;
        if (remoteId != null ? !remoteId.equals(that.remoteId) : that.remoteId != null)
            return false;
        return objectType == that.objectType;
    }

    @Override
    public int hashCode() {
        // Combines objectType, remoteId (0 when null) and key with the multiply-by-31 scheme, over
        // the same three fields equals compares.
        int result = objectType.hashCode();
        result = (31 * result + (remoteId != null ? remoteId.hashCode() : 0));
        result = 31 * result + key.hashCode();
        return result;
    }

    public enum SyncObjectType {
        CONVERSATION("conversation"), MESSAGE("message");

        private final String label;

        SyncObjectType(String label) {
            this.label = label;
        }

        /**
         * Linear search over the labels; for example "message" gives MESSAGE, while an unknown or
         * null label gives null.
         */
        public static SyncObjectType fromLabel(String label) {
            for (SyncObjectType syncObjectType : copyValues()) {
                if (syncObjectType.getLabel().equals(label)) {
                    return syncObjectType;
                }
            }
            return null;
        }

        /**
         * Returns a fresh array, so changes a caller makes to it do not reach the enum's values.
         */
        public static SyncObjectType[] copyValues() {
            return values().clone();
        }

        public final String getLabel() {
            return label;
        }
    }

    public enum SyncMode {
        TRANSIENT(0), SYNCABLE_METADATA(1), SYNCABLE_CONFIGURATION(2);

        private final int value;

        SyncMode(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Maps a stored integer back to a mode, for example 2 gives SYNCABLE_CONFIGURATION; any
         * value outside 0 to 2 gives null.
         */
        public static SyncMode fromValue(int value) {
            for (SyncMode syncMode : values().clone()) {
                if (syncMode.getValue() == value) {
                    return syncMode;
                }
            }
            return null;
        }
    }
}
