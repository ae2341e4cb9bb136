/*
 * Checks that LayerClient refuses an identity token signed for a nonce other than the one it was
 * challenged with. The listener answers each challenge with a token for "another " plus the nonce
 * and collects authentication errors. The test then pumps the main looper until an error has
 * arrived, and expects a signature-verification failure with the client left unauthenticated.
 */
package com.calroto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calroto.Messaging;
import com.calroto.sdk.core.LayerException;
import com.calroto.sdk.listeners.AuthenticationListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.IdentityTokens;

@RunWith(RobolectricTestRunner.class)
public class LayerClientTest {

    @Rule
    public final TestRule server = Messaging.server();

    @Test
    public void aTokenForAnotherNonceIsRefused() throws Exception {
        LayerClient client = LayerClient.newInstance(RuntimeEnvironment.getApplication(), "00000000-0000-4000-8000-000000008182", new LayerClient.Options());
        final List<LayerException> errors = new ArrayList<LayerException>();
        client.registerAuthenticationListener(new AuthenticationListener() {
            public void onAuthenticated(LayerClient layerClient, String userId) {
            }

            public void onAuthenticationChallenge(LayerClient layerClient, String nonce) {
                // The prefix makes the signed value differ from the nonce the server issued, so
                // verification is expected to fail.
                layerClient.answerAuthenticationChallenge(IdentityTokens.sign("u1", "another " + nonce));
            }

            public void onAuthenticationError(LayerClient layerClient, LayerException e) {
                errors.add(e);
            }

            public void onDeauthenticated(LayerClient layerClient) {
            }
        });
        client.authenticate();
        // Polls up to 500 times with a 20 ms sleep, about ten seconds, running queued main-looper
        // work each round so callbacks posted there are delivered. It ends as soon as an error is
        // recorded.
        for (int i = 0; i < 500 && errors.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(LayerException.ErrorCode.EIT_SIGNATURE_VERIFICATION_FAILED, errors.get(0).getCode());
        assertFalse(client.isAuthenticated());
    }
}
