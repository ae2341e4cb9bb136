/*
 * Fetches single events by conversation ID and seq number in parallel, waits for all of them, then
 * saves the ones that arrived in one store call and returns them. Each request has its own
 * callback, which fills in the conversation ID and any missing position or seq before queuing the
 * event. Failures are reported with a StreamKey naming the conversation and seq. A latch sized
 * from FetchArgs.getCount holds the calling thread until every request has counted down.
 */
package com.calroto.sdk.sync.tasks;

import com.calroto.tasks.operation.TaskErrorEvent;
import com.calroto.model.Event;
import com.calroto.model.SyncClient;
import com.calroto.model.SyncException;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.core.LayerException;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class StreamSeqFetchTask extends PriorityTask<StreamSeqFetchTask.FetchArgs, Iterable<Event>> {

    /**
     * Identifies one failed fetch as the input of its error event.
     */
    public static final class StreamKey {
        private final UUID conversationId;
        private final Integer seq;

        public StreamKey(UUID conversationId, Integer seq) {
            this.conversationId = conversationId;
            this.seq = seq;
        }
    }

    /**
     * count has to equal the total number of seqs across all lists in the map. With {A: [1, 2], B:
     * [5]} it must be 3, since the latch waits for exactly that many count-downs.
     */
    public static final class FetchArgs {
        private final Map<UUID, List<Integer>> streamSeqs;
        private final int count;

        public FetchArgs(int count, Map<UUID, List<Integer>> streamSeqsToFetch) {
            this.count = count;
            streamSeqs = streamSeqsToFetch;
        }

        public final Map<UUID, List<Integer>> getStreamSeqs() {
            return streamSeqs;
        }

        public final int getCount() {
            return count;
        }

        @Override
        public final String toString() {
            return "Arg{" +
                    "mStreamSeqs=" + streamSeqs +
                    '}';
        }
    }

    private final SyncClient client;

    private final ConversationStore store;

    public StreamSeqFetchTask(SyncClient client, ConversationStore store, int priority, FetchArgs args) {
        super(args, priority);
        this.client = client;
        this.store = store;
    }

    private Iterable<Event> fetchEvents(final FetchArgs args) throws InterruptedException {

        int count = args.getCount();
        Map<UUID, List<Integer>> seqMap = args.getStreamSeqs();
        final CountDownLatch latch = new CountDownLatch(count);

        // A concurrent queue lets the callbacks add events without extra locking.
        final ConcurrentLinkedQueue<Event> results = new ConcurrentLinkedQueue<>();
        for (Map.Entry<UUID, List<Integer>> seqEntry : seqMap.entrySet()) {
            final UUID conversationId = seqEntry.getKey();
            for (final Integer seq : seqEntry.getValue()) {
                SyncClient.Callback<Event> callback = new SyncClient.Callback<Event>() {

                    @Override
                    public final void onSuccess(Event event) {
                        try {
                            event.setStreamId(conversationId);
                            // A missing position defaults to 0 and a missing seq to the requested
                            // one, so every queued event has both set.
                            if (!event.isSetPosition()) event.setPosition(0);
                            if (!event.isSetSeq()) event.setSeq(seq);
                            results.add(event);
                        } finally {
                            latch.countDown();
                        }
                    }

                    @Override
                    public final void onError(SyncException e) {
                        try {
                            StreamSeqFetchTask.this.reportError(new TaskErrorEvent<StreamKey>(StreamSeqFetchTask.this, new StreamKey(conversationId, seq), e.getMessage(), e));
                        } finally {
                            latch.countDown();
                        }
                    }
                };
                try {
                    client.fetchEvent(conversationId, seq, callback);
                } catch (Exception e) {
                    reportError(new TaskErrorEvent<StreamKey>(StreamSeqFetchTask.this, new StreamKey(conversationId, seq), e.getMessage(), e));
                    // When fetchEvent itself throws, this count-down stands in for the callback's.
                    latch.countDown();
                }
            }
        }

        // Wait for all fetches to complete
        latch.await();
        try {
            // All fetched events are saved together; a store failure discards the whole result and
            // is reported with a null input.
            store.saveEvents(results);
        } catch (LayerException e) {
            reportError(new TaskErrorEvent<Void>(this, null, e.getMessage(), e));
            return null;
        }

        return results;
    }

    @Override
    protected final Iterable<Event> run(FetchArgs input, int threadPriority) throws InterruptedException {
        return fetchEvents(input);
    }

}
