package com.tellatro.under30.layer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.LoginActivity;
import com.tellatro.under30.activity.MainActivity;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.core.LayerException;
import com.calroto.sdk.listeners.AuthenticationListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.ApiServer;
import standin.IdentityTokens;
import standin.MessagingServer;
import standin.UploadServer;

/**
 * Runs the API and messaging stand-ins, and signs a seed member in through the login screen.
 */
public final class MessagingApp {
    private static ApiServer api;
    private static MessagingServer messaging;
    private static UploadServer upload;

    private MessagingApp() {
    }

    public static void start() throws Exception {
        api = ApiServer.start(8181);
        messaging = MessagingServer.start(8182);
        upload = UploadServer.start(8183);
        LayerImplementation.layerClient = null;
    }

    public static void stop() {
        api.stop();
        messaging.stop();
        upload.stop();
    }

    /**
     * Logs in with the login screen, then starts the main screen, which connects and
     * authenticates to the messaging service.
     */
    public static MainActivity login(String email, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_password)).setText(password);
        login.findViewById(R.id.activity_login_btn).performClick();
        final LoginActivity activity = login;
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        Intent feed = shadowOf(login).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, feed).setup();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ForbesApplication.getLayerApi().isAuthenticated();
            }
        });
        return main.get();
    }

    /**
     * Another member's device: a client of its own, signed in with a token for its nonce.
     */
    public static LayerClient device(final String userId) throws Exception {
        final LayerClient client = LayerClient.newInstance(RuntimeEnvironment.getApplication(),
                ForbesApplication.getLayerAppId(), new LayerClient.Options());
        client.registerAuthenticationListener(new AuthenticationListener() {
            public void onAuthenticated(LayerClient layerClient, String id) {
            }

            public void onAuthenticationChallenge(LayerClient layerClient, String nonce) {
                layerClient.answerAuthenticationChallenge(IdentityTokens.sign(userId, nonce));
            }

            public void onAuthenticationError(LayerClient layerClient, LayerException e) {
            }

            public void onDeauthenticated(LayerClient layerClient) {
            }
        });
        client.authenticate();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return client.isAuthenticated();
            }
        });
        return client;
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
