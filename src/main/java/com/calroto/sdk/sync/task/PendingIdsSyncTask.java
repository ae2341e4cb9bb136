package com.calroto.sdk.sync.task;

import com.calroto.task.queue.TaskQueue;
import com.calroto.task.result.TaskResult;
import com.calroto.model.SyncClient;
import com.calroto.sdk.internal.sync.conversation.ConversationSync.ConversationStore;
import com.calroto.sdk.sync.tasks.StreamSeqFetchTask;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Fetches pending ids for all streams in one subtask.
 */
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
    protected final void onSubtaskStateChanged(TaskResult taskResult, int state) {
        switch (state) {
            case 1:
                runSubtask(taskResult);
                break;
        }
    }

    @Override
    public final boolean execute(int priority) {
        // Count pending ids across all streams
        int count = 0;
        // Total ids across streams, e.g. lists of sizes 2 and 3 give 5; empty lists add nothing.
        for (List<Integer> pendingIdsForStream : pendingIds.values()) {
            count += pendingIdsForStream.size();
        }

        // A single StreamSeqFetchTask gets the total and the whole map, not one task per stream.
        if (count != 0) {
            addSubtasks(new TaskResult[]{new StreamSeqFetchTask(client, store, priority, new StreamSeqFetchTask.FetchArgs(count, pendingIds)).prepare()});
        }

        // Record and Check Results
        if (getSubtasks().isEmpty()) {
            // Reached when the map is empty or every list in it is empty.
            setState(3);
            return false;
        }

        for (TaskResult result : getSubtasks()) {
            if (result.getState() == 1) {
                runSubtask(result);
            }
        }
        return true;
    }
}
