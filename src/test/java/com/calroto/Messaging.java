/*
 * Gives tests a MessagingServer on port 8182, either as a JUnit rule or through start and stop
 * called by hand, and builds SyncClient instances aimed at it. login runs the nonce handshake: it
 * requests a nonce, signs it for the user through IdentityTokens, then authenticates with token
 * and nonce, so the returned client already holds a session.
 */
package com.calroto;

import com.calroto.model.SyncClient;
import com.calroto.model.SyncException;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import java.io.IOException;
import java.util.UUID;

import standin.IdentityTokens;
import standin.MessagingServer;

/**
 * Starts the messaging stand-in on its port and signs users in the way the app does.
 */
public final class Messaging {
    public static final String URL = "http://localhost:8182";
    /**
     * Static and replaced on each start, so stop acts on the most recently started server.
     */
    private static MessagingServer server;

    private Messaging() {
    }

    /**
     * The stand-in for each test: {@code @Rule public final TestRule server = Messaging.server();}
     */
    public static TestRule server() {
        return new ExternalResource() {
            @Override
            protected void before() throws IOException {
                start();
            }

            @Override
            protected void after() {
                stop();
            }
        };
    }

    public static void start() throws IOException {
        // The port must stay equal to the one in URL.
        server = MessagingServer.start(8182);
    }

    public static void stop() {
        server.stop();
    }

    public static SyncClient client() {
        // Every client gets the same fixed UUID and the same name.
        return new SyncClient(URL, UUID.fromString("8a0e5b8c-1f1e-4c3e-9a49-3f2d1c4b5a60"), "under30-test");
    }

    public static SyncClient login(String userId) throws SyncException {
        SyncClient client = client();
        String nonce = client.requestNonce();
        client.authenticate(IdentityTokens.sign(userId, nonce), nonce);
        return client;
    }
}
