/*
 * Checks that CachingStore keeps answering with a conversation and a message part after they have
 * been removed from the PersistenceManager beneath it, until evictConversation drops the
 * conversation. Each object is read once through the cache, then deleted from the database, and
 * the same instance must still come back.
 */
package com.calroto.sdk.storage.cache;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.calroto.model.Event;
import com.calroto.model.Stream;
import com.calroto.sdk.internal.storage.PersistenceManager;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CachingStoreTest {

    @Test
    public void answersFromMemoryUntilEvicted() {
        PersistenceManager database = new PersistenceManager();
        UUID id = UUID.randomUUID();
        Long rowId = database.insertConversationEntry(null, new Stream(), id.toString());
        Event part = new Event();
        part.setStreamId(id);
        part.partIndex = 0;
        database.saveEvents(Collections.singletonList(part));
        CachingStore cache = new CachingStore(database);

        // These first reads fill the cache; later lookups by row id and by local id must return
        // these same instances.
        Stream conversation = cache.getConversation(null, id);
        assertSame(part, cache.getMessagePart(null, id, 0));
        database.removeStream(rowId);
        database.deleteEvent(part.getLocalId());
        assertSame(conversation, cache.findConversation(null, rowId));
        assertSame(part, cache.findMessagePart(null, part.getLocalId()));

        // After eviction neither the row id nor the stream UUID finds the conversation, since the
        // database copy is gone as well.
        cache.evictConversation(null, rowId);
        assertNull(cache.findConversation(null, rowId));
        assertNull(cache.getConversation(null, id));
    }
}
