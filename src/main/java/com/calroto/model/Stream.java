/*
 * Extends StreamBase with three extra values, a sync sequence, a database id and a target
 * sequence. It also converts the inherited id, target id and owner id byte buffers to and from
 * UUIDs through UuidUtils. equals and hashCode add the database id to the base comparison, so two
 * Streams with the same stream data but different database ids are unequal.
 */
package com.calroto.model;

import com.calroto.sync.protocol.conversation.StreamBase;
import com.calroto.util.UuidUtils;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class Stream extends StreamBase {
    private Integer syncSeq;
    private Long databaseId;
    private Integer targetSeq;

    public Stream() {
        this((Long) null);
    }

    /**
     * Copies the base data through the StreamBase constructor; the three extra fields start null.
     */
    public Stream(StreamBase streamBase) {
        super(streamBase);
    }

    private Stream(Long databaseId) {
        this.databaseId = null;
    }

    public final Long getDatabaseId() {
        return this.databaseId;
    }

    public final void setSyncSeq(Integer syncSeq) {
        this.syncSeq = syncSeq;
    }

    public final void setDatabaseId(Long databaseId) {
        this.databaseId = databaseId;
    }

    /**
     * A null uuid sets the inherited idBuffer to null. Otherwise the bytes from UuidUtils.toBytes
     * are wrapped, so the buffer is backed by that array.
     */
    public final void setIdBuffer(UUID uuid) {
        ByteBuffer byteBuffer = null;
        byte[] bytes = uuid == null ? null : UuidUtils.toBytes(uuid);
        if (bytes != null) {
            byteBuffer = ByteBuffer.wrap(bytes);
        }
        this.idBuffer = byteBuffer;
    }

    /**
     * Returns null when hasIdBuffer is false; getTargetId and getOwnerId follow the same pattern
     * with their own buffers.
     */
    public final UUID getStreamId() {
        return hasIdBuffer() ? UuidUtils.toUuid(getIdBuffer()) : null;
    }

    public final void setTargetSeq(Integer targetSeq) {
        this.targetSeq = targetSeq;
    }

    public final UUID getTargetId() {
        return hasTargetIdBuffer() ? UuidUtils.toUuid(getTargetIdBuffer()) : null;
    }

    public final Integer getSyncSeq() {
        return this.syncSeq;
    }

    public final Integer getTargetSeq() {
        return this.targetSeq;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = true;
        if (this != obj) {
            if (!(obj instanceof Stream)) {
                equal = false;
            } else if (!super.equals(obj)) {
                equal = false;
            } else {
                Stream stream = (Stream) obj;
                // Two null database ids count as equal, while a null and a non-null never do.
                if (this.databaseId != null ? !this.databaseId.equals(stream.databaseId) : stream.databaseId != null) {
                    equal = false;
                }
            }
        }
        return equal;
    }

    public final UUID getOwnerId() {
        return hasOwnerIdBuffer() ? UuidUtils.toUuid(getOwnerIdBuffer()) : null;
    }

    @Override
    public final int hashCode() {
        // For example, a base hash of 2 and a databaseId of 5 give 2*31 + 5 = 67. A null
        // databaseId adds 0, which keeps hashCode consistent with equals.
        int hashCode = super.hashCode() * 31;
        return hashCode + (this.databaseId != null ? this.databaseId.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Stream{mDatabaseId=" + this.databaseId + '}' + " extends " + super.toString();
    }
}
