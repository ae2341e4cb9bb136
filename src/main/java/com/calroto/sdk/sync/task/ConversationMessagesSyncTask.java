/*
 * Syncs changed messages per conversation for one participant. execute groups the store's changed
 * sync items by their conversation's Stream and skips conversations the participant is not part
 * of. For each remaining conversation it adds one MetadataPersistTask with that conversation's
 * items and an optional bound derived from its position and ConversationSync.syncWindow. Subtasks
 * in state 1 are submitted at once, and the rest through onTaskStateChanged.
 */
package com.calroto.sdk.sync.task;

import com.calroto.tasks.queue.TaskQueue;
import com.calroto.tasks.operation.TaskResult;
import com.calroto.sdk.messaging.sync.SyncItem;
import com.calroto.model.Stream;
import com.calroto.model.SyncClient;
import com.calroto.sdk.internal.sync.conversation.ConversationSync;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.sync.tasks.MetadataPersistTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConversationMessagesSyncTask extends BaseSyncTask {
    private final SyncClient client;
    private final ConversationStore store;
    private final String participantId;

    public ConversationMessagesSyncTask(TaskQueue taskQueueManager, String participantId, ConversationStore store, SyncClient client, int priority) {
        super(taskQueueManager, priority);
        this.participantId = participantId;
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
        // Group changed sync items by conversation
        List<SyncItem> changed = store.getChangedSyncItems();
        if (changed.isEmpty()) {
            setState(3);
            return false;
        }

        Map<Stream, List<SyncItem>> changedByConversation = new HashMap<Stream, List<SyncItem>>();
        // streamMap caches lookups so store.getStream runs once per found conversation id. It also
        // returns the same Stream instance each time, so all items of one conversation land in one
        // list in changedByConversation.
        Map<Long, Stream> streamMap = new HashMap<Long, Stream>();
        for (SyncItem item : changed) {
            Long conversationId = item.getConversationId();
            Stream stream = streamMap.get(conversationId);
            if (stream == null) {
                stream = store.getStream(conversationId);
                // Items whose conversation the store cannot find are dropped. The miss is not
                // cached, so the next item with that id looks it up again.
                if (stream == null) continue;
                streamMap.put(conversationId, stream);
            }

            List<SyncItem> items = changedByConversation.get(stream);
            if (items == null) {
                items = new LinkedList<SyncItem>();
                changedByConversation.put(stream, items);
            }
            items.add(item);
        }

        // Only conversations the participant belongs to are synced
        for (Map.Entry<Stream, List<SyncItem>> entry : changedByConversation.entrySet()) {
            Stream c = entry.getKey();
            if (c.participants == null || !c.participants.contains(participantId)) {
                continue;
            }

            // maxDiff stays null when the stream has no position; with position 500 and a sync
            // window of 100 it is 400.
            Long maxDiff = null;

            if (c.hasPosition()) {
                maxDiff = c.position - ConversationSync.syncWindow.longValue();
            }

            MetadataPersistTask subtask = new MetadataPersistTask(entry.getKey(), entry.getValue(), maxDiff, client, store, priority);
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
