/*
 * Holds DatabaseStore, the row-access contract that PersistenceManager implements in memory; the
 * private constructor keeps the outer class from being instantiated.
 */
package com.calroto.sdk.internal.db.access;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.calroto.model.Event;
import com.calroto.model.Stream;
import com.calroto.sdk.db.changes.SyncedChange;
import com.calroto.sdk.messaging.sync.SyncItem;
import com.calroto.sdk.messaging.sync.SyncMarker;

import java.util.List;
import java.util.UUID;

/**
 * The SDK's database.
 */
public final class Database {
    private Database() {
    }

    /**
     * Row access by local id: conversations (streams), message parts (events with a part index),
     * sync items, sync markers and the log of changes synced from the service.
     */
    public interface DatabaseStore {
        /**
         * In PersistenceManager this looks a stream up by its UUID and returns null when none
         * matches.
         */
        Stream getConversation(SQLiteDatabase database, UUID uuid);

        Stream getConversationById(SQLiteDatabase database, Long id);

        Stream findConversation(SQLiteDatabase database, Long id);

        /**
         * Sets the stream's UUID from the identifier string, saves the stream and returns its
         * local id; UUID.fromString rejects an identifier that is not a UUID.
         */
        Long insertConversationEntry(SQLiteDatabase database, Stream conversation, String identifier);

        String lookupUuid(SQLiteDatabase database, Long id);

        void updateIdentifier(SQLiteDatabase database, Long id, String identifier);

        void evictConversation(SQLiteDatabase database, Long id);

        Uri buildConversationUri(SQLiteDatabase database, Long id);

        Uri buildMessageUri(SQLiteDatabase database, Long id);

        Uri buildPartUri(SQLiteDatabase database, Long id);

        Event getMessagePart(SQLiteDatabase database, UUID streamId, Integer index);

        Event findMessagePart(SQLiteDatabase database, Long id);

        SyncItem getSyncItem(SQLiteDatabase database, Long id);

        SyncMarker getSyncMarker(SQLiteDatabase database, Long id);

        /**
         * Unlike the other methods, this takes no database; PersistenceManager keeps the sequence,
         * and getSyncMarker returns it for the same id.
         */
        void updateSequence(Long id, Long sequence);

        void storeSyncEvent(SQLiteDatabase database, SyncedChange change);

        /**
         * queryPending and queryAllSyncEvents split the log by whether markSynced was called for a
         * change; queryAll returns both kinds.
         */
        List<SyncedChange> queryAll(SQLiteDatabase database);

        List<SyncedChange> queryPending(SQLiteDatabase database);

        List<SyncedChange> queryAllSyncEvents(SQLiteDatabase database);

        void markSynced(SQLiteDatabase database, Long id);

        void deleteById(SQLiteDatabase database, Long id);

        /**
         * purgeById matches a change's row id, while deleteById matches its change id.
         */
        void purgeById(SQLiteDatabase database, Long id);

        void clearAll(SQLiteDatabase database);
    }
}
