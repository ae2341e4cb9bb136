package com.calroto.sdk.transfer;

import android.net.Uri;

import com.calroto.sdk.internal.TaskExecutor;
import com.calroto.sdk.json.ListenerList;
import com.calroto.sdk.json.SdkLog;
import com.calroto.sdk.messaging.sync.MessagePart;
import com.calroto.sdk.listeners.TransferListener;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides a global dispatch channel for transfer callback notifications.  In order to dispatch
 * progress notifications without flooding our clients with callbacks, only one progress update
 * is dispatched per 1% bytes transferred.
 */
public class PartTransferDispatcher {
    /**
     * Progress state is kept per part URI, so two transfers of the same URI at the same time share
     * one ProgressRecord.
     */
    private static final SdkLog.Logger log = SdkLog.getLogger(PartTransferDispatcher.class);

    private final TaskExecutor callbackExecutor;
    private final ConcurrentHashMap<Uri, ProgressRecord> progressByUri = new ConcurrentHashMap<>();
    private final ListenerList<TransferListener> globalListeners = new ListenerList<>();
    private final ConcurrentHashMap<Uri, ListenerList<TransferListener>> uriListeners = new ConcurrentHashMap<>();

    public PartTransferDispatcher(TaskExecutor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * A null listener is ignored. A null uri registers the listener globally, so it receives
     * events for every part.
     */
    public final void addListener(Uri uri, TransferListener listener) {
        if (listener == null) return;
        if (uri == null) {
            globalListeners.add(listener);
        } else {
            // putIfAbsent followed by get makes concurrent adds for the same uri land in one
            // shared list.
            uriListeners.putIfAbsent(uri, new ListenerList<TransferListener>());
            uriListeners.get(uri).add(listener);
        }
    }

    /**
     * Unlike progress, failure and completion, started events are delivered directly on the
     * calling thread, not through callbackExecutor.
     */
    public final void notifyStarted(final MessagePart part, final TransferListener.TransferDirection direction) {
        SdkLog.debug(log, String.format("MessagePart %s started %s", part.getUri(), direction));

        for (TransferListener listener : globalListeners) {
            listener.onTransferStarted(part, direction);
        }

        ListenerList<TransferListener> listeners = uriListeners.get(part.getUri());
        if (listeners != null) {
            for (TransferListener listener : listeners) {
                listener.onTransferStarted(part, direction);
            }
        }
    }

    public final void notifyProgress(final MessagePart part, final TransferListener.TransferDirection direction, final long totalBytes, final long transferredBytes) {
        // Determine whether to notify listeners of progress based on a threshold of 1%
        // total, or handle a smaller threshold for 100-byte files.
        // Do notify on 100%
        final Uri uri = part.getUri();
        ProgressRecord progressRecord = progressByUri.get(uri);

        if (progressRecord == null) {
            // The threshold is 1% of totalBytes, at least 1 byte and at most totalBytes. For
            // example, 250000 gives 2500, and 50 gives max(1, 0) = 1. A totalBytes of 0 gives 0.
            // computeIfAbsent keeps the first record when callers race, and hands every racing
            // caller that record, even if a finished transfer removes it at once.
            progressRecord = progressByUri.computeIfAbsent(uri, key -> new ProgressRecord(0L, Math.min(totalBytes, Math.max(1, totalBytes / 100))));
        }

        boolean notify = false;
        if (transferredBytes == totalBytes) {
            // We're done, notify
            notify = true;
            // Removing the record at 100% lets a later transfer of the same URI start again from 0
            // with a new threshold.
            progressByUri.remove(uri);
        } else if (progressRecord.lastReportedBytes > transferredBytes) {
            // Progress went backwards, notify
            notify = true;

        } else if (transferredBytes - progressRecord.lastReportedBytes >= progressRecord.reportThreshold) {
            // We've already reported, but this is the first chunk big enough to warrant an update
            notify = true;
        }

        if (notify) {
            // The reported position is recorded before dispatch because the callbacks run later on
            // the executor.
            progressRecord.lastReportedBytes = transferredBytes;

            SdkLog.debug(log, String.format("MessagePart %s progressed %s to %d of %d bytes", part.getUri(), direction, transferredBytes, totalBytes));
            // Listeners get progress asynchronously. transferredBytes is captured by value, so
            // each posted task reports its own position.
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (TransferListener listener : globalListeners) {
                        listener.onTransferProgress(part, direction, transferredBytes);
                    }

                    ListenerList<TransferListener> listeners = uriListeners.get(part.getUri());
                    if (listeners != null) {
                        for (TransferListener listener : listeners) {
                            listener.onTransferProgress(part, direction, transferredBytes);
                        }
                    }
                }
            });
        }
    }

    public final void notifyFailed(final MessagePart part, final TransferListener.TransferDirection direction, final Throwable error) {
        SdkLog.error(log, String.format("MessagePart %s failed %s", part.getUri(), direction), error);

        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (TransferListener listener : globalListeners) {
                    listener.onTransferError(part, direction, error);
                }

                ListenerList<TransferListener> listeners = uriListeners.get(part.getUri());
                if (listeners != null) {
                    for (TransferListener listener : listeners) {
                        listener.onTransferError(part, direction, error);
                    }
                }
            }
        });
    }

    public final void notifyCompleted(final MessagePart part, final TransferListener.TransferDirection direction) {
        SdkLog.debug(log, String.format("MessagePart %s completed %s", part.getUri(), direction));

        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (TransferListener listener : globalListeners) {
                    listener.onTransferCompleted(part, direction);
                }

                ListenerList<TransferListener> listeners = uriListeners.get(part.getUri());
                if (listeners != null) {
                    for (TransferListener listener : listeners) {
                        listener.onTransferCompleted(part, direction);
                    }
                }
            }
        });
    }

    /**
     * Byte counts for one URI. Only lastReportedBytes changes after creation.
     */
    public static class ProgressRecord {

        public Long lastReportedBytes;
        public final Long reportThreshold;

        public ProgressRecord(Long lastReportedBytes, Long reportThreshold) {
            this.lastReportedBytes = lastReportedBytes;
            this.reportThreshold = reportThreshold;
        }
    }
}
