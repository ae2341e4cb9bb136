/*
 * Checks that PreferenceStore keeps strings and serialized objects so that a second instance on
 * the same application reads them, and that putting null removes a key for every instance.
 */
package com.calroto.sdk.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void keepsStringsAndObjectsAcrossInstancesAndNullRemoves() {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        // Both put methods report success by returning true.
        assertTrue(store.putObject("pending", new ArrayList<>(Arrays.asList("a", "b"))));
        assertTrue(store.putString("session", "s1"));

        PreferenceStore reopened = new PreferenceStore(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("a", "b"), reopened.getObject("pending"));
        assertEquals("s1", reopened.getString("session"));

        // Removal goes through the second instance and is checked through the first, so both must
        // read the same underlying storage.
        reopened.putObject("pending", null);
        reopened.putString("session", null);
        assertNull(store.getObject("pending"));
        assertNull(store.getString("session"));
    }
}
