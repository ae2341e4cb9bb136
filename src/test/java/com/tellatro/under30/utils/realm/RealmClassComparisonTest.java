/*
 * Checks that RealmClassComparison.compareObjects(stored, incoming) fills empty or null fields of
 * the incoming SocialMediaToken from the stored one, that ignored field names and a
 * RealmFieldStrategy override that rule, and that it still works with Turkish as the default
 * locale; the token helper builds both sides.
 */
package com.tellatro.under30.utils.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellatro.under30.model.SocialMediaToken;

import org.junit.Test;

import java.util.Locale;

public class RealmClassComparisonTest {

    private static SocialMediaToken token(String name, String oauthToken, String username, boolean firstLogin) {
        SocialMediaToken token = new SocialMediaToken();
        token.setName(name);
        token.setOauthToken(oauthToken);
        token.setUsername(username);
        token.setFirstLogin(firstLogin);
        return token;
    }

    @Test
    public void keepsStoredValuesOnlyWhereTheIncomingOnesAreMissing() throws Exception {
        byte[] storedAccess = {1, 2};
        SocialMediaToken stored = token("Twitter", "stored-oauth", "ann", true);
        stored.setAccessToken(storedAccess);
        // The empty name and the null oauth token should both count as missing, while "ann_new"
        // must survive.
        SocialMediaToken incoming = token("", null, "ann_new", false);

        new RealmClassComparison().compareObjects(stored, incoming);

        assertEquals("Twitter", incoming.getName());
        assertEquals("stored-oauth", incoming.getOauthToken());
        // assertEquals compares arrays by reference, so the stored array object itself must be
        // carried over.
        assertEquals(storedAccess, incoming.getAccessToken());
        assertEquals("ann_new", incoming.getUsername());
        // a Boolean always comes from the incoming object, even false
        assertFalse(incoming.getFirstLogin());
    }

    @Test
    public void ignoredFieldsAndFieldStrategiesReplaceTheDefaultRule() throws Exception {
        RealmClassComparison comparison = new RealmClassComparison();
        // Ignoring name keeps the incoming null over the stored "Twitter".
        comparison.addIgnoreFields(new String[] { "name" });
        comparison.addFieldStrategy(new RealmClassComparison.RealmFieldStrategy() {
            public Class getUpdateClass() {
                return SocialMediaToken.class;
            }

            public String getFieldName() {
                return "firstLogin";
            }

            // Returning the stored value makes the stored true beat the incoming false.
            public boolean shouldTakeRealmData(Object fromApi, Object fromDb) {
                return (Boolean) fromDb;
            }
        });
        SocialMediaToken incoming = token(null, null, null, false);

        comparison.compareObjects(token("Twitter", "o", "ann", true), incoming);

        assertEquals(null, incoming.getName());
        assertTrue(incoming.getFirstLogin());
        // username has no ignore or strategy, so the default rule still fills it.
        assertEquals("ann", incoming.getUsername());
    }

    @Test
    public void aFieldStartingWithIFindsItsAccessorsInATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            SocialMediaToken incoming = token(null, null, "ann", false);
            new RealmClassComparison().compareObjects(token("Twitter", "o", "ann", true), incoming);
            assertEquals("Twitter", incoming.getName());
        } finally {
            // Restoring the default locale keeps later tests in the same JVM from running in
            // Turkish.
            Locale.setDefault(locale);
        }
    }
}
