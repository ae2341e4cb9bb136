/*
 * Holds the one SyncClient and PersistenceManager given at construction, so components reach both
 * through a single object; neither can be replaced afterwards.
 */
package com.calroto.sdk.internal;

import com.calroto.model.SyncClient;
import com.calroto.sdk.internal.storage.PersistenceManager;

/**
 * What the SDK's parts share: the service client and the local store.
 */
public class SdkContext {
    private final SyncClient syncClient;
    private final PersistenceManager storage;

    public SdkContext(SyncClient syncClient, PersistenceManager storage) {
        this.syncClient = syncClient;
        this.storage = storage;
    }

    public SyncClient getSyncClient() {
        return syncClient;
    }

    public PersistenceManager getStorage() {
        return storage;
    }
}
