/*
 * Holds one sync record. uuid, timestamp and count are fixed at construction, while sequence and
 * version can be changed later through their setters. All fields are boxed and unchecked, so any
 * of them may be null.
 */
package com.calroto.sdk.sync.model;

import java.util.UUID;

public class SyncRecord {

    private final UUID uuid;
    private final Long timestamp;
    private final Integer count;
    /**
     * These two fields are not final, unlike the first three, so setSequence and setVersion can
     * update a record in place.
     */
    private Integer sequence;
    private Integer version;

    public SyncRecord(UUID uuid, Long timestamp, Integer count, Integer sequence, Integer version) {
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.count = count;
        this.sequence = sequence;
        this.version = version;
    }

    public final UUID getUuid() {
        return this.uuid;
    }

    public final void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public final Long getTimestamp() {
        return this.timestamp;
    }

    public final void setVersion(Integer version) {
        this.version = version;
    }

    public final Integer getCount() {
        return this.count;
    }

    public final Integer getSequence() {
        return this.sequence;
    }

    public final Integer getVersion() {
        return this.version;
    }

}
