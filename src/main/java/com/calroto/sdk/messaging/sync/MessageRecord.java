/*
 * Base for queued message records: the Uri and queue id are fixed at construction, and subclasses
 * supply both outcome hooks, each given the callback to report through.
 */
package com.calroto.sdk.messaging.sync;

import android.net.Uri;

/**
 * A message waiting in the sync queue, told how its sync ended.
 */
public abstract class MessageRecord {
    protected final Uri uri;
    protected final Long queueId;

    public MessageRecord(Uri uri, Long queueId) {
        this.uri = uri;
        this.queueId = queueId;
    }

    public abstract void onSuccess(SyncCallback syncCallback);

    public abstract void onFailure(SyncCallback syncCallback);
}
