/*
 * Fetches one stream from the server through the sync client and writes the result to the
 * conversation store under the local ID of the stream it was given. A fetch failure marked
 * unrecoverable also removes the local copy. Store failures are reported and turn the result into
 * null. A JSONException escapes from run to the caller.
 */
package com.calroto.sdk.sync.tasks;

import com.calroto.tasks.operation.TaskErrorEvent;
import com.calroto.model.Stream;
import com.calroto.model.SyncClient;
import com.calroto.model.SyncException;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.core.LayerException;

import org.json.JSONException;

public class FetchAndStoreTask extends PriorityTask<Stream, Stream> {
    private final SyncClient fetcher;
    private final ConversationStore store;

    public FetchAndStoreTask(SyncClient fetcher, ConversationStore conversationStore, Stream stream, int priority) {
        super(stream, priority);
        this.fetcher = fetcher;
        this.store = conversationStore;
    }

    private Stream fetchAndStore(Stream stream) throws JSONException {
        Stream remote = null;
        try {
            // Any SyncException leaves remote null, so after reporting, the method skips the store
            // and returns null.
            remote = fetcher.fetchStream(stream);
        } catch (SyncException e) {
            switch (e.getRetryStrategy()) {
                case UNRECOVERABLE:
                    // Unrecoverable failure: remove the local copy
                    store.removeStream(stream.getLocalId());
                    break;
            }
            reportError(new TaskErrorEvent<Stream>(this, stream, e.getMessage(), e));
        }
        if (remote != null) {
            // The input's local ID is copied onto the fetched stream before either save, so the
            // saved stream keeps the local ID the caller passed in.
            remote.setLocalId(stream.getLocalId());
            try {
                if (remote.distinct) {
                    // Prefer the stream returned by the store, if any
                    Stream local = store.saveDistinctStream(remote, true);
                    if (local != null) remote = local;
                } else {
                    store.saveStream(remote);
                }
            } catch (LayerException e) {
                reportError(new TaskErrorEvent<Stream>(this, stream, e.getMessage(), e));
                remote = null;
            }
        }
        return remote;
    }

    @Override
    protected final Stream run(Stream input, int threadPriority) throws JSONException {
        return fetchAndStore(input);
    }

}
