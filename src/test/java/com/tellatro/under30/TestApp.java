package com.tellatro.under30;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.tellatro.under30.activity.LoginActivity;
import com.tellatro.under30.activity.MainActivity;
import com.tellatro.under30.fragment.RealmFragment;
import com.tellatro.under30.layer.LayerImplementation;
import com.tellatro.under30.utils.realm.RealmUtils;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.ApiServer;
import standin.MessagingServer;
import standin.TwitterServer;
import standin.UploadServer;

/**
 * Runs the stand-ins on the ports the app's settings name, signs a seeded member in through the
 * login screen, and waits for what the app does in the background.
 */
public final class TestApp {
    public static ApiServer api;
    public static MessagingServer messaging;
    public static UploadServer upload;
    public static TwitterServer twitter;

    private TestApp() {
    }

    public static void start() throws Exception {
        api = ApiServer.start(8181);
        messaging = MessagingServer.start(8182);
        upload = UploadServer.start(8183);
        twitter = TwitterServer.start(8184);
        LayerImplementation.layerClient = null;
        // These keep the client and store of the process's first Application; Robolectric makes
        // a new Application, with a new store, for each test.
        set(RealmFragment.class, null, "client", ForbesApplication.getClient());
        set(RealmFragment.class, null, "realm", ForbesApplication.getRealm());
        set(RealmUtils.class, RealmUtils.get(), "realm", ForbesApplication.getRealm());
    }

    private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    public static void stop() {
        api.stop();
        messaging.stop();
        upload.stop();
        twitter.stop();
    }

    /**
     * Logs in with the login screen's own form, then starts the main screen that the login
     * starts, and waits until it has authenticated to messaging.
     */
    public static MainActivity login(String email, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_password)).setText(password);
        login.findViewById(R.id.activity_login_btn).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        Intent main = shadowOf(login).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ForbesApplication.getLayerApi().isAuthenticated();
            }
        });
        return activity;
    }

    /**
     * Runs the main looper, and lets background requests answer, until the condition holds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
