/*
 * Decides how a failed request may be retried, from its ErrorCode and from whether new
 * authentication was requested.
 */
package com.calroto.model;

public enum RetryStrategy {
    RETRYABLE_RECERTIFIABLE,
    RETRYABLE_CHALLENGE,
    RETRYABLE_UNKNOWN,
    UNRECOVERABLE;

    /**
     * newAuthentication wins over any code, even a null one; otherwise a null errorCode throws
     * from the switch. For example, EIT_EXPIRED gives RETRYABLE_RECERTIFIABLE and CONFLICT falls
     * through to UNRECOVERABLE.
     */
    public static RetryStrategy fromError(ErrorCode errorCode, boolean newAuthentication) {
        if (newAuthentication) {
            return RETRYABLE_CHALLENGE;
        }
        switch (errorCode) {
            case INTERNAL_SERVER_ERROR:
            case REQUEST_TIMEOUT:
            case SERVICE_UNAVAILABLE:
            case STREAM_SEQ_CONTENTION:
                return RETRYABLE_UNKNOWN;
            case DEVICE_ID_MALFORMED:
            case DEVICE_ID_REQUIRED:
            case DEVICE_NOT_FOUND:
            case EIT_EXPIRED:
            case EIT_NONCE_NOT_FOUND:
            case EIT_NOT_BEFORE:
                return RETRYABLE_RECERTIFIABLE;
            default:
                return UNRECOVERABLE;
        }
    }

    public static RetryStrategy[] copyValues() {
        return values().clone();
    }
}
