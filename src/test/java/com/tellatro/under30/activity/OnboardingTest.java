/*
 * Walks a member through first-run onboarding. Accepting the community guidelines opens the
 * profile editor, and saving the profile records skipOnboarding both in the device's default
 * shared preferences and on the member's server record. A later launch must then skip the
 * guidelines screen. Screens are built from the intents Robolectric records, and waits poll
 * through TestApp.await.
 */
package com.tellatro.under30.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.widget.EditText;

import com.tellatro.under30.R;
import com.tellatro.under30.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Rule
    public final TestRule servers = TestApp.servers();

    @Test
    public void aNewMemberAcceptsTheGuidelinesAndFillsInTheProfileOnce() throws Exception {
        TestApp.login("ben@example.com", "ben-pass1");
        CommunityGuidelinesActivity welcome = TestApp.open(CommunityGuidelinesActivity.class);
        welcome.findViewById(R.id.activity_guidelines_segueway_button).performClick();

        Intent edit = shadowOf(welcome).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        final EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        // The profile editor, even when reached from onboarding, must still offer up navigation.
        assertTrue((profile.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The organisation field is filled from the server's profile, so waiting for it makes the
        // save happen after the form has loaded.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return "Harbor Capital".equals(((EditText) profile.findViewById(R.id.activity_edit_profile_org)).getText().toString());
            }
        });
        ((EditText) profile.findViewById(R.id.activity_edit_profile_bio)).setText("Analyst in London.");
        shadowOf(profile).clickMenuItem(R.id.action_save_profile);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return profile.isFinishing();
            }
        });
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("skipOnboarding", false));
        // The test expects this member's record to be the second object in the UserModel
        // collection.
        assertTrue(TestApp.api.collection("UserModel").get(1).get("skipOnboarding").getAsBoolean());

        // Relaunches the app; the sleep and the main-looper idle give start-up work time to run
        // before the list of started screens is inspected.
        TestApp.launch();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TestApp.started().contains(CommunityGuidelinesActivity.class.getName()));
    }
}
