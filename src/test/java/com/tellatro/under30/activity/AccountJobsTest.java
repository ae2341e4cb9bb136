/*
 * Runs each account job end to end from the launcher against the local servers TestApp starts,
 * checking both the screens the app shows and the records left in the API server, Realm and shared
 * preferences. Tests log in through TestApp.login, follow started activities with TestApp.open and
 * awaitStarted, and wait for background work with TestApp.await. awaitDialog and changePassword
 * are local helpers for the dialogs that report a job's outcome.
 */
package com.tellatro.under30.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.TestApp;
import com.tellatro.under30.model.AuthToken;
import com.tellatro.under30.model.DeviceToken;
import com.tellatro.under30.model.FeatureFlags;
import com.tellatro.under30.service.RegistrationIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import io.realm.Realm;

/**
 * The account jobs, each from the launcher against the API stand-in: log in, reset and change the
 * password, log out, the session start, the About screen's pages and the sponsor interstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String EMAIL = "alice@example.com";
    private static final String PASSWORD = "alice-pass1";

    /**
     * The app's default preferences, read to check what login stores and logout clears.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Rule
    public final TestRule servers = TestApp.servers();

    @Test
    public void loggingInStoresTheTokenTheUserAndTheirPreferences() throws Exception {
        TestApp.login(EMAIL, PASSWORD);

        AuthToken token = (AuthToken) Realm.getDefaultInstance().where(AuthToken.class).findFirst();
        // The stored token must be the one the server issued, its first AccessToken record.
        assertEquals(TestApp.api.collection("AccessToken").get(0).get("id").getAsString(), token.getId());
        assertEquals("u-alice", token.getUser().getId());
        assertTrue(prefs.getBoolean("skipOnboarding", false));
        assertEquals("listUnder30", prefs.getString("memberType", null));
        assertEquals(EMAIL, prefs.getString("memberEmail", null));
        assertEquals("United States", prefs.getString("locationCountry", null));
        // Subscriptions are stored with a comma after each key, hence the trailing comma after the
        // only one.
        assertEquals("under30:boston:oct16:vip,", prefs.getString("USER_SUBS", null));
    }

    @Test
    public void anEmptyPasswordIsMarkedAndNotSent() throws Exception {
        LoginActivity login = TestApp.loginScreen();
        ((EditText) login.findViewById(R.id.activity_login_email)).setText(EMAIL);
        // Checked with no wait: the empty field is caught in the click handler before any request.
        login.findViewById(R.id.activity_login_btn).performClick();

        EditText password = (EditText) login.findViewById(R.id.activity_login_password);
        assertEquals(login.getString(R.string.activity_login_empty, "password"), password.getError().toString());
        // No AccessToken record on the server shows the login request was never sent.
        assertTrue(TestApp.api.collection("AccessToken").isEmpty());
    }

    @Test
    public void aForgottenPasswordIsResetByEmail() throws Exception {
        LoginActivity login = TestApp.loginScreen();
        login.findViewById(R.id.activity_login_need_password).performClick();
        LoginNeedPasswordActivity reset = TestApp.open(LoginNeedPasswordActivity.class);
        ((EditText) reset.findViewById(R.id.activity_need_password_email)).setText(EMAIL);
        reset.findViewById(R.id.activity_need_password_button).performClick();

        // Any dialog will do here, since none was showing before.
        AlertDialog dialog = awaitDialog(null);
        assertEquals(reset.getString(R.string.activity_login_need_password_confirmation), shadowOf(dialog).getMessage());
        assertEquals("u-alice", TestApp.api.collection("PasswordReset").get(0).get("userId").getAsString());
        // Dismissing the confirmation returns to login, which open then waits for.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestApp.open(LoginActivity.class);
    }

    @Test
    public void changingThePasswordChecksTheOldOneAndLaterLoginsUseTheNewOne() throws Exception {
        MainActivity main = TestApp.login(EMAIL, PASSWORD);
        SettingsActivity settings = TestApp.openFromMore(main, main.getString(R.string.more_settings_label), SettingsActivity.class);
        TestApp.tap(settings, settings.getString(R.string.change_password));
        ChangePasswordActivity change = TestApp.open(ChangePasswordActivity.class);

        // A wrong current password is refused and reported with the network error message.
        AlertDialog refused = changePassword(change, "not-my-pass1", null);
        assertEquals(change.getString(R.string.network_change_password), shadowOf(refused).getMessage());
        // Passing the refused dialog makes awaitDialog wait for a new one rather than return the
        // old dialog, which is still the latest.
        AlertDialog changed = changePassword(change, PASSWORD, refused);
        assertEquals(change.getString(R.string.change_password_success), shadowOf(changed).getMessage());

        TestApp.tap(settings, settings.getString(R.string.logout));
        // Waits for the logout to reach its restart of the main screen before logging in again.
        TestApp.awaitStarted(MainActivity.class.getName());
        // Logging in with alice-pass2, the new password changePassword set, proves the change
        // reached the server.
        TestApp.login(EMAIL, "alice-pass2");
        assertEquals("u-alice", ((AuthToken) Realm.getDefaultInstance().where(AuthToken.class).findFirst()).getUser().getId());
    }

    @Test
    public void loggingOutUnregistersTheDeviceClearsTheSessionAndReturnsToLogin() throws Exception {
        MainActivity main = TestApp.login(EMAIL, PASSWORD);
        // Running the registration service's intent here, on the test thread, makes the device
        // register with the server.
        Robolectric.buildIntentService(RegistrationIntentService.class, shadowOf(main).getNextStartedService())
                .create().handleIntent();
        // Waits until the device token is stored locally, then checks that the server holds
        // exactly one Device record.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return Realm.getDefaultInstance().where(DeviceToken.class).findFirst() != null;
            }
        });
        assertEquals(1, TestApp.api.collection("Device").size());

        SettingsActivity settings = TestApp.openFromMore(main, main.getString(R.string.more_settings_label), SettingsActivity.class);
        TestApp.tap(settings, settings.getString(R.string.logout));
        // Logout counts as done once the stored AuthToken is gone; the server-side and preference
        // checks follow from that point.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return Realm.getDefaultInstance().where(AuthToken.class).findFirst() == null;
            }
        });

        assertTrue(TestApp.api.collection("Device").isEmpty());
        assertTrue(TestApp.api.collection("AccessToken").isEmpty());
        assertTrue(prefs.getAll().isEmpty());
        // The order matters: open drains intents up to the one it wants, so the main screen must
        // be started before the login screen.
        TestApp.open(MainActivity.class);
        TestApp.open(LoginActivity.class);
    }

    @Test
    public void theSessionStartLoadsFlagsAndAppDataAndAsksForARequiredUpdate() throws Exception {
        // Raising the minimum version on the served AppVersion record before login makes the
        // session start find the installed app too old.
        TestApp.api.collection("AppVersion").get(0).addProperty("minimumVersion", "2.4.0");
        MainActivity main = TestApp.login(EMAIL, PASSWORD);

        AlertDialog update = awaitDialog(null);
        assertEquals("Bug fixes.", shadowOf(update).getMessage());
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the VIP key in preferences and the FeatureFlags row, since the
                // checks below read each.
                return prefs.contains("VIP_KEY") && Realm.getDefaultInstance().where(FeatureFlags.class).findFirst() != null;
            }
        });
        assertTrue(((FeatureFlags) Realm.getDefaultInstance().where(FeatureFlags.class).findFirst()).isForbesSummitAgenda());
        assertEquals("https://example.com/summit/wifi", main.getSharedPreferences("SUMMIT_LINKS", 0).getString("WiFi", null));
        assertEquals("Under 30 Summit", prefs.getString("SUMMIT_NAME", null));
        assertEquals("under30:boston:oct16:vip", prefs.getString("VIP_KEY", null));
        assertEquals("summitvip", prefs.getString("VIP_HASHTAG", null));

        update.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The store intent carries a URI and no component, so awaitStarted matches it by its
        // action.
        Intent store = TestApp.awaitStarted(Intent.ACTION_VIEW);
        assertEquals(main.getString(R.string.under30_play_market_link), store.getDataString());
    }

    @Test
    public void anAccountThatIsGoneIsToldAtTheNextStart() throws Exception {
        TestApp.login(EMAIL, PASSWORD);
        // Removing the user from the server after a good login leaves the app with a session for
        // an account that no longer exists.
        TestApp.api.collection("UserModel").remove(0);

        // A fresh launch checks the session at start and reroutes to login with the deletedUser
        // extra set.
        TestApp.launch();
        Intent login = TestApp.awaitStarted(LoginActivity.class.getName());
        assertTrue(login.getBooleanExtra("deletedUser", false));
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        // Building the login screen with that intent is what shows the dialog, read here from the
        // newest dialog's message view.
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Your account could not be found, please contact your administrator.", message.getText().toString());
    }

    @Test
    public void theAboutScreenOpensTheTermsAndPrivacyPagesInTheAppsBrowser() throws Exception {
        MainActivity main = TestApp.login(EMAIL, PASSWORD);
        AboutActivity about = TestApp.openFromMore(main, main.getString(R.string.more_about_label), AboutActivity.class);
        String[][] rows = {{"Terms and Conditions", about.getString(R.string.terms_and_conditions_link)},
                {"Privacy Policy", about.getString(R.string.privacy_policy_link)}};
        for (String[] row : rows) {
            TestApp.tap(about, row[0]);
            ForbesBrowser browser = TestApp.open(ForbesBrowser.class);
            String url = shadowOf((WebView) browser.findViewById(R.id.activity_browser_webview)).getLastLoadedUrl();
            assertEquals(row[1], url);
            // Besides matching the link resource, each URL must answer 200 when fetched directly.
            assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        }
    }

    @Test
    public void theLoginScreensPrivacyLinkOpensTheAppsBrowserAndBackReturnsToLogin() throws Exception {
        LoginActivity login = TestApp.loginScreen();
        TextView terms = (TextView) login.findViewById(R.id.activity_login_terms_and_conditions);
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        // The second clickable span in the terms text is the privacy link, as the assertion on the
        // loaded URL confirms.
        links[1].onClick(terms);

        ForbesBrowser browser = TestApp.open(ForbesBrowser.class);
        assertEquals(login.getString(R.string.privacy_policy_link),
                shadowOf((WebView) browser.findViewById(R.id.activity_browser_webview)).getLastLoadedUrl());
        // Back is sent as a key press to the browser, which must finish itself and return to the
        // login screen.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(browser.isFinishing());
        TestApp.open(LoginActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSponsorInterstitialShowsOncePerStartWhenItsFlagIsOn() throws Exception {
        TestApp.login(EMAIL, PASSWORD);
        // The interstitial depends on the feature flag, so the flags must be stored before the app
        // is launched again.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return Realm.getDefaultInstance().where(FeatureFlags.class).findFirst() != null;
            }
        });

        // Called only to drain the starts made during login.
        TestApp.started();
        ActivityController<? extends Activity> main = TestApp.launch();
        SponsorsActivity sponsors = TestApp.open(SponsorsActivity.class);
        // Pausing and resuming within the same start must not show the interstitial again.
        main.pause().resume();
        assertFalse(TestApp.started().contains(SponsorsActivity.class.getName()));
        TestApp.awaitPicture((ImageView) sponsors.findViewById(R.id.activity_sponsors_image), "under30/sponsors/northwind-splash");
        // Five seconds of looper time pass with the sponsor picture shown, after which the screen
        // must have finished on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(sponsors.isFinishing());
    }

    /**
     * Fills the form with the given current password and alice-pass2 in both new fields, then
     * waits for the answering dialog other than previous.
     */
    private static AlertDialog changePassword(ChangePasswordActivity change, String current, AlertDialog previous) throws Exception {
        ((EditText) change.findViewById(R.id.change_password_current_password)).setText(current);
        ((EditText) change.findViewById(R.id.change_password_new_password)).setText("alice-pass2");
        ((EditText) change.findViewById(R.id.change_password_confirm_password)).setText("alice-pass2");
        change.findViewById(R.id.activity_change_password_button).performClick();
        return awaitDialog(previous);
    }

    /** Waits for an app dialog other than the previous one. */
    private static AlertDialog awaitDialog(final AlertDialog previous) throws Exception {
        // Compares by identity: the previous dialog stays the latest until another is shown, so
        // without it the wait would return at once.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                return latest != null && latest != previous;
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theSessionTokenIsNotWrittenToTheDeviceLog() throws Exception {
        TestApp.login("alice@example.com", "alice-pass1");
        String token = Realm.getDefaultInstance().where(AuthToken.class).findFirst().getId();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // String.valueOf guards against a null message, and each failure names the log line
            // that held the token.
            assertFalse(item.msg, String.valueOf(item.msg).contains(token));
        }
    }

    @Test
    public void aClosedMainScreenLeavesTheAppBus() throws Exception {
        TestApp.login("alice@example.com", "alice-pass1");
        ActivityController<? extends Activity> main = TestApp.launch();
        // Destroying the activity is expected to unregister it from the bus; unregister is
        // asserted to throw IllegalArgumentException for it afterwards, which the test takes as
        // proof it is no longer registered.
        main.destroy();
        assertThrows(IllegalArgumentException.class, () -> ForbesApplication.getBus().unregister(main.get()));
    }
}
