/*
 * Pulls one stream's metadata from the server and applies it to the local store. With a null
 * timestamp the reply is treated as the full set: stored keys it lacks are marked deleted and its
 * entries are stored. With a timestamp, only the returned deltas are stored or marked deleted. The
 * reply's timestamp is then saved as the stream's metadata timestamp, and the reply is returned,
 * or null after any reported failure.
 */
package com.calroto.sdk.sync.tasks;

import com.calroto.tasks.operation.TaskErrorEvent;
import com.calroto.conversation.MetadataChanges;
import com.calroto.model.Stream;
import com.calroto.model.SyncClient;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.core.LayerException;
import com.calroto.sdk.json.Json;
import com.calroto.sdk.messaging.sync.SyncItem;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MetadataSyncTask extends PriorityTask<Void, MetadataChanges> {
    private final Stream stream;
    private final Long timestamp;
    private final SyncClient client;
    private final ConversationStore store;

    public MetadataSyncTask(Stream stream, Long timestamp, SyncClient client, ConversationStore store, int priority) {
        super(null, priority);
        this.stream = stream;
        this.timestamp = timestamp;
        this.client = client;
        this.store = store;
    }

    private MetadataChanges syncMetadata(Void input) {
        MetadataChanges changes;
        try {
            // Any failure of the fetch is reported and leaves the store untouched.
            changes = client.fetchMetadata(stream.getStreamId(), timestamp);
        } catch (Exception e) {
            reportError(new TaskErrorEvent<Void>(this, input, e.getMessage(), e));
            return null;
        }
        try {
            if (timestamp == null) {
                // Full sync: entire set of metadata was sent

                // Determine what has changed against the locally stored metadata
                Json.ChangeSet local = SyncItem.toChangeSet(store.getSyncItems(
                        SyncItem.ItemType.STREAM, stream.getLocalId(), SyncItem.SyncPolicy.SYNCABLE_METADATA));

                Long timestamp;
                List<String> deletions;
                // A null reply to a full request means the server holds no metadata, so every
                // stored key is marked deleted at the current time.
                if (changes == null) {
                    // Server has no metadata, so delete everything known locally
                    deletions = new LinkedList<String>();
                    for (Json.JsonString key : local.keySet()) deletions.add(key.toString());
                    timestamp = new Date().getTime();
                } else {

                    Json.ChangeSet remote = new Json.ChangeSet();
                    // Example: with stored keys a and b and a reply of {a: x} at timestamp 100,
                    // removedKeys yields b, which is marked deleted at 100, and a is then stored
                    // as x at 100. If the server sends no timestamp, the current time in
                    // milliseconds is used.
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
            } else if (changes != null) {
                // Partial sync: only deltas were sent; nothing sent leaves local data unchanged
                Long timestamp = changes.timestamp;
                // Deltas are stamped with the reply's timestamp, which shadows the timestamp field
                // inside this block.
                if (changes.isSetMetadata()) {
                    storeMetadata(timestamp, changes.metadata);
                }
                if (changes.isSetDeletedKeys()) {
                    markDeleted(timestamp, changes.deletedKeys);
                }
            }

            // And finally update the sync timestamp for the next sync
            if (changes != null) {
                // The timestamp is saved for every non-null reply, full or partial, keyed by the
                // stream ID rather than the local ID used for the items.
                store.setMetadataTimestamp(stream.getStreamId(), changes.timestamp);
            }
        } catch (LayerException e) {
            reportError(new TaskErrorEvent<Void>(this, input, e.getMessage(), e));
            return null;
        }
        return changes;
    }

    private void markDeleted(Long timestamp, Iterable<String> deletions) {
        // Converts the epoch-millisecond timestamp once, then marks each key of this stream's
        // syncable metadata deleted at that time.
        Date timestampDate = new Date(timestamp);
        for (String key : deletions) {
            store.markSyncItemDeleted(SyncItem.ItemType.STREAM, stream.getLocalId(), key, timestampDate);
        }
    }

    /**
     * Writes one syncable metadata item per map entry for this stream, each with the given
     * timestamp and a cleared deletion date, in a single save.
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
        return syncMetadata(input);
    }

}
