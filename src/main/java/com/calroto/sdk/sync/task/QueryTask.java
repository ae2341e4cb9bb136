/*
 * Runs one conversation query and keeps its result. execute adds a ConversationQueryTask for the
 * given identifier and submits it at once. When that subtask reports state 3 or 4,
 * onTaskStateChanged stores its result, and getResults returns that stored result.
 */
package com.calroto.sdk.sync.task;

import com.calroto.tasks.queue.TaskQueue;
import com.calroto.tasks.operation.TaskResult;
import com.calroto.model.Stream;
import com.calroto.model.SyncClient;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.internal.sync.conversation.tasks.ConversationQueryTask;

import java.util.List;

public class QueryTask extends BaseSyncTask {

    private final SyncClient client;
    private final ConversationStore store;
    /**
     * Stays null until the subtask reports state 3 or 4. It is set only while still null, so later
     * state changes do not replace a non-null result.
     */
    private List<Stream> results;
    private final String identifier;

    public QueryTask(String uuid, TaskQueue taskQueueManager, ConversationStore store, SyncClient client, int priority) {
        super(taskQueueManager, priority);
        identifier = uuid;
        this.store = store;
        this.client = client;
    }

    @Override
    protected final void onTaskStateChanged(TaskResult taskResult, int state) {
        switch (state) {
            case 1:
                submit(taskResult);
                break;

            case 3:
            case 4:
                if (results == null) {
                    results = (List<Stream>)((ConversationQueryTask)taskResult).getResult();
                }
                break;
        }
    }

    @Override
    public final boolean execute(int priority) {
        // Fetch
        ConversationQueryTask subtask = new ConversationQueryTask(identifier, client, store, priority);
        addTasks(new TaskResult[]{subtask.asResult()});

        // Unlike the other sync tasks, the subtask is submitted without checking its state, and
        // execute always returns true.
        submit(subtask);

        return true;
    }

    public final List<Stream> getResults() {
        return results;
    }
}
