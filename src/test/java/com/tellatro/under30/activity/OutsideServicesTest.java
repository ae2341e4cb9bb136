/*
 * Checks the app's ties to outside services. These are analytics hits and crash-report identity at
 * login, push registration, and the notifications a server event triggers. They also cover map
 * markers, and sharing through Twitter and Facebook, including unlinking both in settings. Each
 * test logs in through TestApp against the servers the rule runs. Other members act through raw
 * HTTP posts made by post(), so notifications come from the server and not from the app under
 * test. Helpers wait with TestApp.await for asynchronous work, and screens the app opens are built
 * from their recorded intents.
 */
package com.tellatro.under30.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.TestApp;
import com.tellatro.under30.model.DeviceToken;
import com.tellatro.under30.model.SocialMediaToken;
import com.tellatro.under30.service.RegistrationIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {

    @Rule
    public final TestRule servers = TestApp.servers();

    @Test
    public void loggingInIsTrackedAndNamesTheMemberInCrashReports() throws Exception {
        // Only hits sent after this count belong to the login, so the first new one is the login
        // tap; &ec and &ea are the analytics event category and action keys.
        int before = ForbesApplication.getDefaultTracker().sentHits.size();
        TestApp.login("alice@example.com", "alice-pass1");
        List<Map<String, String>> hits = ForbesApplication.getDefaultTracker().sentHits;
        Map<String, String> tap = hits.get(before);
        assertEquals("Login", tap.get("&ec"));
        assertEquals("Tap", tap.get("&ea"));
        // The crash reporter must know the logged-in member's email.
        assertEquals("alice@example.com", Crashlytics.getInstance().core.userEmail);
    }

    @Test
    public void theMainScreenRegistersThisDeviceForPush() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        registerForPush(main);
        // The first Device entry is the registration just made, and its token must equal the one
        // the app keeps in Realm.
        JsonObject device = TestApp.api.collection("Device").get(0);
        assertEquals("u-alice", device.get("userId").getAsString());
        assertEquals("android", device.get("deviceType").getAsString());
        assertEquals(ForbesApplication.getRealm().where(DeviceToken.class).findFirst().getToken(), device.get("deviceToken").getAsString());
    }

    @Test
    public void aCommentOnAPostIsPushedAsANotificationThatOpensThePost() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        registerForPush(main);
        // Another member comments on the logged-in member's poll post over raw HTTP, so the push
        // originates on the server.
        asMember("dana@example.com", "dana-pass1", "Posts/p-poll/comments", "{\"content\": \"The rooftop!\"}");
        final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 1. Its content intent carries the post id, and a
        // PostActivity built from that intent must show the post's text.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(notifications).getNotification(1) != null;
            }
        });
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Dana Ruiz commented on your post", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("p-poll", open.getStringExtra("postId"));
        final PostActivity post = Robolectric.buildActivity(PostActivity.class, open).setup().get();
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return shows(post.getWindow().getDecorView(), "Where should the founders breakfast go next year?");
            }
        });
    }

    @Test
    public void aFollowIsPushedAndOpensTheFollower() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        registerForPush(main);
        // Another member follows the logged-in one; the screen the push opens must carry the
        // follower's user id and show the follower's name.
        asMember("dana@example.com", "dana-pass1", "Follows", "{\"followeeType\": \"UserModel\", \"followeeId\": \"u-alice\"}");
        final MemberActivity member = TestApp.open(MemberActivity.class);
        assertEquals("u-dana", member.getIntent().getStringExtra("userId"));
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return shows(member.getWindow().getDecorView(), "Dana Ruiz");
            }
        });
    }

    @Test
    public void theJobScreenMapShowsWhereTheJobIs() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        JobListingActivity jobs = TestApp.openFromMore(main, "Job Board", JobListingActivity.class);
        // Both the single marker and the camera target must sit at the expected point, so the map
        // is centred on the job's location.
        final JobActivity job = open(jobs, "Backend Engineer", JobActivity.class);
        GoogleMap map = map(job, R.id.job_location_map);
        assertEquals(1, map.markers.size());
        assertEquals(40.7033, map.markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(-73.9881, map.markers.get(0).getPosition().longitude, 1e-6);
        assertEquals(40.7033, map.target.latitude, 1e-6);
    }

    /** The device's geocoder, which knows one address. */
    @Implements(Geocoder.class)
    public static class LondonGeocoder {
        /**
         * Matches only one exact address string and answers an empty list for anything else, never
         * null; maxResults is ignored. NullGeocoder builds on this for the null case.
         */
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

    /**
     * Event locations are geocoded, so this test uses LondonGeocoder; the marker's latitude and
     * the camera's longitude are the values that shadow sets.
     */
    @Test
    @Config(shadows = LondonGeocoder.class)
    public void theEventScreenMapShowsWhereTheEventIs() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        EventFeedActivity events = TestApp.openFromMore(main, "Events", EventFeedActivity.class);
        EventActivity event = open(events, "Finance Meetup", EventActivity.class);
        GoogleMap map = map(event, R.id.map);
        assertEquals(1, map.markers.size());
        assertEquals(51.5131, map.markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(-0.1243, map.target.longitude, 1e-6);
    }

    @Test
    public void theComposersTwitterToggleSignsInAndThePostGoesToTwitter() throws Exception {
        CreatePostActivity compose = TestApp.composer(TestApp.login("alice@example.com", "alice-pass1"));
        TestApp.signInToTwitter(compose);
        ((EditText) compose.findViewById(R.id.activity_create_post_compose)).setText("Hiring a backend engineer");
        shadowOf(compose).clickMenuItem(R.id.action_create_post);
        // The Twitter server keeps every status it receives, so a count of exactly one means the
        // post was shared once.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return TestApp.twitter.statuses.size() == 1;
            }
        });
        // The app appends the #under30 hashtag to the shared text, and the status goes out under
        // the signed-in Twitter screen name.
        assertEquals("Hiring a backend engineer #under30", TestApp.twitter.statuses.get(0).text);
        assertEquals(TwitterServer.LOCAL_SCREEN_NAME, TestApp.twitter.statuses.get(0).screenName);
    }

    @Test
    public void theComposersFacebookButtonSignsInLinksTheProfileAndThePostGoesToFacebook() throws Exception {
        CreatePostActivity compose = TestApp.composer(TestApp.login("alice@example.com", "alice-pass1"));
        // Linking stores, on the member's server record (the first UserModel entry), the profile
        // URL built from the Facebook id.
        final String id = signInToFacebook(compose);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return ("https://www.facebook.com/" + id).equals(TestApp.api.collection("UserModel").get(0).get("facebook").getAsString());
            }
        });
        assertEquals(View.VISIBLE, compose.findViewById(R.id.share_facebook).getVisibility());
        // GraphRequest keeps every posted request, so taking the count first isolates the one this
        // post sends.
        int before = GraphRequest.posted.size();
        ((EditText) compose.findViewById(R.id.activity_create_post_compose)).setText("Our booth is open");
        shadowOf(compose).clickMenuItem(R.id.action_create_post);
        // Reaching six stored posts marks the app post as done. By then the Graph post to the
        // member's own feed must have been made, with the hashtag added.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return TestApp.api.collection("Post").size() == 6;
            }
        });
        assertEquals("me/feed", GraphRequest.posted.get(before).getGraphPath());
        assertEquals("Our booth is open #under30", GraphRequest.posted.get(before).getParameters().getString("message"));
    }

    @Test
    public void settingsUnlinkFacebookAndTwitter() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        CreatePostActivity compose = TestApp.composer(main);
        // Signs in to both services from the composer so that settings list both logout rows, then
        // closes the composer.
        signInToFacebook(compose);
        TestApp.signInToTwitter(compose);
        compose.finish();

        SettingsActivity settings = TestApp.openFromMore(main, "Settings", SettingsActivity.class);
        assertEquals(Arrays.asList("Change Password", "Logout", "Logout from Facebook", "Logout from Twitter"), rows(settings));
        // Logging out of Facebook closes settings and clears the SDK's access token, so a fresh
        // settings screen lists only the remaining service.
        TestApp.tap(settings, "Logout from Facebook");
        assertTrue(settings.isFinishing());
        assertEquals(null, AccessToken.getCurrentAccessToken());
        settings = TestApp.openFromMore(main, "Settings", SettingsActivity.class);
        assertEquals(Arrays.asList("Change Password", "Logout", "Logout from Twitter"), rows(settings));
        TestApp.tap(settings, "Logout from Twitter");
        assertEquals(Arrays.asList("Change Password", "Logout"), rows(TestApp.openFromMore(main, "Settings", SettingsActivity.class)));

        // With both services unlinked, the composer offers the Facebook login button again, and
        // the Twitter toggle starts the sign-in screen for a result instead of sharing.
        compose = TestApp.composer(main);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.share_facebook_login).getVisibility());
        compose.findViewById(R.id.share_twitter).performClick();
        assertEquals(TwitterActivity.class.getName(), shadowOf(compose).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aRefusedSessionIsReportedWithTheMemberAndTheUrl() throws Exception {
        TestApp.login("alice@example.com", "alice-pass1");
        // Clearing the server's access tokens invalidates the session the app still holds, so the
        // relaunched main screen's requests come back 401.
        TestApp.api.collection("AccessToken").clear();
        // Taking the count first limits the search to messages produced by this relaunch.
        final int before = Crashlytics.loggedMessages.size();
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's requests answer in any order; each refused one is reported.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return Crashlytics.loggedMessages.subList(before, Crashlytics.loggedMessages.size()).contains(
                        "401 current userId: u-alice Endpoint url: http://localhost:8181/under30/api/UserModels/u-alice");
            }
        });
    }

    /** Taps the Facebook button and signs in on the login screen it opens; returns the Facebook id. */
    private static String signInToFacebook(CreatePostActivity compose) throws Exception {
        // The Facebook login screen is built from the recorded intent, and its result is handed
        // back to the composer as an activity result. Linking is complete once a Facebook
        // SocialMediaToken is stored in Realm.
        compose.findViewById(R.id.share_facebook_login).performClick();
        ShadowActivity.IntentForResult login = shadowOf(compose).getNextStartedActivityForResult();
        com.facebook.FacebookActivity facebook = Robolectric.buildActivity(com.facebook.FacebookActivity.class, login.intent).setup().get();
        shadowOf(compose).receiveResult(login.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return ForbesApplication.getRealm().where(SocialMediaToken.class).contains("name", "Facebook").findFirst() != null;
            }
        });
        return AccessToken.getCurrentAccessToken().getUserId();
    }

    /** Taps the shown text's clickable view, and starts the screen it opens. */
    private static <T extends Activity> T open(final Activity from, final String text, Class<T> screen) throws Exception {
        // Waits for the text to be shown, then climbs from that text view to the nearest ancestor
        // with a click listener, because a row often takes the click on its container; such an
        // ancestor must exist above the text.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return find(from.getWindow().getDecorView(), text) != null;
            }
        });
        View view = find(from.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        return TestApp.open(screen);
    }

    /**
     * Reads the item labels of the list with id more_list, which settings also uses, in display
     * order.
     */
    private static List<String> rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.more_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i).toString());
        }
        return rows;
    }

    /** The map that the screen's map fragment shows, once it is ready. */
    private static GoogleMap map(AppCompatActivity screen, int id) throws Exception {
        // A one-element array lets the callback hand the map out. Waiting for a marker means the
        // screen has placed its location, not just that the map is ready.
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

    /** Runs the push registration that the main screen starts, until the app keeps its token. */
    private static void registerForPush(MainActivity main) throws Exception {
        // The main screen must have started the registration service, so it is the next started
        // service. handleIntent runs it on the test thread, and the wait covers any work it hands
        // off before the token is saved.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, start).create().handleIntent();
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return ForbesApplication.getRealm().where(DeviceToken.class).findFirst() != null;
            }
        });
    }

    /** Posts to the API stand-in as another member, from a device of its own. */
    private static void asMember(String email, String password, String path, String body) throws Exception {
        // Logs in with no Authorization header, then uses the id field of the login response as
        // the Authorization value for the second post.
        String login = post(null, "UserModels/login", "{\"email\": \"" + email + "\", \"password\": \"" + password + "\"}");
        post(JsonParser.parseString(login).getAsJsonObject().get("id").getAsString(), path, body);
    }

    private static String post(String token, String path, String body) throws Exception {
        // Sends a POST with a UTF-8 JSON body to the local API under the given path and reads the
        // whole response back. HttpURLConnection throws from getInputStream on an error status, so
        // a refused post fails the test.
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:8181/under30/api/" + path).openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("Content-Type", "application/json");
        if (token != null) post.setRequestProperty("Authorization", token);
        post.setDoOutput(true);
        post.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static boolean shows(View view, String text) {
        return find(view, text) != null;
    }

    /** The shown text view under the view that has the text, or null. */
    private static View find(View view, String text) {
        // A TextView is a leaf here: it matches only if it is shown, meaning it and every ancestor
        // are visible, and its text is exactly equal. ViewGroups are searched depth first in child
        // order, and the first match wins.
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

    @Test
    public void aPushForAPostNotStoredYetOpensItOnceFetchedAndTheClosedPostLeavesTheBus() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        registerForPush(main);
        // Alice posts from another device, and Dana comments on that post.
        asMember("alice@example.com", "alice-pass1", "Posts", "{\"content\": \"Posted from my laptop\"}");
        // The last entry of the Post collection is taken as the post just made, and its id forms
        // the comments path.
        List<JsonObject> posts = TestApp.api.collection("Post");
        asMember("dana@example.com", "dana-pass1", "Posts/" + posts.get(posts.size() - 1).get("id").getAsString() + "/comments", "{\"content\": \"Nice!\"}");
        final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app never loaded this post, so the screen opened from the notification must fetch it
        // before showing it, and leave no error dialog showing.
        TestApp.await(() -> shadowOf(notifications).getNotification(1) != null);
        Intent open = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        ActivityController<PostActivity> screen = Robolectric.buildActivity(PostActivity.class, open).setup();
        TestApp.await(() -> shows(screen.get().getWindow().getDecorView(), "Posted from my laptop"));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // Destroying the screen must unregister it from the event bus, so unregistering it again
        // throws IllegalArgumentException, which the assertion expects.
        screen.destroy();
        assertThrows(IllegalArgumentException.class, () -> ForbesApplication.getBus().unregister(screen.get()));
    }

    @Test
    public void withTwitterUnreachableItsSignInScreenCloses() throws Exception {
        CreatePostActivity compose = TestApp.composer(TestApp.login("alice@example.com", "alice-pass1"));
        // With the Twitter server stopped, the sign-in screen must close itself during setup and
        // report RESULT_CANCELED to the composer.
        TestApp.twitter.stop();
        compose.findViewById(R.id.share_twitter).performClick();
        ShadowActivity.IntentForResult login = shadowOf(compose).getNextStartedActivityForResult();
        TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, login.intent).setup().get();
        assertTrue(twitter.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(twitter).getResultCode());
    }

    @Test
    public void aPostWhileTwitterIsUnreachableStillGoesUpAndNothingGoesToTwitter() throws Exception {
        CreatePostActivity compose = TestApp.composer(TestApp.login("alice@example.com", "alice-pass1"));
        TestApp.signInToTwitter(compose);
        // Twitter stops only after sign-in, so sharing fails when the post is sent. The app post
        // must still reach six stored posts, and no status may be recorded.
        TestApp.twitter.stop();
        ((EditText) compose.findViewById(R.id.activity_create_post_compose)).setText("Hiring a backend engineer");
        shadowOf(compose).clickMenuItem(R.id.action_create_post);
        TestApp.await(() -> TestApp.api.collection("Post").size() == 6);
        assertTrue(TestApp.twitter.statuses.isEmpty());
    }
}
