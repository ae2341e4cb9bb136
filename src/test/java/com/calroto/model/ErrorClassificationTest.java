/*
 * Checks how server errors become client-side ErrorInfo, RetryStrategy and SyncException values.
 * Protocol ErrorResponse codes and policy Error codes are mapped to the client ErrorCode, a retry
 * strategy is derived from a code and a flag, and a real call without a session against the local
 * server is checked for the category, strategy and code it raises.
 */
package com.calroto.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calroto.Messaging;
import com.calroto.conversation.ErrorResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorClassificationTest {

    /**
     * Wraps a protocol code in an ErrorResponse with message "m" and converts it through
     * fromCache.
     */
    private static ErrorInfo fromProtocol(com.calroto.conversation.ErrorCode code) {
        ErrorResponse response = new ErrorResponse();
        response.code = code;
        response.message = "m";
        return ErrorInfo.fromCache(response);
    }

    @Test
    public void protocolAndPolicyCodesMapToClientCodesByName() {
        assertEquals(ErrorCode.CONFLICT, fromProtocol(com.calroto.conversation.ErrorCode.CONFLICT).code);
        assertEquals(22, fromProtocol(com.calroto.conversation.ErrorCode.CONFLICT).code.getCode());
        // CLIENT_ID_MALFORMED is expected to map to CLIENT_ID_REQUIRED, so the mapping is not
        // always between identical names.
        assertEquals(ErrorCode.CLIENT_ID_REQUIRED, fromProtocol(com.calroto.conversation.ErrorCode.CLIENT_ID_MALFORMED).code);
        assertEquals("m", fromProtocol(com.calroto.conversation.ErrorCode.EIT_EXPIRED).message);
        com.calroto.error.Error policy = new com.calroto.error.Error();
        policy.code = com.calroto.error.ErrorCode.POLICY_REQUEST_TIMEOUT;
        assertEquals(ErrorCode.REQUEST_TIMEOUT, ErrorInfo.fromResponse(policy).code);
        // A null response must give null rather than throw.
        assertNull(ErrorInfo.fromCache(null));
    }

    @Test
    public void retryStrategyFollowsTheCodeUnlessANewAuthenticationIsDue() {
        // With the second argument true, the result is RETRYABLE_CHALLENGE; the other lines pass
        // false and get a strategy chosen by the code alone.
        assertEquals(RetryStrategy.RETRYABLE_CHALLENGE, RetryStrategy.fromError(ErrorCode.STREAM_NOT_FOUND, true));
        assertEquals(RetryStrategy.RETRYABLE_UNKNOWN, RetryStrategy.fromError(ErrorCode.STREAM_SEQ_CONTENTION, false));
        assertEquals(RetryStrategy.RETRYABLE_RECERTIFIABLE, RetryStrategy.fromError(ErrorCode.EIT_EXPIRED, false));
        assertEquals(RetryStrategy.UNRECOVERABLE, RetryStrategy.fromError(ErrorCode.USER_BLOCKED, false));
    }

    @Test
    public void aCallWithoutSessionAsksForAuthentication() throws Exception {
        // Started by hand instead of through the rule, with stop in finally so the port is
        // released even when an assertion fails.
        Messaging.start();
        try {
            Messaging.client().fetchStreams();
            // Reached only if fetchStreams returned normally, meaning the server served a client
            // that never logged in.
            throw new AssertionError("no session, yet served");
        } catch (SyncException e) {
            assertEquals(RetryStrategy.RETRYABLE_CHALLENGE, e.getRetryStrategy());
            assertEquals(ResponseCode.UNAUTHORIZED, e.getResultCategory());
            assertEquals(ErrorCode.SESSION_NOT_FOUND, e.getErrorCode());
        } finally {
            Messaging.stop();
        }
    }
}
