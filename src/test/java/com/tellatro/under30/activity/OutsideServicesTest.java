package com.tellatro.under30.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;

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
    public void aPushForAPostShowsANotificationThatOpensThePost() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        main.sendBroadcast(push("Dana Ruiz mentioned you", "post", "p-summit"));
        final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(notifications).getNotification(1) != null;
            }
        });
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Dana Ruiz mentioned you", shadowOf(notification).getContentText().toString());
        final PostActivity post = Robolectric.buildActivity(PostActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return shows(post.getWindow().getDecorView(), "See you at the #summit this fall! Alice Chen will be on my panel.");
            }
        });
    }

    @Test
    public void aPushForAFollowerOpensThatMember() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        main.sendBroadcast(push("Ben Okafor started following you", "follower", "u-ben"));
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        final MemberActivity member = Robolectric.buildActivity(MemberActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return shows(member.getWindow().getDecorView(), "Ben Okafor");
            }
        });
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

    private static Intent push(String message, String type, String id) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.setPackage("com.tellatro.under30");
        push.putExtra("message", message);
        push.putExtra("object", "{\"type\":\"" + type + "\",\"id\":\"" + id + "\"}");
        return push;
    }

    /** Whether a shown text view under the view has the text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return view.isShown() && text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
