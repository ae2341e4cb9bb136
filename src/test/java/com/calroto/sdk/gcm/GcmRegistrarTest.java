/*
 * Checks that GcmRegistrar stores a registration id in the app's "gcm." preferences only once the
 * server has accepted the token, and clears it on unregister. The executor runs each task on the
 * calling thread, so every call has finished before the next assertion.
 */
package com.calroto.sdk.gcm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.calroto.Messaging;
import com.calroto.model.SyncClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.UUID;
import java.util.concurrent.Executor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmRegistrarTest {
    private final Executor now = Runnable::run;

    @Rule
    public final TestRule server = Messaging.server();

    @Test
    public void keepsTheRegistrationOnlyOnceTheServiceHasTheToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UUID app = UUID.randomUUID();
        SharedPreferences prefs = context.getSharedPreferences("gcm." + app, 0);

        // Messaging.client() has no session, so this attempt must leave no stored id.
        GcmRegistrar.registerDevice(now, context, Messaging.client(), app, "1234");
        assertEquals("", prefs.getString("registration_id", ""));

        SyncClient wes = Messaging.login("wes");
        GcmRegistrar.registerDevice(now, context, wes, app, "1234");
        // The expected id is whatever GoogleCloudMessaging returns for the same sender id "1234".
        assertEquals(GoogleCloudMessaging.getInstance(context).register("1234"), prefs.getString("registration_id", ""));

        GcmRegistrar.unregisterDevice(now, context, wes, app);
        // The default here is null, so a result of "" means the key is kept with an empty value
        // rather than removed.
        assertEquals("", prefs.getString("registration_id", null));
    }
}
