/*
 * Declares storage operations keyed by Uri: resolving identifiers, a numeric id or conversation
 * types to lists of Uris, and saving conversations, messages, mutations and sync markers. It also
 * builds and reads message records by Uri, counts a record's parts, and deletes records or marks
 * them synced by id. It holds no code, so all behaviour comes from implementations.
 */
package com.calroto.sdk.storage.cache;

import android.net.Uri;

import com.calroto.conversation.ConversationType;
import com.calroto.sdk.messaging.sync.ContentRecord;
import com.calroto.sdk.messaging.sync.MessagePart;
import com.calroto.sdk.messaging.sync.MessageRecord;
import com.calroto.sdk.messaging.sync.SyncMarker;
import com.calroto.sdk.model.Conversation;
import com.calroto.sdk.model.Message;

import java.util.List;

public interface QueryStore {
    List<Uri> getUrisForIdentifiers(List<String> identifiers);

    List<Uri> getUrisForId(Long id);

    List<Uri> getUrisForParts(ConversationType... types);

    void saveEvent(Conversation conversation);

    void saveEventWithFlag(Conversation conversation, boolean flag);

    void saveMutation(Message message);

    void saveSyncMarker(SyncMarker marker);

    void saveMessages(Iterable<Message> messages, boolean flag);

    Uri buildUriForIdentifiers(List<String> identifiers);

    MessagePart getUriInfo(Uri uri);

    MessageRecord createRecord(Message message, boolean flag);

    ContentRecord getRecord(Uri uri);

    Integer countParts(MessageRecord record);

    void deleteRecordById(Long id);

    MessageRecord getRecordForUri(Uri uri);

    void markRecordSynced(Long id);
}
