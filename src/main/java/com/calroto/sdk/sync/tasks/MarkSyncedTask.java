/*
 * Deletes a stream on the server by its stream ID, then marks the same stream deleted in the local
 * store with the current time. Either failure is reported and yields null; otherwise the input
 * stream itself is returned.
 */
package com.calroto.sdk.sync.tasks;

import com.calroto.tasks.operation.TaskErrorEvent;
import com.calroto.model.Stream;
import com.calroto.model.SyncClient;
import com.calroto.model.SyncException;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.core.LayerException;

import java.util.Date;

import org.json.JSONException;

public class MarkSyncedTask extends PriorityTask<Stream, Stream> {
    private final SyncClient fetcher;
    private final ConversationStore store;

    public MarkSyncedTask(SyncClient fetcher, ConversationStore conversationStore, Stream stream, int priority) {
        super(stream, priority);
        this.fetcher = fetcher;
        this.store = conversationStore;
    }

    private Stream markSynced(Stream stream) throws JSONException {
        try {
            // The server call comes first, so a server refusal leaves the local stream untouched.
            fetcher.deleteStream(stream.getStreamId());
        } catch (SyncException e) {
            reportError(new TaskErrorEvent<Stream>(this, stream, e.getMessage(), e));
            return null;
        }
        try {
            // A store failure here happens after the server delete has already gone through.
            store.markStreamDeleted(stream, new Date());
        } catch (LayerException e) {
            reportError(new TaskErrorEvent<Stream>(this, stream, e.getMessage(), e));
            return null;
        }
        return stream;
    }

    @Override
    protected final Stream run(Stream input, int threadPriority) throws JSONException {
        return markSynced(input);
    }

}
