/*
 * Contract for the app's messaging wrapper. initialize builds and connects the client, setContext
 * routes its events to a LayerCallbacks, and the authenticate methods start the nonce handshake;
 * LayerImplementation is the implementation shown.
 */
package com.tellatro.under30.layer;

import android.content.Context;

import com.calroto.atlas.Atlas;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.listeners.AuthenticationListener;
import com.calroto.sdk.listeners.ConnectionListener;

public interface ILayerApi {

    interface keys{
        String CONVERSATION_URI = "conversation.uri";
    }

    String getGCMProjectNumber();

    void setContext(LayerCallbacks callbacks);

    void initialize(Context context);

    void connectClient();

    boolean isAuthenticated();

    void sendAuthenticationRequest();

    AuthenticationListener getAuthenticationListener();

    ConnectionListener getConnectionListener();

    String getUserId();

    String getLayerAppId();

    void authenticateUser();

    LayerClient getLayerClient();

    Atlas.ParticipantProvider getParticipantProvider();
}
