package com.calroto.sdk.sync.task;

import com.calroto.task.queue.TaskQueue;
import com.calroto.task.result.TaskResult;
import com.calroto.core.model.ConversationChange;
import com.calroto.model.SyncClient;
import com.calroto.sdk.internal.sync.conversation.ConversationSync.ConversationStore;
import com.calroto.sdk.sync.tasks.MessageBatchSendTask;

import java.util.LinkedList;
import java.util.List;

/**
 * Sends every pending change except membership changes, in one batch.
 */
public class ConversationChangeSyncTask extends BaseSyncTask {
    private final SyncClient client;
    private final ConversationStore store;

    public ConversationChangeSyncTask(TaskQueue taskQueueManager, ConversationStore store, SyncClient client, int priority) {
        super(taskQueueManager, priority);
        this.store = store;
        this.client = client;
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
        // Send all changes except membership changes
        List<ConversationChange> all = store.getPendingChanges();
        List<ConversationChange> toSend = new LinkedList<ConversationChange>();
        for (ConversationChange e : all) {
            // Changes with no conversation are skipped and not sent.
            if (e.getConversation() == null) continue;
            switch (e.type) {
                // These two types are the ones MembershipChangeSyncTask sends; they are skipped
                // here.
                case MEMBER_ADDED:
                case MEMBER_REMOVED:
                    break;
                default:
                    toSend.add(e);
            }
        }
        // Clears the whole list returned by getPendingChanges, including membership changes and
        // those with no conversation.
        all.clear();

        if (!toSend.isEmpty()) {
            // All selected changes go in a single MessageBatchSendTask.
            addSubtasks(new TaskResult[]{new MessageBatchSendTask(client, store, toSend, priority).prepare()});
        }

        // Record and Check Results
        if (getSubtasks().isEmpty()) {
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
