/*
 * Declares the persistence contract behind conversation sync for streams, events and metadata sync
 * items. Records are addressed by Long local ids, except setMetadataTimestamp, which takes a
 * stream's UUID. Removal comes in two forms: the remove and delete methods take only an id or an
 * actor, while the mark methods take a deletion Date along with the record.
 */
package com.calroto.sdk.internal.sync.engine.store;

import com.calroto.model.Event;
import com.calroto.model.Stream;
import com.calroto.sdk.messaging.sync.SyncItem;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The local store the sync tasks read and write: conversations (streams) by local id, their
 * events, and metadata sync items. Failures are LayerExceptions.
 */
public interface ConversationStore {
    List<Stream> getStreams();

    /**
     * Takes the store's Long local id, not the stream's UUID.
     */
    Stream getStream(Long localId);

    /**
     * Streams known to be behind the service: their target seq is past their seq.
     */
    Iterable<Stream> getChangedStreams();

    /**
     * Streams deleted here whose deletion the service has not been told yet.
     */
    Iterable<Stream> getDeletedStreams();

    void saveStream(Stream stream);

    /**
     * Saves a distinct stream; with merge, a stored distinct stream of the same participants keeps
     * its local id for it. Returns the stream as stored.
     */
    Stream saveDistinctStream(Stream stream, boolean merge);

    void removeStream(Long localId);

    void markStreamDeleted(Stream stream, Date deletedAt);

    void removeActor(Stream stream, String actor, Date leftAt);

    /**
     * Events made here and not sent yet, oldest first, as a new list.
     */
    List<Event> getPendingChanges();

    void saveEvents(Iterable<Event> events);

    void updateEvent(Event event);

    void deleteEvent(Long localId);

    /**
     * Filters sync items by item type, owning object id and sync policy together.
     */
    Iterable<SyncItem> getSyncItems(SyncItem.ItemType type, Long objectId, SyncItem.SyncPolicy policy);

    /**
     * Items changed here and not pushed yet: they have no timestamp.
     */
    List<SyncItem> getChangedSyncItems();

    void saveSyncItems(Iterable<SyncItem> items);

    /**
     * Identifies the item by type, object id and key rather than by its own id, which is what
     * deleteSyncItem takes.
     */
    void markSyncItemDeleted(SyncItem.ItemType type, Long objectId, String key, Date deletedAt);

    void deleteSyncItem(Long id);

    /**
     * Unlike the other stream methods, this one is keyed by the stream's UUID.
     */
    void setMetadataTimestamp(UUID streamId, Long timestamp);
}
