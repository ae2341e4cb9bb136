package com.calroto.sdk.listeners;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.core.LayerException;

/**
 * Connection events listener
 */
public interface ConnectionListener {
    /**
     * Indicates that the LayerClient has connected and will soon be available for operations.
     *
     * @param layerClient Client that raised the event
     */
    void onConnectionConnected(LayerClient layerClient);

    /**
     * Indicates that the LayerClient has disconnected and is not available for features.
     *
     * @param layerClient Client that raised the event
     */
    void onConnectionDisconnected(LayerClient layerClient);

    /**
     * Indicates that the LayerClient has encountered a connection error.
     *
     * @param layerClient     Client that raised the event
     * @param layerException  Error which caused the disconnect
     */
    void onConnectionError(LayerClient layerClient, LayerException layerException);
}
