package com.calroto.sdk.listeners;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.core.LayerException;

/**
 * Listeners for authentication event callbacks.
 */
public interface AuthenticationListener {
    /**
     * Indicates that the LayerClient has finished the authentication process and is ready for use.
     *
     * @param layerClient Client that raised the event
     * @param userId      ID of the authenticated user
     */
    void onAuthenticated(LayerClient layerClient, String userId);

    /**
     * Indicates that the authentication process is challenging the calling App to obtain and
     * supply an identity token.
     *
     * @param layerClient     Client that raised the event
     * @param identityNonce   Nonce string for the identity token request
     */
    void onAuthenticationChallenge(LayerClient layerClient, String identityNonce);

    /**
     * Indicates that an error has occurred during the authentication process.
     *
     * @param layerClient Client that raised the event
     * @param e           Error that occurred
     */
    void onAuthenticationError(LayerClient layerClient, LayerException e);

    /**
     * Indicates that the account has been de-authenticated.
     *
     * @param layerClient Client that raised the event
     */
    void onDeauthenticated(LayerClient layerClient);
}
