/*
 * Bridges the SDK client's authentication events to the app. A nonce challenge is answered by
 * asking the app's user service for an identity token. The authenticated, error and
 * deauthenticated events are passed on to whichever LayerCallbacks was last set. Callbacks start
 * null, so any event that arrives before setCallbacks is dropped, since each forward is guarded by
 * a null check. The constructor also registers the instance on the application's event bus.
 */
package com.tellatro.under30.layer;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.model.LayerToken;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.core.LayerException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AuthenticationListener implements com.calroto.sdk.listeners.AuthenticationListener {

    public static String TAG = AuthenticationListener.class.getSimpleName();
    /**
     * Set by setCallbacks, normally through LayerImplementation.setContext; each call replaces the
     * previous receiver rather than adding one.
     */
    private LayerCallbacks callbacks;

    public AuthenticationListener() {
        ForbesApplication.getBus().register(this);
    }


    @Override
    public void onAuthenticated(final LayerClient client, final String authenticationToken) {
        if (callbacks != null) callbacks.onUserAuthenticated(authenticationToken);
        // Builds the participant provider on the first authentication; later calls return the
        // cached instance, so the user list is requested once per LayerImplementation.
        ForbesApplication.getLayerApi().getParticipantProvider();
    }

    @Override
    public void onAuthenticationChallenge(final LayerClient client, final String nonce) {
        // getUserId reads the signed-in user directly, so this path needs a current user.
        final String userId = ForbesApplication.getLayerApi().getUserId();

        ForbesApplication.getClient().getUserService().authenticateLayerWithNonce(userId, nonce, new Callback<LayerToken>() {
            @Override
            public void success(final LayerToken token, Response response) {
                // The client calls onAuthenticated once it has opened the session.
                client.answerAuthenticationChallenge(token.getIdentity_token());
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed token request is only logged: the challenge stays unanswered and no
                // callback is told.
                error.printStackTrace();
            }
        });

    }

    @Override
    public void onAuthenticationError(final LayerClient client, final LayerException exception) {
        if (callbacks != null) callbacks.onUserAuthenticatedError(exception);
    }

    @Override
    public void onDeauthenticated(final LayerClient client) {
        if (callbacks != null) callbacks.onUserDeauthenticated();
    }

    public void setCallbacks(LayerCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
