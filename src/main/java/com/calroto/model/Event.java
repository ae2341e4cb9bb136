/*
 * A sync protocol event as the SDK stores it: the base fields plus the store's row id, its
 * stream's row id and the stream UUID. The event's own UUID lives in the inherited idBuffer as
 * bytes, converted through UuidUtils on set and get. equals and hashCode cover both the base
 * fields and the three extra ones. So an event with a database id set differs from an otherwise
 * identical one without.
 */
package com.calroto.model;

import com.calroto.sync.protocol.conversation.EventBase;
import com.calroto.util.UuidUtils;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Extends the base event with a database id, a stream database id and a stream UUID. All three
 * start out null.
 */
public final class Event extends EventBase {
    private Long databaseId;
    private Long streamDatabaseId;
    private UUID streamId;

    public Event() {
        this((Long) null);
    }

    public Event(EventBase eventBase) {
        this(null, eventBase);
    }

    private Event(Long databaseId) {
        this.databaseId = null;
    }

    private Event(Long databaseId, EventBase eventBase) {
        super(eventBase);
    }

    public final Long getDatabaseId() {
        return this.databaseId;
    }

    public final void setDatabaseId(Long databaseId) {
        this.databaseId = databaseId;
    }

    public final void setStreamId(UUID streamId) {
        this.streamId = streamId;
    }

    public final Long getStreamDatabaseId() {
        return this.streamDatabaseId;
    }

    public final void setStreamDatabaseId(Long streamDatabaseId) {
        this.streamDatabaseId = streamDatabaseId;
    }

    /**
     * Stores the UUID's bytes in the inherited idBuffer. A null UUID clears the buffer, and
     * getUuid then returns null.
     */
    public final void setIdBuffer(UUID uuid) {
        ByteBuffer byteBuffer = null;
        byte[] bytes = uuid == null ? null : UuidUtils.toBytes(uuid);
        if (bytes != null) {
            byteBuffer = ByteBuffer.wrap(bytes);
        }
        // The buffer wraps the UUID's bytes without copying them, so getUuid converts the same
        // bytes back.
        this.idBuffer = byteBuffer;
    }

    public final UUID getStreamId() {
        return this.streamId;
    }

    public final UUID getUuid() {
        return hasIdBuffer() ? UuidUtils.toUuid(getIdBuffer()) : null;
    }

    /**
     * True only if the base event fields are equal and databaseId, streamDatabaseId and streamId
     * all match. Two nulls count as a match.
     */
    @Override
    public final boolean equals(Object obj) {
        boolean equal = true;
        if (this != obj) {
            if (!(obj instanceof Event)) {
                equal = false;
            } else if (!super.equals(obj)) {
                equal = false;
            } else {
                Event other = (Event) obj;
                // Each extra field is compared null-safely, and the first mismatch settles the
                // result.
                if (this.databaseId != null ? !this.databaseId.equals(other.databaseId) : other.databaseId != null) {
                    equal = false;
                } else if (this.streamDatabaseId != null
                        ? !this.streamDatabaseId.equals(other.streamDatabaseId)
                        : other.streamDatabaseId != null) {
                    equal = false;
                } else if (this.streamId != null ? !this.streamId.equals(other.streamId) : other.streamId != null) {
                    equal = false;
                }
            }
        }
        return equal;
    }

    /**
     * Uses the same fields as equals, so equal events hash alike. Null fields contribute 0 and
     * each step multiplies by 31.
     */
    @Override
    public final int hashCode() {
        int streamDatabaseIdHash;
        // Multiply-and-add with 31, in the order base, databaseId, streamDatabaseId, streamId. For
        // a base hash of 1, a databaseId hash of 2 and both others null, this gives
        // ((1·31+2)·31+0)·31+0 = 31713. Large values wrap around, as int arithmetic does.
        int hashCode = ((super.hashCode() * 31) + (this.databaseId != null ? this.databaseId.hashCode() : 0)) * 31;
        if (this.streamDatabaseId != null) {
            streamDatabaseIdHash = this.streamDatabaseId.hashCode();
        } else {
            streamDatabaseIdHash = 0;
        }
        return ((streamDatabaseIdHash + hashCode) * 31) + (this.streamId != null ? this.streamId.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // The labels carry an m prefix that the fields do not have, and the base event's text
        // follows.
        return "Event{mDatabaseId=" + this.databaseId + ", mStreamDatabaseId=" + this.streamDatabaseId + ", mStreamId=" + this.streamId + '}' + " extends " + super.toString();
    }
}
