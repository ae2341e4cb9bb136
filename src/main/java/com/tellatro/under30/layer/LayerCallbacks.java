package com.tellatro.under30.layer;

import com.calroto.sdk.core.b_2;

/**
 * Receives authentication and connection events forwarded by the listeners.
 */
public interface LayerCallbacks {

    void onUserAuthenticated(String authenticationToken);

    void onUserAuthenticatedError(final b_2 exception);

    void onUserDeauthenticated();

    void onLayerConnected();

    void onLayerDisconnected();

    void onLayerConnectionError(final b_2 exception);

}
