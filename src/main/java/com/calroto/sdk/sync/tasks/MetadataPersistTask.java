/*
 * Pushes locally changed metadata entries of one stream to the server, then brings the local store
 * in line with the server's reply. The sync items are split into deleted keys and key-value pairs
 * and pushed with the given timestamp. A null timestamp means the reply is applied as the full
 * set; otherwise it is applied as deltas. The items are then stamped with the server timestamp and
 * saved, and that timestamp is stored for the next sync. The items iterable is walked more than
 * once, so it must be re-iterable.
 */
package com.calroto.sdk.sync.tasks;

import com.calroto.tasks.operation.TaskErrorEvent;
import com.calroto.conversation.MetadataChanges;
import com.calroto.model.RetryStrategy;
import com.calroto.model.Stream;
import com.calroto.model.SyncClient;
import com.calroto.model.SyncException;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.core.LayerException;
import com.calroto.sdk.json.Json;
import com.calroto.sdk.messaging.sync.SyncItem;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MetadataPersistTask extends PriorityTask<Void, MetadataChanges> {
    private final Stream stream;
    private final Iterable<SyncItem> items;
    private final Long timestamp;
    private final SyncClient client;
    private final ConversationStore store;

    public MetadataPersistTask(Stream stream, Iterable<SyncItem> items, Long timestamp, SyncClient client, ConversationStore store, int priority) {
        super(null, priority);
        this.stream = stream;
        this.items = items;
        this.timestamp = timestamp;
        this.client = client;
        this.store = store;
    }

    private MetadataChanges persistMetadata(Void input) {
        // Build set of changes
        MetadataChanges changes = new MetadataChanges();
        // An item with a deletion date goes into deletedKeys and any other into metadata. For a
        // repeated key among non-deleted items the later value wins, and each collection stays
        // null when no item of its kind exists.
        for (SyncItem change : items) {
            if (change.getDeletedAt() != null) {
                String key = change.getKey();
                if (changes.deletedKeys == null) changes.deletedKeys = new HashSet<String>();
                changes.deletedKeys.add(key);
            } else {
                String key = change.getKey();
                String value = change.getValue();
                if (changes.metadata == null) changes.metadata = new HashMap<String, String>();
                changes.metadata.put(key, value);
            }
        }

        // Persist
        MetadataChanges synced;
        try {
            synced = client.pushMetadata(stream.getStreamId(), changes, timestamp);
        } catch (Exception e) {
            if (e instanceof SyncException) {
                SyncException se = (SyncException) e;
                // Only an unrecoverable push failure deletes the pending items from the store;
                // other failures leave them in place.
                if (se.getRetryStrategy() == RetryStrategy.UNRECOVERABLE) {
                    for (SyncItem change : items) store.deleteSyncItem(change.getId());
                }
            }
            reportError(new TaskErrorEvent<Void>(this, input, e.getMessage(), e));
            return null;
        }
        try {
            // A null timestamp means a full sync, which is applied even when the server returned
            // null; with a timestamp, a null reply changes no stored metadata.
            if (timestamp == null) {
                // Full sync: entire set of metadata was sent

                applyFullSync(synced);
            } else if (synced != null) {
                // Partial sync: only deltas were sent. Store the changes
                Long timestamp = synced.timestamp;
                // Deltas are stored under the reply's own timestamp, which shadows the timestamp
                // field inside this block.
                if (synced.isSetMetadata()) {
                    storeMetadata(timestamp, synced.metadata);
                }
                if (synced.isSetDeletedKeys()) {
                    markDeleted(timestamp, synced.deletedKeys);
                }
            }

            // Stamp all the items with the server timestamp, when the server answered
            if (synced != null) for (SyncItem item : items) item.setTimestamp(synced.timestamp);
            // Items are saved even when the reply was null, and then keep their previous
            // timestamps.
            store.saveSyncItems(items);

            // And finally update the sync timestamp for the next sync
            if (synced != null) {
                store.setMetadataTimestamp(stream.getStreamId(), synced.timestamp);
            }
        } catch (LayerException e) {
            reportError(new TaskErrorEvent<Void>(this, input, e.getMessage(), e));
            return null;
        }
        return synced;
    }

    /**
     * Compares the server's full metadata set with this stream's stored syncable metadata: local
     * keys absent from the reply are marked deleted, and every key in the reply is stored. For
     * example, with local keys a and b and a reply of {a: x} at time 100, b is marked deleted at
     * 100 and a is stored as x at 100. A null reply marks every local key deleted at the current
     * time.
     */
    private void applyFullSync(MetadataChanges changes) {
        // Determine what has changed against the locally stored metadata
        Json.ChangeSet local = SyncItem.toChangeSet(store.getSyncItems(
                SyncItem.ItemType.STREAM, stream.getLocalId(), SyncItem.SyncPolicy.SYNCABLE_METADATA));

        Long timestamp;
        List<String> deletions;
        if (changes == null) {
            // Server has no metadata, so delete everything known locally
            deletions = new LinkedList<String>();
            for (Json.JsonString key : local.keySet()) deletions.add(key.toString());
            timestamp = new Date().getTime();
        } else {

            Json.ChangeSet remote = new Json.ChangeSet();
            // Without a server timestamp, the current time in milliseconds is used for both the
            // deletions and the stored entries.
            timestamp = changes.isSetTimestamp() ? changes.timestamp : new Date().getTime();
            if (changes.isSetMetadata() && changes.metadata != null) {
                for (Map.Entry<String, String> entry : changes.metadata.entrySet()) {
                    remote.putEntry(entry.getKey(), new Json.ChangeEntry(entry.getValue(), timestamp));
                }
            }

            // Local keys missing from remote are deleted
            deletions = new LinkedList<String>();
            for (Json.JsonString key : Json.removedKeys(local, remote))
                deletions.add(key.toString());
        }

        if (!deletions.isEmpty()) markDeleted(timestamp, deletions);

        // Store the remote metadata
        if (changes != null && changes.isSetMetadata()) {
            storeMetadata(timestamp, changes.metadata);
        }
    }

    private void markDeleted(Long timestamp, Iterable<String> deletions) {
        Date timestampDate = new Date(timestamp);
        for (String key : deletions) {
            store.markSyncItemDeleted(SyncItem.ItemType.STREAM, stream.getLocalId(), key, timestampDate);
        }
    }

    /**
     * Builds one syncable metadata item per map entry for this stream, each with the given
     * timestamp and a cleared deletion date, and saves them all in one call.
     */
    private void storeMetadata(Long timestamp, Map<String, String> metadata) {
        List<SyncItem> items = new LinkedList<SyncItem>();
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            SyncItem item = new SyncItem();
            item.setItemType(SyncItem.ItemType.STREAM);
            item.setObjectId(stream.getLocalId());
            item.setSyncPolicy(SyncItem.SyncPolicy.SYNCABLE_METADATA);
            item.setKey(entry.getKey());
            item.setValue(entry.getValue());
            item.setTimestamp(timestamp);
            item.setDeletedAt(null);
            items.add(item);
        }
        store.saveSyncItems(items);
    }

    @Override
    protected final MetadataChanges run(Void input, int threadPriority) {
        return persistMetadata(input);
    }

}
