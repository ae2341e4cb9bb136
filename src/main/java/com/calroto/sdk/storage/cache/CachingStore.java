/*
 * Wraps a DatabaseStore delegate and memoizes four lookups in plain HashMaps: conversations by
 * database id and by UUID, and message parts by database id and by stream UUID plus part index. On
 * a cache miss the lookup calls the delegate and records any non-null result. A null from the
 * delegate is not remembered, so the next call asks again. Every other method forwards unchanged.
 * evictConversation is the only method that removes entries, and it drops only conversations,
 * never parts.
 */
package com.calroto.sdk.storage.cache;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.calroto.model.Event;
import com.calroto.model.Stream;
import com.calroto.sdk.db.changes.SyncedChange;
import com.calroto.sdk.internal.db.access.Database.DatabaseStore;
import com.calroto.sdk.messaging.sync.SyncItem;
import com.calroto.sdk.messaging.sync.SyncMarker;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

// Keeps conversations and message parts in memory in front of another store.
public class CachingStore implements DatabaseStore
{
    private final HashMap<UUID, Stream> conversationsByUuid;
    private final HashMap<UUID, HashMap<Integer, Event>> partsByConversation;
    private final DatabaseStore delegate;
    private final HashMap<Long, Stream> conversationsById;
    private final HashMap<Long, Event> partsById;

    /**
     * Registers a part in both part indexes and returns it unchanged, so callers can wrap a
     * delegate call in it. The per-stream map is created on first use, and a later part with the
     * same stream and index replaces the earlier one. Null passes through without being stored.
     */
    private Event cachePart(Event part)
    {
        if(part != null)
        {
            this.partsById.put(part.getDatabaseId(), part);
            if(!this.partsByConversation.containsKey(part.getStreamId()))
            {
                this.partsByConversation.put(part.getStreamId(), new HashMap<Integer, Event>());
            }

            this.partsByConversation.get(part.getStreamId()).put(part.partIndex, part);
        }

        return part;
    }

    @Override
    public final SyncMarker getSyncMarker(SQLiteDatabase database, Long id)
    {
        return this.delegate.getSyncMarker(database, id);
    }

    /**
     * Stores a conversation under both its database id and its stream UUID, so a fetch by either
     * key makes the other lookup hit too; null is returned without caching.
     */
    private Stream cacheConversation(Stream conversation)
    {
        if(conversation != null)
        {
            this.conversationsById.put(conversation.getDatabaseId(), conversation);
            this.conversationsByUuid.put(conversation.getStreamId(), conversation);
        }

        return conversation;
    }

    @Override
    public final Event getMessagePart(SQLiteDatabase database, UUID streamId, Integer index)
    {
        Event part;
        // The containsKey check guards the nested get; without it an unknown stream would
        // dereference a missing inner map. For example, if stream S has only index 0 cached, a
        // request for index 1 misses in the inner map, goes to the delegate and is then stored
        // under S/1.
        if(!this.partsByConversation.containsKey(streamId))
        {
            part = this.cachePart(this.delegate.getMessagePart(database, streamId, index));
        }
        else
        {
            part = this.partsByConversation.get(streamId).get(index);
            if(part == null)
            {
                part = this.cachePart(this.delegate.getMessagePart(database, streamId, index));
            }
        }

        return part;
    }

    @Override
    public final Long insertConversationEntry(SQLiteDatabase database, Stream conversation, String identifier)
    {
        return this.delegate.insertConversationEntry(database, conversation, identifier);
    }

    @Override
    public final String lookupUuid(SQLiteDatabase database, Long id)
    {
        return this.delegate.lookupUuid(database, id);
    }

    @Override
    public final List<SyncedChange> queryPending(SQLiteDatabase database)
    {
        return this.delegate.queryPending(database);
    }

    @Override
    public final void markSynced(SQLiteDatabase database, Long id)
    {
        this.delegate.markSynced(database, id);
    }

    @Override
    public final void storeSyncEvent(SQLiteDatabase database, SyncedChange change)
    {
        this.delegate.storeSyncEvent(database, change);
    }

    @Override
    public final void updateIdentifier(SQLiteDatabase database, Long id, String identifier)
    {
        this.delegate.updateIdentifier(database, id, identifier);
    }

    @Override
    public final Stream getConversation(SQLiteDatabase database, UUID uuid)
    {
        Stream cached = this.conversationsByUuid.get(uuid);
        return cached == null ? this.cacheConversation(this.delegate.getConversation(database, uuid)) : cached;
    }

    @Override
    public final void evictConversation(SQLiteDatabase database, Long id)
    {
        // Removing by id first recovers the stream, whose UUID is needed to clear the second
        // index. If the id was not cached, only the delegate is called. Parts of that conversation
        // stay in the part caches.
        Stream evicted = this.conversationsById.remove(id);
        if(evicted != null)
        {
            this.conversationsByUuid.remove(evicted.getStreamId());
        }
        this.delegate.evictConversation(database, id);
    }

    @Override
    public final void updateSequence(Long id, Long sequence)
    {
        this.delegate.updateSequence(id, sequence);
    }

    /**
     * Starts with empty caches; the delegate is stored as given without a null check.
     */
    public CachingStore(DatabaseStore delegate)
    {
        this.conversationsById = new HashMap<>();
        this.conversationsByUuid = new HashMap<>();
        this.partsById = new HashMap<>();
        this.partsByConversation = new HashMap<>();
        this.delegate = delegate;
    }

    @Override
    public final List<SyncedChange> queryAll(SQLiteDatabase database)
    {
        return this.delegate.queryAll(database);
    }

    @Override
    public final void deleteById(SQLiteDatabase database, Long id)
    {
        this.delegate.deleteById(database, id);
    }

    /**
     * Unlike findConversation, this goes straight to the delegate and neither reads nor fills the
     * conversation caches.
     */
    @Override
    public final Stream getConversationById(SQLiteDatabase database, Long id)
    {
        return this.delegate.getConversationById(database, id);
    }

    @Override
    public final List<SyncedChange> queryAllSyncEvents(SQLiteDatabase database)
    {
        return this.delegate.queryAllSyncEvents(database);
    }

    @Override
    public final SyncItem getSyncItem(SQLiteDatabase database, Long id)
    {
        return this.delegate.getSyncItem(database, id);
    }

    /**
     * Only forwards, so entries already cached stay in the maps afterwards.
     */
    @Override
    public final void clearAll(SQLiteDatabase database)
    {
        this.delegate.clearAll(database);
    }

    @Override
    public final Uri buildConversationUri(SQLiteDatabase database, Long id)
    {
        return this.delegate.buildConversationUri(database, id);
    }

    @Override
    public final Uri buildPartUri(SQLiteDatabase database, Long id)
    {
        return this.delegate.buildPartUri(database, id);
    }

    @Override
    public final Stream findConversation(SQLiteDatabase database, Long id)
    {
        Stream cached = this.conversationsById.get(id);
        return cached == null ? this.cacheConversation(this.delegate.findConversation(database, id)) : cached;
    }

    @Override
    public final Event findMessagePart(SQLiteDatabase database, Long id)
    {
        Event cached = this.partsById.get(id);
        return cached == null ? this.cachePart(this.delegate.findMessagePart(database, id)) : cached;
    }

    @Override
    public final Uri buildMessageUri(SQLiteDatabase database, Long id)
    {
        return this.delegate.buildMessageUri(database, id);
    }

    @Override
    public final void purgeById(SQLiteDatabase database, Long id)
    {
        this.delegate.purgeById(database, id);
    }
}
