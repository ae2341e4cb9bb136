/*
 * Fetches sequence data for pending ids grouped by stream. execute totals the pending ids across
 * all streams. When that total is nonzero, it adds one StreamSeqFetchTask carrying the count and
 * the whole map. A subtask in state 1 starts immediately; otherwise onTaskStateChanged submits it
 * when it reaches that state.
 */
package com.calroto.sdk.sync.task;

import com.calroto.tasks.queue.TaskQueue;
import com.calroto.tasks.operation.TaskResult;
import com.calroto.model.SyncClient;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.sync.tasks.StreamSeqFetchTask;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PendingIdsSyncTask extends BaseSyncTask {
    private final SyncClient client;
    private final ConversationStore store;
    private final Map<UUID, List<Integer>> pendingIds;

    public PendingIdsSyncTask(TaskQueue taskQueueManager, ConversationStore store, SyncClient client, Map<UUID, List<Integer>> pendingIds, int priority) {
        super(taskQueueManager, priority);
        this.store = store;
        this.client = client;
        this.pendingIds = pendingIds;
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
        // Count pending ids across all streams
        int count = 0;
        // For example, {A: [1, 2], B: [3]} gives a count of 3, while an empty map or only empty
        // lists give 0.
        for (List<Integer> pendingIdsForStream : pendingIds.values()) {
            count += pendingIdsForStream.size();
        }

        // A zero count adds no subtask, so the task ends in state 3 and execute returns false.
        if (count != 0) {
            addTasks(new TaskResult[]{new StreamSeqFetchTask(client, store, priority, new StreamSeqFetchTask.FetchArgs(count, pendingIds)).asResult()});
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
