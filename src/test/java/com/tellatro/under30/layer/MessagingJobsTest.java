package com.tellatro.under30.layer;

import static org.junit.Assert.assertEquals;

import com.tellatro.under30.ForbesApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

    @Before
    public void startServices() throws Exception {
        MessagingApp.start();
    }

    @After
    public void stopServices() {
        MessagingApp.stop();
    }

    @Test
    public void theMainScreenAuthenticatesToMessaging() throws Exception {
        MessagingApp.login("alice@example.com", "alice-pass1");
        assertEquals("u-alice", ForbesApplication.getLayerApi().getLayerClient().getAuthenticatedUserId());
    }
}
