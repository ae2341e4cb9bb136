/*
 * Holds one conversation in the form the messaging service sends and receives it. Gson maps the
 * three UUID buffers from the JSON keys "id", "targetId" and "ownerId"; the other public fields
 * keep their own names. The copy constructor and the has/get accessors let callers test and read
 * fields without touching the buffers directly, and localId is attached only on the client side
 * after decoding.
 */
package com.calroto.sync.protocol.conversation;

import com.google.gson.annotations.SerializedName;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * A conversation as the messaging service sends it. Ids are UUIDs in 16-byte buffers; localId is
 * the client store's key and does not travel.
 */
public class StreamBase {
    @SerializedName("id")
    public ByteBuffer idBuffer;
    @SerializedName("targetId")
    public ByteBuffer targetIdBuffer;
    @SerializedName("ownerId")
    public ByteBuffer ownerIdBuffer;
    public String name;
    public int seq;
    public long position;
    public byte[] hash;
    public boolean distinct;
    public Set<String> actors;
    public Set<String> participants;
    /**
     * Transient, so Gson neither writes nor reads it; it is null after decoding until setLocalId
     * is called.
     */
    private transient Long localId;

    public StreamBase() {
    }

    /**
     * Shallow for the buffers and the hash array, so the copy shares them with other. The two sets
     * are copied into new HashSets, so adding to the copy's actors or participants leaves other
     * unchanged; a null set stays null.
     */
    public StreamBase(StreamBase other) {
        idBuffer = other.idBuffer;
        targetIdBuffer = other.targetIdBuffer;
        ownerIdBuffer = other.ownerIdBuffer;
        name = other.name;
        seq = other.seq;
        position = other.position;
        hash = other.hash;
        distinct = other.distinct;
        actors = other.actors == null ? null : new HashSet<>(other.actors);
        participants = other.participants == null ? null : new HashSet<>(other.participants);
        localId = other.localId;
    }

    /**
     * ByteBuffer.array returns the whole backing array, shared and not copied, whatever the
     * buffer's position or limit; a null buffer gives null.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        return buffer == null ? null : buffer.array();
    }

    public final boolean hasIdBuffer() {
        return idBuffer != null;
    }

    public final byte[] getIdBuffer() {
        return bytes(idBuffer);
    }

    public final boolean hasTargetIdBuffer() {
        return targetIdBuffer != null;
    }

    public final byte[] getTargetIdBuffer() {
        return bytes(targetIdBuffer);
    }

    public final boolean hasOwnerIdBuffer() {
        return ownerIdBuffer != null;
    }

    public final byte[] getOwnerIdBuffer() {
        return bytes(ownerIdBuffer);
    }

    public final boolean hasName() {
        return name != null;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Zero counts as "no position", so a real position of 0 cannot be told apart from an unset
     * one.
     */
    public final boolean hasPosition() {
        return position != 0;
    }

    public final byte[] getHash() {
        return hash;
    }

    public final boolean isSetActors() {
        return actors != null;
    }

    public final Long getLocalId() {
        return localId;
    }

    public final void setLocalId(Long localId) {
        this.localId = localId;
    }
}
