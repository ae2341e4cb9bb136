/*
 * Immutable pair of an id and a sequence number, both boxed Longs that may be null.
 */
package com.calroto.sdk.messaging.sync;

/**
 * How far a conversation has been synced: the last sequence number stored for it.
 */
public class SyncMarker {
    public final Long id;
    public final Long sequence;

    public SyncMarker(Long id, Long sequence) {
        this.id = id;
        this.sequence = sequence;
    }
}
