/*
 * Refreshes changed conversations from the server. execute creates one FetchAndStoreTask per
 * stream the store reports as changed and starts those already in state 1. The rest are left to
 * onTaskStateChanged, which submits a subtask when it reaches state 1.
 */
package com.calroto.sdk.sync.task;

import com.calroto.tasks.queue.TaskQueue;
import com.calroto.tasks.operation.TaskResult;
import com.calroto.model.SyncClient;
import com.calroto.model.Stream;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.sync.tasks.FetchAndStoreTask;

public class ConversationSyncTask extends BaseSyncTask {
    private final SyncClient client;
    private final ConversationStore store;

    public ConversationSyncTask(TaskQueue taskQueueManager, ConversationStore store, SyncClient client, int priority) {
        super(taskQueueManager, priority);
        this.store = store;
        this.client = client;
    }

    @Override
    protected final void onTaskStateChanged(TaskResult taskResult, int state) {
        switch (state) {
            case 1:
                submit(taskResult);
                break;
        }
    }

    @Override
    public final boolean execute(int priority) {
        // Fetch and Store changed conversation data
        Iterable<Stream> changed = store.getChangedStreams();
        // Each changed stream gets its own subtask, with no grouping and no limit on how many are
        // added.
        for (Stream c : changed) {
            FetchAndStoreTask subtask = new FetchAndStoreTask(client, store, c, priority);
            addTasks(new TaskResult[]{subtask.asResult()});
        }

        // Record and Check Results
        if (getTasks().isEmpty()) {
            setState(3);
            return false;
        }

        for (TaskResult result : getTasks()) {
            if (result.getState() == 1) {
                submit(result);
            }
        }
        return true;
    }
}
