package com.calroto.sdk.listeners;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.core.LayerObjectException;

/**
 * Synchronization events listener
 */
public interface SyncListener {
    /**
     * Indicates that the LayerClient has completed a sync operation.
     *
     * @param layerClient     Client that raised the event
     * @param exception       Sync error, if any
     */
    void onSyncCompleted(LayerClient layerClient, LayerObjectException exception);
}
