/*
 * Syncs conversation metadata from given timestamps. The constructor takes a map from Stream to
 * timestamp, and execute creates one MetadataSyncTask per entry, passing that stream and its
 * timestamp. It then submits the subtasks already in state 1, and onTaskStateChanged submits the
 * rest once they reach state 1.
 */
package com.calroto.sdk.sync.task;

import com.calroto.tasks.queue.TaskQueue;
import com.calroto.tasks.operation.TaskResult;
import com.calroto.model.Stream;
import com.calroto.model.SyncClient;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.sync.tasks.MetadataSyncTask;

import java.util.Map;

public class TimestampSyncTask extends BaseSyncTask {
    private final SyncClient client;
    private final ConversationStore store;
    /**
     * The constructor keeps this reference rather than a copy, so execute sees the map's entries
     * as they are when it runs.
     */
    private final Map<Stream, Long> timestamps;

    public TimestampSyncTask(TaskQueue taskQueueManager, ConversationStore store, SyncClient client, Map<Stream, Long> timestamps, int priority) {
        super(taskQueueManager, priority);
        this.store = store;
        this.client = client;
        this.timestamps = timestamps;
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
        // An empty map ends the task in state 3 before any subtask is built.
        if (timestamps.isEmpty()) {
            setState(3);
            return false;
        }

        // A null timestamp value is passed to MetadataSyncTask unchanged.
        for (Map.Entry<Stream, Long> entry : timestamps.entrySet()) {
            MetadataSyncTask subtask = new MetadataSyncTask(entry.getKey(), entry.getValue(), client, store, priority);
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
