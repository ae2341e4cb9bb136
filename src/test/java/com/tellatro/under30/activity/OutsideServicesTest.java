package com.tellatro.under30.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
    public void theJobScreenMapShowsWhereTheJobIs() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        JobListingActivity jobs = (JobListingActivity) openFromMore(main, "Job Board");
        final JobActivity job = (JobActivity) open(jobs, "Backend Engineer");
        GoogleMap map = map(job, R.id.job_location_map);
        assertEquals(1, map.markers.size());
        assertEquals(40.7033, map.markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(-73.9881, map.markers.get(0).getPosition().longitude, 1e-6);
        assertEquals(40.7033, map.target.latitude, 1e-6);
    }

    @Test
    public void theDirectoryFilterSuggestsCitiesForWhatIsTypedAndFiltersByThePickedOne() throws Exception {
        final MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return shows(main.getWindow().getDecorView(), "ALICE CHEN");
            }
        });
        main.findViewById(R.id.directory_filter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View filter = ((DialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).getView();
        final AutoCompleteTextView location = (AutoCompleteTextView) filter.findViewById(R.id.directory_filter_location_autocomplete);
        location.setText("ber");
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return location.getAdapter().getCount() > 0;
            }
        });
        assertEquals(1, location.getAdapter().getCount());
        View row = ((ListAdapter) location.getAdapter()).getView(0, null, (ViewGroup) location.getParent());
        assertEquals("Berlin, Germany", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        location.getOnItemClickListener().onItemClick(null, null, 0, 0);
        filter.findViewById(R.id.directory_apply_filter_button).performClick();
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return shows(main.getWindow().getDecorView(), "ELI NOVAK") && !shows(main.getWindow().getDecorView(), "ALICE CHEN");
            }
        });
    }

    /** The device's geocoder, which knows one address. */
    @Implements(Geocoder.class)
    public static class LondonGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (name.equals("20 King Street, London, England")) {
                Address address = new Address(Locale.UK);
                address.setLatitude(51.5131);
                address.setLongitude(-0.1243);
                found.add(address);
            }
            return found;
        }
    }

    @Test
    @Config(shadows = LondonGeocoder.class)
    public void theEventScreenMapShowsWhereTheEventIs() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        EventFeedActivity events = (EventFeedActivity) openFromMore(main, "Events");
        EventActivity event = (EventActivity) open(events, "Finance Meetup");
        GoogleMap map = map(event, R.id.map);
        assertEquals(1, map.markers.size());
        assertEquals(51.5131, map.markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(-0.1243, map.target.longitude, 1e-6);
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

    /** Opens the More tab's row with the label, and the screen it starts. */
    private static Activity openFromMore(MainActivity main, final String label) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        return open(main, label);
    }

    /** Taps the shown text, as a list row or a clickable view, and starts the screen it opens. */
    private static Activity open(final Activity from, final String text) throws Exception {
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return find(from.getWindow().getDecorView(), text) != null;
            }
        });
        View view = find(from.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof AdapterView) && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
        Intent started = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
    }

    /** The map that the screen's map fragment shows, once it is ready. */
    private static GoogleMap map(AppCompatActivity screen, int id) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        final SupportMapFragment fragment = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(id);
        fragment.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap ready) {
                map[0] = ready;
            }
        });
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return map[0] != null && !map[0].markers.isEmpty();
            }
        });
        return map[0];
    }

    private static Intent push(String message, String type, String id) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.setPackage("com.tellatro.under30");
        push.putExtra("message", message);
        push.putExtra("object", "{\"type\":\"" + type + "\",\"id\":\"" + id + "\"}");
        return push;
    }

    private static boolean shows(View view, String text) {
        return find(view, text) != null;
    }

    /** The shown text view under the view that has the text, or null. */
    private static View find(View view, String text) {
        if (view instanceof TextView) {
            return view.isShown() && text.equals(((TextView) view).getText().toString()) ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
