/*
 * Checks that PartTransferDispatcher fans transfer events out to a listener registered for every
 * part and to one registered on a single part, and that progress is thinned to one report per
 * whole percent. The test posts notifications for two parts, then waits on the dispatcher's
 * executor before comparing each recorder's event log.
 */
package com.calroto.sdk.transfer;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.calroto.sdk.internal.TaskExecutor;
import com.calroto.sdk.listeners.TransferListener;
import com.calroto.sdk.messaging.sync.MessagePart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PartTransferDispatcherTest {

    /**
     * Logs every callback as the part's last URI segment plus the event, so the expected lists
     * read as "a started", "a 10" and so on; progress is logged as the raw byte count, not a
     * percent.
     */
    private static final class Recorder implements TransferListener {
        final List<String> calls = new ArrayList<>();

        private void add(com.calroto.sdk.model.MessagePart part, String what) {
            calls.add(part.getUri().getLastPathSegment() + " " + what);
        }

        @Override
        public void onTransferStarted(com.calroto.sdk.model.MessagePart part, TransferDirection direction) {
            add(part, "started");
        }

        @Override
        public void onTransferProgress(com.calroto.sdk.model.MessagePart part, TransferDirection direction, long progress) {
            add(part, String.valueOf(progress));
        }

        @Override
        public void onTransferError(com.calroto.sdk.model.MessagePart part, TransferDirection direction, Throwable error) {
            add(part, "failed");
        }

        @Override
        public void onTransferCompleted(com.calroto.sdk.model.MessagePart part, TransferDirection direction) {
            add(part, "completed");
        }
    }

    @Test
    public void reportsProgressOncePerPercentToPartAndGlobalListeners() throws Exception {
        TaskExecutor executor = new TaskExecutor();
        PartTransferDispatcher dispatcher = new PartTransferDispatcher(executor);
        MessagePart a = new MessagePart(UUID.randomUUID(), Uri.parse("calroto://messages/m/a"), null, "image/png", 1000, dispatcher);
        MessagePart b = new MessagePart(UUID.randomUUID(), Uri.parse("calroto://messages/m/b"), null, "image/png", 100, dispatcher);
        Recorder everything = new Recorder();
        Recorder onlyA = new Recorder();
        // A null part registers the listener for all parts, which is why it also sees part b's
        // events.
        dispatcher.addListener(null, everything);
        a.addTransferListener(onlyA);

        TransferListener.TransferDirection down = TransferListener.TransferDirection.DOWNLOAD;
        dispatcher.notifyStarted(a, down);
        // With 1000 bytes in total, 5 is under 1% and gives no report, 10 gives 1%, 15 is still 1%
        // and is dropped, 25 gives 2%, and 1000 gives 100%, leaving 10, 25 and 1000 in the log.
        for (long bytes : new long[]{5, 10, 15, 25, 1000}) dispatcher.notifyProgress(a, down, 1000, bytes);
        dispatcher.notifyCompleted(a, down);
        dispatcher.notifyProgress(b, down, 100, 40);
        dispatcher.notifyFailed(b, down, new RuntimeException("lost"));
        final CountDownLatch delivered = new CountDownLatch(1);
        // Delivery happens on the executor, so the test queues a countdown behind the
        // notifications and waits for it, relying on tasks running in the order they were queued.
        executor.execute(delivered::countDown);
        delivered.await();

        List<String> forA = Arrays.asList("a started", "a 10", "a 25", "a 1000", "a completed");
        assertEquals(forA, onlyA.calls);
        List<String> all = new ArrayList<>(forA);
        all.addAll(Arrays.asList("b 40", "b failed"));
        assertEquals(all, everything.calls);
    }
}
