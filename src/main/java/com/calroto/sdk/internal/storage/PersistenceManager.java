/*
 * Implements the conversation store and the row-access store over in-memory maps, which are read
 * and written only while this object's monitor is held; the private findStream relies on its
 * callers holding it. One counter, nextId, gives local ids to streams, events, sync items and
 * logged changes, so the ids it gives are unique across kinds. Saving a stream or event without a
 * local id first looks for a stored match (same stream UUID, or same stream and seq) and reuses
 * its id, which turns a repeated save into an update. List getters return new lists, but those
 * lists hold the stored objects.
 */
package com.calroto.sdk.internal.storage;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.calroto.model.Event;
import com.calroto.model.Stream;
import com.calroto.sdk.core.LayerException;
import com.calroto.sdk.core.SdkException;
import com.calroto.sdk.db.changes.SyncedChange;
import com.calroto.sdk.internal.db.access.Database;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.messaging.sync.SyncItem;
import com.calroto.sdk.messaging.sync.SyncMarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The SDK's local store, kept in memory: conversations (streams) and their events, metadata sync
 * items, the log of changes synced from the service, and the blocks and unblocks not sent yet.
 * Streams, events and items get their local ids here; streams and events get the same value as
 * database id. Rows live in memory, so the SQLiteDatabase arguments are not used.
 */
public class PersistenceManager implements ConversationStore, Database.DatabaseStore {
    /**
     * Live streams by local id; the LinkedHashMap keeps insertion order, which getStreams and
     * getChangedStreams return.
     */
    private final Map<Long, Stream> streams = new LinkedHashMap<>();
    /**
     * Streams that deleteStream took out of the live map; removeStream clears an id from both
     * maps.
     */
    private final Map<Long, Stream> deletedStreams = new LinkedHashMap<>();
    private final Map<Long, Event> events = new LinkedHashMap<>();
    private final Map<Long, SyncItem> syncItems = new LinkedHashMap<>();
    /**
     * Keyed by stream UUID, not by local id.
     */
    private final Map<UUID, Long> metadataTimestamps = new HashMap<>();
    /**
     * Sync marker sequences by id, written by updateSequence and read by getSyncMarker.
     */
    private final Map<Long, Long> sequences = new HashMap<>();
    private final Map<Long, SyncedChange> changes = new LinkedHashMap<>();
    /**
     * Change ids that markSynced confirmed; a logged change whose id is absent here is pending.
     */
    private final Set<Long> syncedChanges = new HashSet<>();
    /**
     * Ids in the order they were added, each at most once; a block and an unblock of the same id
     * can both be pending unless one was added with replace.
     */
    private final List<String> pendingBlocks = new ArrayList<>();
    private final List<String> pendingUnblocks = new ArrayList<>();
    /**
     * Starts at 1 and only grows, so a removed row's id is not given out again.
     */
    private long nextId = 1;

    // Streams

    @Override
    public synchronized List<Stream> getStreams() {
        // A copy, so a caller can iterate it while streams are saved.
        return new ArrayList<>(streams.values());
    }

    @Override
    public synchronized Stream getStream(Long localId) {
        return streams.get(localId);
    }

    private Stream findStream(UUID streamId) {
        for (Stream stream : streams.values()) {
            // A null UUID never matches, even a stream whose own UUID is null.
            if (streamId != null && streamId.equals(stream.getStreamId())) return stream;
        }
        return null;
    }

    @Override
    public synchronized Iterable<Stream> getChangedStreams() {
        List<Stream> changed = new ArrayList<>();
        for (Stream stream : streams.values()) {
            // A stream counts as changed when its target seq is ahead of its seq, e.g. a target of
            // 12 against a seq of 10; a null target never counts.
            if (stream.getTargetSeq() != null && stream.getTargetSeq() > stream.seq) changed.add(stream);
        }
        return changed;
    }

    @Override
    public synchronized Iterable<Stream> getDeletedStreams() {
        return new ArrayList<>(deletedStreams.values());
    }

    /**
     * Deletes a stream here; ConversationDeleteTask then deletes it on the service.
     */
    public synchronized void deleteStream(Long localId) {
        // The stream is moved rather than dropped, so getDeletedStreams still returns it until
        // removeStream is called.
        Stream stream = streams.remove(localId);
        if (stream != null) deletedStreams.put(localId, stream);
    }

    @Override
    public synchronized void saveStream(Stream stream) {
        if (stream.getLocalId() == null) {
            // A new stream with a UUID already stored takes the stored stream's id, so the put
            // below replaces that stream instead of adding a duplicate.
            Stream known = findStream(stream.getStreamId());
            stream.setLocalId(known != null ? known.getLocalId() : nextId++);
        }
        // The database id always mirrors the local id.
        stream.setDatabaseId(stream.getLocalId());
        streams.put(stream.getLocalId(), stream);
    }

    @Override
    public synchronized Stream saveDistinctStream(Stream stream, boolean merge) {
        if (merge && stream.getLocalId() == null) {
            for (Stream known : streams.values()) {
                // The first stored distinct stream with equal participants lends its id, so saving
                // the same participant set twice leaves one conversation; Objects.equals also
                // matches two null sets.
                if (known.distinct && Objects.equals(known.participants, stream.participants)) {
                    stream.setLocalId(known.getLocalId());
                    break;
                }
            }
        }
        saveStream(stream);
        return stream;
    }

    @Override
    public synchronized void removeStream(Long localId) {
        streams.remove(localId);
        deletedStreams.remove(localId);
    }

    @Override
    public synchronized void markStreamDeleted(Stream stream, Date deletedAt) {
        // Removes the stream from both maps; deletedAt is not kept.
        removeStream(stream.getLocalId());
    }

    @Override
    public synchronized void removeActor(Stream stream, String actor, Date leftAt) {
        Stream stored = streams.get(stream.getLocalId());
        if (stored == null) return;
        // New sets, so a caller still iterating the old ones is not disturbed.
        if (stored.actors != null) {
            stored.actors = new HashSet<>(stored.actors);
            stored.actors.remove(actor);
        }
        if (stored.participants != null) {
            stored.participants = new HashSet<>(stored.participants);
            stored.participants.remove(actor);
        }
    }

    /**
     * Null when no timestamp was set for this UUID.
     */
    public synchronized Long getMetadataTimestamp(UUID streamId) {
        return metadataTimestamps.get(streamId);
    }

    @Override
    public synchronized void setMetadataTimestamp(UUID streamId, Long timestamp) {
        metadataTimestamps.put(streamId, timestamp);
    }

    // Events

    /**
     * The stream's events by seq; those not sent yet come last.
     */
    public synchronized List<Event> getEvents(UUID streamId) {
        List<Event> found = new ArrayList<>();
        for (Event event : events.values()) {
            if (Objects.equals(streamId, event.getStreamId())) found.add(event);
        }
        Collections.sort(found, new Comparator<Event>() {
            @Override
            public int compare(Event a, Event b) {
                // Events without a seq sort as Long.MAX_VALUE; Collections.sort is stable, so
                // those events keep their insertion order among themselves.
                return Long.compare(a.isSetSeq() ? a.seq : Long.MAX_VALUE, b.isSetSeq() ? b.seq : Long.MAX_VALUE);
            }
        });
        return found;
    }

    @Override
    public synchronized List<Event> getPendingChanges() {
        List<Event> pending = new ArrayList<>();
        for (Event event : events.values()) {
            // Pending means no seq yet and not marked deleted.
            if (!event.isSetSeq() && !event.deleted) pending.add(event);
        }
        return pending;
    }

    @Override
    public synchronized void saveEvents(Iterable<Event> saved) {
        for (Event event : saved) {
            if (event.getLocalId() == null) {
                Long id = null;
                for (Event known : events.values()) {
                    // A stored event with the same stream UUID and seq lends its id, and the last
                    // match wins; an event without a seq never matches, so it always gets a new
                    // id.
                    if (event.isSetSeq() && known.seq == event.seq && Objects.equals(known.getStreamId(), event.getStreamId())) {
                        id = known.getLocalId();
                    }
                }
                event.setLocalId(id != null ? id : nextId++);
            }
            event.setDatabaseId(event.getLocalId());
            Stream stream = findStream(event.getStreamId());
            // Null when the event's stream is not stored yet; saveStream does not fill it in
            // later.
            event.setStreamDatabaseId(stream == null ? null : stream.getLocalId());
            events.put(event.getLocalId(), event);
        }
    }

    @Override
    public synchronized void updateEvent(Event event) {
        // Unlike saveEvents, this only replaces a stored event; an unknown or null local id throws
        // LayerException with INVALID_MESSAGE.
        if (!events.containsKey(event.getLocalId())) {
            throw new LayerException(LayerException.ErrorCode.INVALID_MESSAGE, "No stored event " + event.getLocalId());
        }
        events.put(event.getLocalId(), event);
    }

    @Override
    public synchronized void deleteEvent(Long localId) {
        // Removes the event outright; an unknown id is ignored.
        events.remove(localId);
    }

    // Metadata sync items

    @Override
    public synchronized Iterable<SyncItem> getSyncItems(SyncItem.ItemType type, Long objectId, SyncItem.SyncPolicy policy) {
        List<SyncItem> found = new ArrayList<>();
        for (SyncItem item : syncItems.values()) {
            // Items marked with a deletion time are hidden here without being removed from the
            // map.
            if (item.getItemType() == type && Objects.equals(item.getConversationId(), objectId)
                    && item.getSyncPolicy() == policy && item.getDeletedAt() == null) {
                found.add(item);
            }
        }
        return found;
    }

    @Override
    public synchronized List<SyncItem> getChangedSyncItems() {
        List<SyncItem> changed = new ArrayList<>();
        for (SyncItem item : syncItems.values()) {
            // An item counts as changed while its sequence is null.
            if (item.getSequence() == null) changed.add(item);
        }
        return changed;
    }

    @Override
    public synchronized void saveSyncItems(Iterable<SyncItem> items) {
        for (SyncItem item : items) {
            for (SyncItem known : syncItems.values()) {
                // An item equal to a stored one takes its row id, so the put below replaces the
                // stored entry.
                if (known.equals(item)) item.setRowId(known.getId());
            }
            // Only items that still have no id get a new one.
            if (item.getId() == null) item.setRowId(nextId++);
            syncItems.put(item.getId(), item);
        }
    }

    @Override
    public synchronized void markSyncItemDeleted(SyncItem.ItemType type, Long objectId, String key, Date deletedAt) {
        for (SyncItem item : syncItems.values()) {
            // Every item matching on type, conversation and key is marked; a null key throws
            // NullPointerException.
            if (item.getItemType() == type && Objects.equals(item.getConversationId(), objectId) && key.equals(item.getKey())) {
                item.setDeletedAt(deletedAt);
            }
        }
    }

    @Override
    public synchronized void deleteSyncItem(Long id) {
        // Unlike markSyncItemDeleted, this drops the item from the map.
        syncItems.remove(id);
    }

    @Override
    public synchronized SyncItem getSyncItem(SQLiteDatabase database, Long id) {
        return syncItems.get(id);
    }

    // Rows by id

    @Override
    public synchronized Stream getConversation(SQLiteDatabase database, UUID uuid) {
        return findStream(uuid);
    }

    @Override
    public Stream getConversationById(SQLiteDatabase database, Long id) {
        // Delegates to getStream, which takes the lock, so this method needs no synchronized of
        // its own.
        return getStream(id);
    }

    @Override
    public Stream findConversation(SQLiteDatabase database, Long id) {
        return getStream(id);
    }

    @Override
    public synchronized Long insertConversationEntry(SQLiteDatabase database, Stream conversation, String identifier) {
        // A malformed identifier makes UUID.fromString throw IllegalArgumentException before
        // anything is saved.
        conversation.setIdBuffer(UUID.fromString(identifier));
        saveStream(conversation);
        return conversation.getLocalId();
    }

    @Override
    public synchronized String lookupUuid(SQLiteDatabase database, Long id) {
        Stream stream = streams.get(id);
        // Null for an unknown id or for a stream without a UUID.
        return stream == null || stream.getStreamId() == null ? null : stream.getStreamId().toString();
    }

    @Override
    public synchronized void updateIdentifier(SQLiteDatabase database, Long id, String identifier) {
        Stream stream = streams.get(id);
        // An unknown id is ignored.
        if (stream != null) stream.setIdBuffer(UUID.fromString(identifier));
    }

    @Override
    public void evictConversation(SQLiteDatabase database, Long id) {
        // Clears the id from both the live and the deleted maps.
        removeStream(id);
    }

    @Override
    public Uri buildConversationUri(SQLiteDatabase database, Long id) {
        return Uri.parse("calroto://conversations/" + lookupUuid(database, id));
    }

    @Override
    public synchronized Uri buildMessageUri(SQLiteDatabase database, Long id) {
        Event event = events.get(id);
        // Null for an unknown id.
        return event == null ? null : Uri.parse("calroto://messages/" + event.getUuid());
    }

    @Override
    public synchronized Uri buildPartUri(SQLiteDatabase database, Long id) {
        Event event = events.get(id);
        // The part URI adds the event's partIndex after the message URI, e.g. parts/2 for index 2.
        return event == null ? null : Uri.parse("calroto://messages/" + event.getUuid() + "/parts/" + event.partIndex);
    }

    @Override
    public synchronized Event getMessagePart(SQLiteDatabase database, UUID streamId, Integer index) {
        for (Event event : events.values()) {
            // Returns the first match in insertion order; a null index matches events with no part
            // index.
            if (Objects.equals(streamId, event.getStreamId()) && Objects.equals(index, event.partIndex)) return event;
        }
        return null;
    }

    @Override
    public synchronized Event findMessagePart(SQLiteDatabase database, Long id) {
        return events.get(id);
    }

    @Override
    public synchronized SyncMarker getSyncMarker(SQLiteDatabase database, Long id) {
        Long sequence = sequences.get(id);
        // A new marker is built on each call; an id never passed to updateSequence gives null.
        return sequence == null ? null : new SyncMarker(id, sequence);
    }

    @Override
    public synchronized void updateSequence(Long id, Long sequence) {
        sequences.put(id, sequence);
    }

    // Log of synced changes

    @Override
    public synchronized void storeSyncEvent(SQLiteDatabase database, SyncedChange change) {
        // A change without an id gets one from the shared counter; a change with an id replaces
        // any logged change with that id.
        if (change.getChangeId() == null) change.setChangeId(nextId++);
        changes.put(change.getChangeId(), change);
    }

    @Override
    public synchronized List<SyncedChange> queryAll(SQLiteDatabase database) {
        return new ArrayList<>(changes.values());
    }

    @Override
    public synchronized List<SyncedChange> queryPending(SQLiteDatabase database) {
        List<SyncedChange> pending = new ArrayList<>();
        for (SyncedChange change : changes.values()) {
            if (!syncedChanges.contains(change.getChangeId())) pending.add(change);
        }
        return pending;
    }

    @Override
    public synchronized List<SyncedChange> queryAllSyncEvents(SQLiteDatabase database) {
        List<SyncedChange> synced = new ArrayList<>();
        for (SyncedChange change : changes.values()) {
            if (syncedChanges.contains(change.getChangeId())) synced.add(change);
        }
        return synced;
    }

    @Override
    public synchronized void markSynced(SQLiteDatabase database, Long id) {
        // Ids missing from the log are ignored, so the synced set holds only logged changes.
        if (changes.containsKey(id)) syncedChanges.add(id);
    }

    @Override
    public synchronized void deleteById(SQLiteDatabase database, Long id) {
        // Removing the id from both collections keeps a later change from being seen as already
        // synced.
        changes.remove(id);
        syncedChanges.remove(id);
    }

    /**
     * Drops every change logged for the row with this id.
     */
    @Override
    public synchronized void purgeById(SQLiteDatabase database, Long id) {
        // Entries are dropped through the iterator, because removing them from the map directly
        // while looping would throw ConcurrentModificationException.
        for (Iterator<SyncedChange> it = changes.values().iterator(); it.hasNext(); ) {
            SyncedChange change = it.next();
            if (Objects.equals(id, change.getRowId())) {
                it.remove();
                syncedChanges.remove(change.getChangeId());
            }
        }
    }

    @Override
    public synchronized void clearAll(SQLiteDatabase database) {
        // Clears only the change log; streams, events, sync items and pending blocks stay.
        changes.clear();
        syncedChanges.clear();
    }

    // Blocks and unblocks not sent yet

    public synchronized List<String> getPendingBlocks() {
        // A copy, so completing a block does not change a list already handed out.
        return new ArrayList<>(pendingBlocks);
    }

    public synchronized List<String> getPendingUnblocks() {
        return new ArrayList<>(pendingUnblocks);
    }

    /**
     * With replace, a pending unblock of the same id is dropped.
     */
    public synchronized void addPendingBlock(String id, Boolean replace) {
        // With an unblock of "a" pending, addPendingBlock("a", true) leaves only the block, while
        // false leaves both pending; a null replace throws NullPointerException on unboxing.
        if (replace) pendingUnblocks.remove(id);
        if (!pendingBlocks.contains(id)) pendingBlocks.add(id);
    }

    /**
     * With replace, a pending block of the same id is dropped.
     */
    public synchronized void addPendingUnblock(String id, Boolean replace) {
        if (replace) pendingBlocks.remove(id);
        if (!pendingUnblocks.contains(id)) pendingUnblocks.add(id);
    }

    public synchronized void completeBlock(String id) {
        // An id that is not pending throws SdkException; one call clears the id, since adds skip
        // duplicates.
        if (!pendingBlocks.remove(id)) throw new SdkException("No pending block of " + id);
    }

    public synchronized void completeUnblock(String id) {
        if (!pendingUnblocks.remove(id)) throw new SdkException("No pending unblock of " + id);
    }
}
