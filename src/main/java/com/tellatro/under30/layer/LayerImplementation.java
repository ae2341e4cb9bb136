/*
 * Owns the shared messaging client and its two listeners. initialize must run first: it creates
 * the client once, with push enabled and the project number and app id from the application class,
 * registers the listeners and connects. setContext only reaches listeners that already exist.
 * sendAuthenticationRequest asks the backend for a token and then calls authenticate, which makes
 * the client raise the nonce challenge that AuthenticationListener answers. getParticipantProvider
 * lazily builds and caches the directory of users shown in conversations.
 */
package com.tellatro.under30.layer;

import android.content.Context;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.model.LayerToken;
import com.tellatro.under30.model.User;
import com.calroto.atlas.Atlas;
import com.calroto.sdk.LayerClient;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LayerImplementation implements ILayerApi {

    private ConnectionListener connectionListener;
    private AuthenticationListener authenticationListener;
    private Atlas.ParticipantProvider participantProvider;
    /**
     * Static, so every instance of this class shares one client; initialize reuses it once it is
     * built.
     */
    public static LayerClient layerClient;

    @Override
    public String getGCMProjectNumber() {
        return ForbesApplication.GCM_PROJECT_NUMBER;
    }

    @Override
    public void setContext(LayerCallbacks callbacks) {
        // Before initialize both listeners are null and the callbacks are silently not stored, so
        // initialize has to come first.
        if (connectionListener != null) {
            connectionListener.setCallbacks(callbacks);
        }
        if (authenticationListener != null) {
            authenticationListener.setCallbacks(callbacks);
        }
    }

    @Override
    public void initialize(Context context) {

        // Create-once guard: repeated initialize calls reconnect instead of building a second
        // client.
        if (layerClient == null) {
            LayerClient.Options options = new LayerClient.Options();
            options.gcmProjectNumber(getGCMProjectNumber());
            options.pushEnabled(true);
            // The application context is passed so the long-lived static client does not hold on
            // to the caller's Activity.
            layerClient = LayerClient.newInstance(context.getApplicationContext(), getLayerAppId(), options);
        }
        // Each listener is created and registered once per instance, so calling initialize again
        // does not deliver every event twice.
        if (connectionListener == null) {
            connectionListener = new ConnectionListener();
            layerClient.registerConnectionListener(connectionListener);
        }

        if (authenticationListener == null) {
            authenticationListener = new AuthenticationListener();
            layerClient.registerAuthenticationListener(authenticationListener);
        }

        // Runs on every initialize call, including when the client and listeners already existed.
        connectClient();
    }

    @Override
    public void connectClient() {
        if (layerClient != null)
            layerClient.connect();
    }

    @Override
    public boolean isAuthenticated() {
        // Returns false until initialize has built the client.
        return layerClient != null ? layerClient.isAuthenticated() : false;
    }

    @Override
    public void sendAuthenticationRequest() {

        final User user = ForbesApplication.getClient().getCurrentUser();

        // With no signed-in user, nothing is sent and no callback fires.
        if(user != null) {
            String userId = user.getId();
            ForbesApplication.getClient().getUserService().authenticateLayer(userId, new Callback<LayerToken>() {
                @Override
                public void success(LayerToken token, Response response) {
                    // The returned token is not used here; authenticate triggers
                    // onAuthenticationChallenge, where a nonce-bound token is fetched.
                    layerClient.authenticate();
                }

                @Override
                public void failure(RetrofitError error) {
                    error.printStackTrace();
                }
            });
        }
    }

    @Override
    public com.calroto.sdk.listeners.AuthenticationListener getAuthenticationListener() {
        return authenticationListener;
    }

    @Override
    public com.calroto.sdk.listeners.ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    @Override
    public String getUserId() {
        // Dereferences the current user directly, so this throws when no user is signed in.
        return ForbesApplication.getClient().getCurrentUser().getId();
    }

    @Override
    public String getLayerAppId() {
        return ForbesApplication.getLayerAppId();
    }

    @Override
    public void authenticateUser() {
        if (layerClient != null)
            layerClient.authenticate();
    }

    @Override
    public LayerClient getLayerClient() {
        return layerClient;
    }

    @Override
    public Atlas.ParticipantProvider getParticipantProvider() {

        // Cached after the first call, so the user-list request below runs once per instance.
        if (participantProvider != null) return participantProvider;

        // Already filled from the local store by its constructor, so callers get usable data
        // before the network answers.
        ParticipantProvider provider = new ParticipantProvider();

        ForbesApplication.getClient().getUserService().getAllUsernames(new Callback<List<User>>() {
            @Override
            public void success(List<User> users, Response response) {
                // Runs when the request completes, after this method has already returned the
                // provider.
                provider.createUsers(users);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the provider keeps only the locally stored users.
                error.printStackTrace();
            }
        });
        participantProvider = provider;
        return participantProvider;
    }

}
