/*
 * Sends conversation deletions to the server. execute walks the store's deleted streams. A stream
 * that never got a stream id is removed locally by its database id, and every other stream gets a
 * MarkSyncedTask subtask. onTaskStateChanged submits a subtask when it later reaches state 1.
 */
package com.calroto.sdk.sync.task;

import com.calroto.tasks.queue.TaskQueue;
import com.calroto.tasks.operation.TaskResult;
import com.calroto.model.SyncClient;
import com.calroto.model.Stream;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.sync.tasks.MarkSyncedTask;

public class ConversationDeleteTask extends BaseSyncTask {
    private final SyncClient client;
    private final ConversationStore store;

    public ConversationDeleteTask(TaskQueue taskQueueManager, ConversationStore store, SyncClient client, int priority) {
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
        // Sync deleted conversations; those without a stream id are only removed locally
        Iterable<Stream> deleted = store.getDeletedStreams();
        for (Stream c : deleted) {
            if (c.getStreamId() == null) {
                store.removeStream(c.getDatabaseId());
                continue;
            }

            // Each deleted stream that has a stream id gets its own subtask, so three such streams
            // give three MarkSyncedTask entries.
            MarkSyncedTask subtask = new MarkSyncedTask(client, store, c, priority);
            addTasks(new TaskResult[]{subtask.asResult()});
        }

        // Record and Check Results
        if (getTasks().isEmpty()) {
            setState(3);
            return false;
        }

        // Only subtasks in state 1 start now; others start through onTaskStateChanged.
        for (TaskResult result : getTasks()) {
            if (result.getState() == 1) {
                submit(result);
            }
        }
        return true;
    }
}
