package com.calroto.sdk.listeners;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.core.LayerException;

import java.util.List;

/**
 * Synchronization state events listener
 */
public interface SyncStatusListener {
    /**
     * Indicates that a sync operation has started
     *
     * @param layerClient Client that raised the event
     */
    void onSyncStarted(LayerClient layerClient);

    /**
     * Indicates that there have been sync errors
     *
     * @param layerClient     Client that raised the event
     * @param layerExceptions Synchronization errors
     */
    void onSyncErrors(LayerClient layerClient, List<LayerException> layerExceptions);

    /**
     * Indicates that a sync operation is complete
     *
     * @param layerClient Client that raised the event
     */
    void onSyncFinished(LayerClient layerClient);
}
