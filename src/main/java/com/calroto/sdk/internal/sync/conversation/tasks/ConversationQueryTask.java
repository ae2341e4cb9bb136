/*
 * Builds a query stream that carries only the parsed UUID, fetches the full stream through
 * SyncClient, and saves it in the ConversationStore before handing it back. Any exception in those
 * two steps goes to reportError as a TaskErrorEvent instead of being thrown.
 */
package com.calroto.sdk.internal.sync.conversation.tasks;

import com.calroto.model.Stream;
import com.calroto.model.SyncClient;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.sync.tasks.PriorityTask;
import com.calroto.tasks.operation.TaskErrorEvent;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Fetches one conversation by its UUID from the service and stores it. Returns it in a list, or
 * null on failure.
 */
public class ConversationQueryTask extends PriorityTask<String, List<Stream>> {
    private final SyncClient client;
    private final ConversationStore store;

    public ConversationQueryTask(String identifier, SyncClient client, ConversationStore store, int priority) {
        super(identifier, priority);
        this.client = client;
        this.store = store;
    }

    @Override
    protected final List<Stream> run(String identifier, int threadPriority) {
        Stream query = new Stream();
        // The UUID is parsed before the try block, so a malformed identifier throws
        // IllegalArgumentException out of run rather than being reported.
        query.setIdBuffer(UUID.fromString(identifier));
        try {
            Stream remote = client.fetchStream(query);
            // Saving comes before the return, so if the store throws, the fetched stream is not
            // returned and the failure is reported like a fetch error.
            store.saveStream(remote);
            return Collections.singletonList(remote);
        } catch (Exception e) {
            reportError(new TaskErrorEvent<String>(this, identifier, e.getMessage(), e));
            return null;
        }
    }
}
