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
 * Sends only MEMBER_ADDED and MEMBER_REMOVED changes, in one batch.
 */
public class MembershipChangeSyncTask extends BaseSyncTask {
    private final SyncClient client;
    private final ConversationStore store;

    public MembershipChangeSyncTask(TaskQueue taskQueueManager, ConversationStore store, SyncClient client, int priority) {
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
        // Only membership changes are sent here
        List<ConversationChange> all = store.getPendingChanges();
        List<ConversationChange> toSend = new LinkedList<ConversationChange>();
        for (ConversationChange e : all) {
            // Changes with no conversation are skipped and not sent.
            if (e.getConversation() == null) continue;

            switch (e.type) {
                // Any other type falls through and is not sent by this task.
                case MEMBER_ADDED:
                case MEMBER_REMOVED:
                    toSend.add(e);
                    break;

            }
        }
        // Clears the whole list returned by getPendingChanges, including entries this task
        // skipped.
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
