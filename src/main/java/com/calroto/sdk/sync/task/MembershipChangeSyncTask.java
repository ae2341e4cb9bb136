/*
 * Sends pending membership events to the server as one batch. It mirrors
 * ConversationChangeSyncTask with the filter inverted: only MEMBER_ADDED and MEMBER_REMOVED events
 * that carry a stream id go into a single MessageBatchSendTask. onTaskStateChanged submits
 * subtasks that reach state 1 later.
 */
package com.calroto.sdk.sync.task;

import com.calroto.tasks.queue.TaskQueue;
import com.calroto.tasks.operation.TaskResult;
import com.calroto.model.Event;
import com.calroto.model.SyncClient;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.sync.tasks.MessageBatchSendTask;

import java.util.LinkedList;
import java.util.List;

public class MembershipChangeSyncTask extends BaseSyncTask {
    private final SyncClient client;
    private final ConversationStore store;

    public MembershipChangeSyncTask(TaskQueue taskQueueManager, ConversationStore store, SyncClient client, int priority) {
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
        // Only membership changes are sent here
        List<Event> all = store.getPendingChanges();
        List<Event> toSend = new LinkedList<Event>();
        for (Event e : all) {
            if (e.getStreamId() == null) continue;

            // Event types other than the two membership ones match no case and are not sent.
            switch (e.type) {
                case MEMBER_ADDED:
                case MEMBER_REMOVED:
                    toSend.add(e);
                    break;

            }
        }
        // The kept events stay in toSend after the source list is cleared, since toSend is a
        // separate list.
        all.clear();

        if (!toSend.isEmpty()) {
            addTasks(new TaskResult[]{new MessageBatchSendTask(client, store, toSend, priority).asResult()});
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
