/*
 * A message record whose success and failure callbacks both do nothing, so either sync result is
 * ignored here.
 */
package com.calroto.sdk.messaging.sync;

import android.net.Uri;

public class UriSyncOperation extends MessageRecord {

    public UriSyncOperation(Uri uri, Long queueId) {
        super(uri, queueId);
    }

    @Override
    public final void onSuccess(SyncCallback syncCallback) {
    }

    @Override
    public final void onFailure(SyncCallback syncCallback) { }
}
