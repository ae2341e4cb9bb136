/*
 * Forwards the SDK client's connected, disconnected and error events one-to-one to the
 * LayerCallbacks last passed to setCallbacks, and drops them while none is set.
 * LayerImplementation.initialize registers one instance per LayerImplementation on the client.
 */
package com.tellatro.under30.layer;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.core.LayerException;

public class ConnectionListener implements com.calroto.sdk.listeners.ConnectionListener {

    private static final String TAG = ConnectionListener.class.getSimpleName();
    private LayerCallbacks callbacks;

    @Override
    public void onConnectionConnected(LayerClient layerClient) {
        if (callbacks != null) callbacks.onLayerConnected();
    }

    @Override
    public void onConnectionDisconnected(LayerClient layerClient) {
        if (callbacks != null) callbacks.onLayerDisconnected();
    }

    @Override
    public void onConnectionError(LayerClient layerClient, LayerException e) {
        if (callbacks != null) callbacks.onLayerConnectionError(e);
    }

    public void setCallbacks(LayerCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
