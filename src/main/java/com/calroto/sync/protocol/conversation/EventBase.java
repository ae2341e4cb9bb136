/*
 * Carries one event as plain public fields that Gson reads and writes by field name. The isSet
 * helpers treat zero as absent, and a copy constructor duplicates an event field by field.
 */
package com.calroto.sync.protocol.conversation;

import com.calroto.conversation.EventType;
import com.google.gson.annotations.SerializedName;

import java.nio.ByteBuffer;

/**
 * An event of a conversation as the messaging service sends it: a message or a membership change.
 * The service sets seq, position and serverTime; unset numbers are 0. localId is the client
 * store's key and does not travel.
 */
public class EventBase {
    /**
     * Gson maps the JSON key "id" onto this field.
     */
    @SerializedName("id")
    public ByteBuffer idBuffer;
    public EventType type;
    public int seq;
    public long position;
    public long timestamp;
    public long serverTime;
    /**
     * This field is boxed, so null marks an absent part index, unlike the int and long fields.
     */
    public Integer partIndex;
    public boolean deleted;
    public String creatorId;
    public String memberId;
    public String body;
    /**
     * transient keeps Gson from serialising this field, since Gson skips transient fields by
     * default.
     */
    private transient Long localId;

    public EventBase() {
    }

    public EventBase(EventBase other) {
        // Copies the reference, so the copy and the original share one ByteBuffer.
        idBuffer = other.idBuffer;
        type = other.type;
        seq = other.seq;
        position = other.position;
        timestamp = other.timestamp;
        serverTime = other.serverTime;
        partIndex = other.partIndex;
        deleted = other.deleted;
        creatorId = other.creatorId;
        memberId = other.memberId;
        body = other.body;
        localId = other.localId;
    }

    public final boolean hasIdBuffer() {
        return idBuffer != null;
    }

    public final byte[] getIdBuffer() {
        // array() returns the whole backing array, ignoring the buffer's position and limit, and
        // throws for a buffer without an accessible array.
        return idBuffer == null ? null : idBuffer.array();
    }

    public final boolean isSetSeq() {
        // An explicit seq of 0 cannot be told apart from an unset one: setSeq(0) leaves isSetSeq
        // false.
        return seq != 0;
    }

    public final void setSeq(int seq) {
        this.seq = seq;
    }

    public final boolean isSetPosition() {
        return position != 0;
    }

    public final void setPosition(long position) {
        this.position = position;
    }

    public final boolean isSetTimestamp() {
        return timestamp != 0;
    }

    public final boolean isSetServerTime() {
        return serverTime != 0;
    }

    public final void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public final Long getLocalId() {
        return localId;
    }

    public final void setLocalId(Long localId) {
        this.localId = localId;
    }
}
