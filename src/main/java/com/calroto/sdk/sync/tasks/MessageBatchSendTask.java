/*
 * Sends a batch of events to the server concurrently and blocks until every send has succeeded or
 * failed. Each event gets its own callback. On success it copies the server's seq, timestamp and
 * server time onto the event, writes the event back to the store and adds it to the returned list.
 * On error the retry strategy decides whether the event is only reported or also deleted locally.
 * A count-down latch sized to the batch is what ties the callbacks back to the waiting thread.
 */
package com.calroto.sdk.sync.tasks;

import com.calroto.tasks.operation.TaskErrorEvent;
import com.calroto.model.Event;
import com.calroto.model.SyncClient;
import com.calroto.model.SyncException;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.core.LayerException;
import com.calroto.sdk.json.SdkLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MessageBatchSendTask extends PriorityTask<List<Event>, Iterable<Event>> {

    private static final SdkLog.Logger logger = SdkLog.getLogger(MessageBatchSendTask.class);

    private final SyncClient client;
    private final ConversationStore store;

    public MessageBatchSendTask(SyncClient client, ConversationStore store, List<Event> events, int priority) {
        super(events, priority);
        this.client = client;
        this.store = store;
    }

    private Iterable<Event> sendBatch(List<Event> batch) throws InterruptedException {
        // Callbacks of one batch may add at the same time on different client threads.
        final List<Event> sent = Collections.synchronizedList(new LinkedList<Event>());
        // The latch starts at the batch size and must be counted down once per event, by the
        // success callback, the error callback or the catch below; a missing count-down would
        // leave await blocked. An empty batch starts at zero, so the method returns an empty list
        // at once.
        final CountDownLatch latch = new CountDownLatch(batch.size());

        // Send batch of events concurrently
        for (final Event event : batch) {
            SyncClient.Callback<Event> callback = new SyncClient.Callback<Event>() {
                @Override
                public void onSuccess(Event response) {
                    try {
                        if (response.isSetSeq()) event.setSeq(response.seq);
                        if (response.isSetTimestamp()) event.timestamp = response.timestamp;
                        if (response.isSetServerTime()) event.setServerTime(response.serverTime);
                        // Events flagged deleted, or a null store, skip the store write but are
                        // still added to sent.
                        if (store != null && !event.deleted) {
                            store.updateEvent(event);
                            store.saveEvents(Arrays.asList(event));
                        }
                        // If successful, add to sent
                        sent.add(event);
                    } catch (LayerException e) {
                        reportError(new TaskErrorEvent<Event>(MessageBatchSendTask.this, event, e.getMessage(), e));
                    } finally {
                        latch.countDown();
                    }
                }

                @Override
                public void onError(SyncException e) {
                    try {
                        switch (e.getRetryStrategy()) {
                            case RETRYABLE_RECERTIFIABLE:
                                // Retry
                            case RETRYABLE_CHALLENGE:
                                // Retry
                            case RETRYABLE_UNKNOWN:
                                // Retry
                                reportError(new TaskErrorEvent<Event>(MessageBatchSendTask.this, event, e.getMessage(), e));
                                // Retryable failures are only reported: the event is not deleted
                                // from the store and is not in the returned list.
                                return;
                            // Otherwise, fail it
                            case UNRECOVERABLE:
                                if (store != null) {
                                    try {
                                        // An unrecoverable failure removes the event by its local
                                        // ID; if that removal fails it is only logged, so the
                                        // original error is still reported.
                                        store.deleteEvent(event.getLocalId());
                                    } catch (Exception e2) {
                                        SdkLog.log(logger, "Exception", e2);
                                    }
                                }
                                reportError(new TaskErrorEvent<Event>(MessageBatchSendTask.this, event, e.getMessage(), e));
                                return;
                            default:
                                return;
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            };
            try {
                client.sendEvent(event.getStreamId(), event, callback);
            } catch (Exception e) {
                SdkLog.log(logger, "Exception", e);
                reportError(new TaskErrorEvent<Event>(this, event, e.getMessage(), e));
                // When sendEvent itself throws, this count-down stands in for the callback's.
                latch.countDown();
            }
        }

        // Wait for callbacks to naturally complete
        latch.await();
        return sent;
    }

    @Override
    protected final Iterable<Event> run(List<Event> input, int threadPriority) throws InterruptedException {
        return sendBatch(input);
    }

}
