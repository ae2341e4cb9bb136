/*
 * Walks the app's first screens through Robolectric against servers that TestApp starts fresh for
 * every test, asserting on each screen and drawing it to a PNG file. Each test drives the real
 * activities: the launcher's login screen, a full login ending on the main feed, and a refused
 * password. Waits go through TestApp.await, which advances the main looper and lets background
 * requests finish.
 */
package com.tellatro.under30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tellatro.under30.activity.LoginActivity;
import com.tellatro.under30.activity.MainActivity;
import com.tellatro.under30.adapter.PostsAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The start: launches the app from its manifest's launcher and saves what each screen shows as a
 * PNG under target/start/. Log in with -Dstart.email=... -Dstart.password=... (a seeded member by
 * default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * Read once when the class loads; without the properties the seeded account's credentials are
     * used.
     */
    private static final String EMAIL = System.getProperty("start.email", "alice@example.com");
    private static final String PASSWORD = System.getProperty("start.password", "alice-pass1");

    @Rule
    public final TestRule servers = TestApp.servers();

    @Test
    public void withoutASessionTheLauncherShowsTheLoginScreen() throws Exception {
        LoginActivity login = TestApp.loginScreen();
        save(login, "1-login");
        assertTrue(login.findViewById(R.id.activity_login_btn).isShown());
    }

    @Test
    public void loggingInShowsTheMainScreenWithItsTabs() throws Exception {
        MainActivity main = TestApp.login(EMAIL, PASSWORD);
        // The feed fills in from a background request, so the test waits until the list has at
        // least one row before touching row 0.
        final RecyclerView feed = (RecyclerView) main.findViewById(R.id.frag_feed_list);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return feed.getChildCount() > 0;
            }
        });
        // Saved once the first post's author shows the picture the upload stand-in serves, faded in.
        TestApp.awaitPicture((ImageView) feed.getChildAt(0).findViewById(R.id.user_picture),
                ((PostsAdapter) feed.getAdapter()).getItem(0).getUser().getPicture());
        // One more second of looper time lets the fade-in run out so the saved image shows the
        // whole picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(main, "2-main");
        // Five tabs; TestApp.more selects index 4, the last of them.
        assertEquals(5, main.getSupportActionBar().getTabCount());
    }

    @Test
    public void aWrongPasswordShowsTheAppsError() throws Exception {
        final LoginActivity login = TestApp.loginScreen();
        ((EditText) login.findViewById(R.id.activity_login_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.activity_login_password)).setText(PASSWORD + "-wrong");
        login.findViewById(R.id.activity_login_btn).performClick();
        // The button is enabled again once the login attempt has answered, so the toast is in
        // place when this wait returns.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return login.findViewById(R.id.activity_login_btn).isEnabled();
            }
        });
        save(login, "3-wrong-password");
        assertEquals(login.getString(R.string.login_invalid_login), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Draws the decor view into a bitmap of its laid-out size; the class runs under native
     * graphics so the drawing yields real pixels. The parent directory is created on demand, and
     * PNG ignores the quality argument since it is lossless.
     */
    private static void save(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
