/*
 * Holds the result of a sync step, filled by one of two factories. fromResponse sets only the
 * error and the timestamps; fromCache sets everything except the timestamps. Fields the chosen
 * factory skips stay null, so which getters may return null depends on where the Snapshot came
 * from. There are no setters, but the getters hand out the stored collections directly.
 */
package com.calroto.model;

import com.calroto.sync.protocol.conversation.CacheSnapshot;
import com.calroto.conversation.MetadataChanges;
import com.calroto.sync.protocol.conversation.Participant;
import com.calroto.sync.protocol.conversation.StreamBase;
import com.calroto.sync.protocol.error.SyncResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Snapshot {
    private ErrorInfo errorInfo;
    private Event event;
    private Stream stream;
    private List<Stream> streams;
    private MetadataChanges actor;
    private Map<String, Date> timestamps;
    private Set<Participant> participants;

    public static Snapshot fromResponse(SyncResponse response) {
        Map<String, Date> timestampMap;
        Snapshot snapshot = new Snapshot();
        // ErrorInfo.fromResponse already returns null for a null error, so this check only skips
        // the call.
        snapshot.errorInfo = response.error == null ? null : ErrorInfo.fromResponse(response.error);
        if (response.timestamps == null) {
            timestampMap = null;
        } else {
            // Timestamps arrive as epoch milliseconds and are copied into a new map of Date. For
            // example, 1500 becomes a Date 1.5 seconds after the Unix epoch.
            Map<String, Long> millis = response.timestamps;
            HashMap<String, Date> dates = new HashMap<>();
            for (String key : millis.keySet()) {
                dates.put(key, new Date(millis.get(key).longValue()));
            }
            timestampMap = dates;
        }
        snapshot.timestamps = timestampMap;
        return snapshot;
    }

    public static Snapshot fromCache(CacheSnapshot cacheSnapshot) {
        List<Stream> streamList;
        Snapshot snapshot = new Snapshot();
        // There is no outer null check here because ErrorInfo.fromCache handles a null errorInfo
        // itself.
        snapshot.errorInfo = ErrorInfo.fromCache(cacheSnapshot.errorInfo);
        snapshot.event = cacheSnapshot.event == null ? null : new Event(cacheSnapshot.event);
        snapshot.stream = cacheSnapshot.stream == null ? null : new Stream(cacheSnapshot.stream);
        if (cacheSnapshot.streams == null) {
            streamList = null;
        } else {
            // Each StreamBase is wrapped in a new Stream, in iteration order. The wrappers'
            // databaseId, syncSeq and targetSeq start out null.
            ArrayList<Stream> wrapped = new ArrayList<>();
            Iterator<StreamBase> it = cacheSnapshot.streams.iterator();
            while (it.hasNext()) {
                wrapped.add(new Stream(it.next()));
            }
            streamList = wrapped;
        }
        snapshot.streams = streamList;
        // actor and participants are assigned by reference, so the Snapshot shares them with the
        // cache snapshot.
        snapshot.actor = cacheSnapshot.actor;
        snapshot.participants = cacheSnapshot.participants;
        return snapshot;
    }

    public final ErrorInfo getErrorInfo() {
        return this.errorInfo;
    }

    public final Event getEvent() {
        return this.event;
    }

    public final Stream getStream() {
        return this.stream;
    }

    public final List<Stream> getStreams() {
        return this.streams;
    }

    public final MetadataChanges getActor() {
        return this.actor;
    }

    public final Map<String, Date> getTimestamps() {
        return this.timestamps;
    }

    public final Set<Participant> getParticipants() {
        return this.participants;
    }
}
