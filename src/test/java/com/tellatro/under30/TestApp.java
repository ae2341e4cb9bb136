/*
 * Shared harness for the app's Robolectric tests. A JUnit rule starts four local HTTP servers on
 * fixed ports before each test and resets the app's process-wide statics so they point at that
 * test's Application; helpers then launch the app through its manifest, drive the login form, and
 * follow the activities the app starts by draining Robolectric's queue of started intents. Nearly
 * every step that depends on the app's background work goes through await, which alternates
 * running the main looper with real sleeps until a condition holds or the rounds run out.
 */
package com.tellatro.under30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.tellatro.under30.activity.CreatePostActivity;
import com.tellatro.under30.activity.LoginActivity;
import com.tellatro.under30.activity.MainActivity;
import com.tellatro.under30.activity.TwitterActivity;
import com.tellatro.under30.fragment.RealmFragment;
import com.tellatro.under30.layer.LayerImplementation;
import com.tellatro.under30.utils.realm.RealmUtils;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.ApiServer;
import standin.MessagingServer;
import standin.TwitterServer;
import standin.UploadServer;

/**
 * Runs the stand-ins on the ports the app's settings name, signs a seeded member in through the
 * login screen, and waits for what the app does in the background.
 */
public final class TestApp {
    /**
     * Public so tests can read and change the records the API server holds, as AccountJobsTest
     * does through collection(...).
     */
    public static ApiServer api;
    public static TwitterServer twitter;
    private static MessagingServer messaging;
    private static UploadServer upload;

    private TestApp() {
    }

    /**
     * Fresh stand-ins for each test: {@code @Rule public final TestRule servers = TestApp.servers();}
     */
    public static TestRule servers() {
        // before starts the servers and after stops them, so every test gets its own data.
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                start();
            }

            @Override
            protected void after() {
                stop();
            }
        };
    }

    private static void start() throws Exception {
        api = ApiServer.start(8181);
        messaging = MessagingServer.start(8182);
        upload = UploadServer.start(8183);
        twitter = TwitterServer.start(8184);
        // Clearing the static messaging client drops the one made during the previous test.
        LayerImplementation.layerClient = null;
        // Pooled connections point at the previous test's servers, which are now stopped; evicting
        // them keeps this test's first request from reusing a dead socket.
        com.squareup.okhttp.ConnectionPool.getDefault().evictAll();
        // The list fragments keep the client and store of the process's first Application in
        // statics; Robolectric makes a new Application for each test.
        for (String name : new String[]{"client", "realm"}) {
            // The fields are static, so set receives null as its target; setAccessible lifts the
            // access checks on them.
            Field field = RealmFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("client") ? ForbesApplication.getClient() : ForbesApplication.getRealm());
        }
        // So does RealmUtils' one instance.
        Field utilsRealm = RealmUtils.class.getDeclaredField("realm");
        utilsRealm.setAccessible(true);
        // Here the field belongs to the instance RealmUtils.get returns, so that instance is the
        // target.
        utilsRealm.set(RealmUtils.get(), ForbesApplication.getRealm());
    }

    private static void stop() {
        api.stop();
        messaging.stop();
        upload.stop();
        twitter.stop();
    }

    /**
     * Starts the app as Android does: the activity that the manifest's MAIN/LAUNCHER filter names.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        // Limiting the lookup to the app's own package keeps any other launcher activity the
        // package manager knows from being picked.
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(start, 0);
        // The resolved component is written into the intent so the activity receives the same
        // explicit intent Android would deliver.
        start.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // setup runs the activity through create, start and resume and makes it visible, so
        // whatever it starts in those steps is already queued.
        return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), start).setup();
    }

    /**
     * Launches the app with no one signed in, and opens the login screen that it starts.
     */
    public static LoginActivity loginScreen() throws Exception {
        // Drops intents left over from earlier starts so the next one read is the one the launcher
        // activity made.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent next = shadowOf(launch().get()).getNextStartedActivity();
        // Without a stored session the launcher must hand off to the login screen; any other first
        // start fails the test here.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /**
     * Logs in from the start with the login screen's own form, then starts the main screen that
     * the login starts, and waits until it has authenticated to messaging.
     */
    public static MainActivity login(String email, String password) throws Exception {
        final LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.activity_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_password)).setText(password);
        login.findViewById(R.id.activity_login_btn).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The login screen finishing is taken as the sign that sign-in succeeded; if it
                // never finishes, await fails after its timeout.
                return login.isFinishing();
            }
        });
        Intent main = shadowOf(login).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Messaging authenticates in the background after the main screen is up; callers
                // can count on it being done when this returns.
                return ForbesApplication.getLayerApi().isAuthenticated();
            }
        });
        return activity;
    }

    /**
     * Waits until the app starts an activity of the given class, or with the given action, passing
     * over the others that it starts meanwhile, and returns its intent.
     */
    public static Intent awaitStarted(final String classOrAction) throws Exception {
        // A one-element array lets the anonymous Callable store the match, since it may capture
        // only effectively final locals.
        final Intent[] found = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                Intent next;
                // Each poll drains the queue of started intents, discarding ones that do not
                // match, and stops reading as soon as one matches so later intents stay queued for
                // the next call.
                while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    // An explicit intent is matched by its class name, an implicit one by its
                    // action; for example an ACTION_VIEW intent carrying only a URI matches
                    // Intent.ACTION_VIEW.
                    if (classOrAction.equals(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction())) {
                        found[0] = next;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * The classes of the activities that the app started since the last look.
     */
    public static List<String> started() {
        List<String> names = new ArrayList<>();
        // Reading consumes the queue, so a second call returns only activities started after the
        // first; callers use it both to inspect and to clear.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            names.add(next.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Waits for the app to start an activity of the given class, and builds it.
     */
    public static <T extends Activity> T open(Class<T> type) throws Exception {
        return Robolectric.buildActivity(type, awaitStarted(type.getName())).setup().get();
    }

    /**
     * Opens the main screen's More tab and taps its row with the label.
     */
    public static void more(MainActivity main, String label) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        // Switching pages only posts work; idling the looper lets the More page build its list
        // before tap looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        tap(main, label);
    }

    /**
     * Taps the More tab's row with the label, and opens the screen that it starts.
     */
    public static <T extends Activity> T openFromMore(MainActivity main, String label, Class<T> type) throws Exception {
        more(main, label);
        return open(type);
    }

    /**
     * Taps the row with the label of the screen's list of options (the More tab and the screens
     * that it opens).
     */
    public static void tap(Activity screen, String label) {
        // The screen must contain a ListView with this id.
        tap((ListView) screen.findViewById(R.id.more_list), label);
    }

    /**
     * Taps the row of the list whose item reads label.
     */
    public static void tap(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i).toString())) {
                // The first row whose item's toString equals the label is clicked; the row view
                // handed to the listener is made fresh by the adapter rather than taken from the
                // laid-out list.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * Taps the main screen's button for a new post, and opens the composer.
     */
    public static CreatePostActivity composer(MainActivity main) throws Exception {
        main.findViewById(R.id.fab).performClick();
        return open(CreatePostActivity.class);
    }

    /** Taps the Twitter toggle and signs in on the Twitter screen it opens, as its web view would. */
    public static void signInToTwitter(CreatePostActivity compose) throws Exception {
        compose.findViewById(R.id.share_twitter).performClick();
        // The toggle starts the Twitter screen for a result; its intent is used both to build that
        // screen and to deliver the result back.
        ShadowActivity.IntentForResult login = shadowOf(compose).getNextStartedActivityForResult();
        TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, login.intent).setup().get();
        WebView web = (WebView) twitter.findViewById(R.id.webView);
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are turned off so the 302 and its Location header can be read; that Location
        // is where the web view would have been sent.
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        // Handing the redirect URL to the web view's client reproduces the navigation, letting the
        // activity pick up the sign-in result and finish.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorize.getHeaderField("Location"));
        assertTrue(twitter.isFinishing());
        // The Twitter screen's result code and data are fed back to the composer's
        // onActivityResult through receiveResult.
        shadowOf(compose).receiveResult(login.intent, shadowOf(twitter).getResultCode(), shadowOf(twitter).getResultIntent());
    }

    /**
     * The number of follows of followerId to followeeId that the API stand-in holds.
     */
    public static int follows(String followerId, String followeeId) {
        int n = 0;
        // Every matching record counts, so a result of 2 shows a duplicated follow rather than
        // being folded into one.
        for (JsonObject f : api.collection("Follow")) {
            if (followerId.equals(f.get("followerId").getAsString()) && followeeId.equals(f.get("followeeId").getAsString())) n++;
        }
        return n;
    }

    /**
     * A small PNG picture.
     */
    public static byte[] png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image starts all black, so the bytes are a plain 40 by 40 black PNG.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /**
     * Waits until the view shows the picture that the upload stand-in serves under the name, by the
     * colour at its centre (pictures have their pixels under native graphics).
     */
    public static void awaitPicture(final ImageView view, String name) throws Exception {
        // The served picture is fetched through the same URL the app's client generates for the
        // name, and its centre pixel becomes the colour to wait for.
        BufferedImage served = ImageIO.read(new URL(ForbesApplication.cloudinary.url().generate(name)));
        final int colour = served.getRGB(served.getWidth() / 2, served.getHeight() / 2);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Until the image loads the view may hold a placeholder or no drawable, which
                // counts as not yet.
                if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
                Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
                // Comparing only the centre pixel makes the check independent of how the bitmap
                // was scaled.
                return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == colour;
            }
        });
    }

    /**
     * Runs the main looper, and lets background requests answer, until the condition holds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // About half a minute, for a loaded machine.
        for (int i = 0; i < 750; i++) {
            // Each round advances the main looper's clock by 20 ms and runs what comes due, checks
            // the condition, then sleeps 20 ms of real time so request threads can answer; 750
            // rounds give 15 s of each before fail.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
