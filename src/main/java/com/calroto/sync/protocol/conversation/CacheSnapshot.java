/*
 * A plain holder of public mutable fields with no logic; each field starts null until the code
 * filling the snapshot sets it.
 */
package com.calroto.sync.protocol.conversation;

import com.calroto.conversation.ErrorResponse;
import com.calroto.conversation.MetadataChanges;

import java.util.Set;

/**
 * What a cache holds of one sync: an error, or the event, stream(s), metadata and participants.
 */
public class CacheSnapshot {
    public ErrorResponse errorInfo;
    public EventBase event;
    public StreamBase stream;
    public Set<StreamBase> streams;
    public MetadataChanges actor;
    public Set<Participant> participants;
}
