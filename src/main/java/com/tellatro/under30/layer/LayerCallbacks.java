/*
 * Receives the client's authentication and connection events once set on both listeners through
 * ILayerApi.setContext; each method matches one SDK event.
 */
package com.tellatro.under30.layer;

import com.calroto.sdk.core.LayerException;

public interface LayerCallbacks {

    void onUserAuthenticated(String authenticationToken);

    void onUserAuthenticatedError(final LayerException exception);

    void onUserDeauthenticated();

    void onLayerConnected();

    void onLayerDisconnected();

    void onLayerConnectionError(final LayerException exception);

}
