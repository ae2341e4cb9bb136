/*
 * Checks that logging in stores one AuthToken in Realm and that the client counts as logged in
 * only while that token's age is under its TTL. The test ages the stored token by moving its
 * creation date back inside a Realm transaction. It steps just inside the TTL and then just past
 * it, and finishes on the login screen.
 */
package com.tellatro.under30.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.TestApp;
import com.tellatro.under30.model.AuthToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Rule
    public final TestRule servers = TestApp.servers();

    @Test
    public void theTokenStoredAtLoginKeepsTheSessionUntilItsTtlRunsOut() throws Exception {
        // Starts from an empty token table, so the token found after login is the one login
        // stored.
        assertEquals(0, ForbesApplication.getRealm().where(AuthToken.class).findAll().size());
        assertFalse(ForbesApplication.getClient().isLoggedIn());

        TestApp.login("alice@example.com", "alice-pass1");
        AuthToken token = (AuthToken) Realm.getDefaultInstance().where(AuthToken.class).findFirst();
        // The TTL is kept as text and scaled by 1000 to match the millisecond ages below. For
        // example, "3600" becomes 3,600,000.
        long ttl = Long.parseLong(token.getTtl()) * 1000;
        assertTrue(ForbesApplication.getClient().isLoggedIn());
        // One minute short of the TTL, the session still holds.
        age(token, ttl - 60000);
        assertTrue(ForbesApplication.getClient().isLoggedIn());
        // One second past the TTL, the session has ended.
        age(token, ttl + 1000);
        assertFalse(ForbesApplication.getClient().isLoggedIn());
        TestApp.loginScreen();
    }

    private static void age(final AuthToken token, final long millis) {
        // Realm objects may only be changed inside a write transaction, so the date is moved in
        // one.
        ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
            public void execute(Realm realm) {
                // Setting creation to now minus millis makes the token exactly millis old.
                token.setCreated(new Date(System.currentTimeMillis() - millis));
            }
        });
    }
}
