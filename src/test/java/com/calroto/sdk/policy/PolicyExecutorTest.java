/*
 * Checks how PolicyExecutor keeps its blocked set in line with the server block list and with the
 * pending blocks and unblocks held by PersistenceManager. The listener records each change as the
 * identifiers it changed to, and each failure as "failed", in a list the tests compare against.
 * Each runPolicies call is followed by flush before anything is read.
 */
package com.calroto.sdk.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calroto.Messaging;
import com.calroto.model.SyncClient;
import com.calroto.sdk.identity.Identity;
import com.calroto.sdk.internal.SdkContext;
import com.calroto.sdk.internal.storage.PersistenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyExecutorTest {
    private final List<String> told = Collections.synchronizedList(new ArrayList<String>());
    private final PolicyExecutor.Listener listener = new PolicyExecutor.Listener() {
        @Override
        public void onPolicyChanged(List<Identity> before, List<Identity> after) {
            // Only the after list is recorded, copied into an insertion-ordered set for
            // toIdentifiers.
            told.add("changed to " + PolicyExecutor.toIdentifiers(new java.util.LinkedHashSet<>(after)));
        }

        @Override
        public void onPolicyFailed() {
            told.add("failed");
        }
    };

    @Rule
    public final TestRule server = Messaging.server();

    @Test
    public void takesTheServiceBlockListAndSendsAnUnblock() throws Exception {
        SyncClient mona = Messaging.login("mona");
        mona.block("ned");
        PersistenceManager storage = new PersistenceManager();

        PolicyExecutor executor = new PolicyExecutor(new SdkContext(mona, storage));
        // ned was blocked on the server before the executor existed, so after this first flush the
        // blocked set must already contain it.
        executor.flush();
        assertEquals(Collections.singleton("ned"), PolicyExecutor.toIdentifiers(executor.getBlockedSet()));

        executor.addListener(listener);
        storage.addPendingUnblock("ned", true);
        // The first run sends the pending unblock: the server list empties and both pending lists
        // clear, but no listener has been told anything yet.
        executor.runPolicies();
        executor.flush();
        assertTrue(mona.fetchBlockList().isEmpty());
        assertTrue(storage.getPendingUnblocks().isEmpty() && storage.getPendingBlocks().isEmpty());
        assertTrue(told.isEmpty());

        // Only this second run brings the local blocked set to empty, and it reports exactly one
        // change, to an empty list.
        executor.runPolicies();
        executor.flush();
        assertTrue(executor.getBlockedSet().isEmpty());
        assertEquals(Collections.singletonList("changed to []"), told);
    }

    @Test
    public void aRefusedBlockStaysPendingAndListenersAreTold() throws Exception {
        PersistenceManager storage = new PersistenceManager();
        storage.addPendingBlock("oscar", true);

        // The client has no session, so the server refuses the pending block.
        PolicyExecutor executor = new PolicyExecutor(new SdkContext(Messaging.client(), storage));
        executor.flush();
        executor.addListener(listener);
        executor.runPolicies();
        executor.flush();

        // The refused block stays pending, and a single failure is reported.
        assertEquals(Collections.singletonList("oscar"), storage.getPendingBlocks());
        assertEquals(Collections.singletonList("failed"), told);
    }
}
