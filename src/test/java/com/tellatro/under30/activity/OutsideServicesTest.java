package com.tellatro.under30.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.TestApp;
import com.tellatro.under30.model.DeviceToken;
import com.tellatro.under30.service.RegistrationIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {

    @Before
    public void startServices() throws Exception {
        TestApp.start();
    }

    @After
    public void stopServices() {
        TestApp.stop();
    }

    @Test
    public void loggingInIsTrackedAndNamesTheMemberInCrashReports() throws Exception {
        int before = ForbesApplication.getDefaultTracker().sentHits.size();
        TestApp.login("alice@example.com", "alice-pass1");
        List<Map<String, String>> hits = ForbesApplication.getDefaultTracker().sentHits;
        Map<String, String> tap = hits.get(before);
        assertEquals("Login", tap.get("&ec"));
        assertEquals("Tap", tap.get("&ea"));
        assertEquals("alice@example.com", Crashlytics.getInstance().core.userEmail);
    }

    @Test
    public void theMainScreenRegistersThisDeviceForPush() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, start).create().handleIntent();
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return ForbesApplication.getRealm().where(DeviceToken.class).findFirst() != null;
            }
        });
        JsonObject device = TestApp.api.collection("Device").get(0);
        assertEquals("u-alice", device.get("userId").getAsString());
        assertEquals("android", device.get("deviceType").getAsString());
        assertEquals(ForbesApplication.getRealm().where(DeviceToken.class).findFirst().getToken(), device.get("deviceToken").getAsString());
    }

    @Test
    public void aRefusedSessionIsReportedWithTheMemberAndTheUrl() throws Exception {
        TestApp.login("alice@example.com", "alice-pass1");
        TestApp.api.collection("AccessToken").clear();
        final int before = Crashlytics.loggedMessages.size();
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return Crashlytics.loggedMessages.size() > before;
            }
        });
        assertEquals("401 current userId: u-alice Endpoint url: http://localhost:8181/under30/api/UserModels/u-alice",
                Crashlytics.loggedMessages.get(before));
    }
}
