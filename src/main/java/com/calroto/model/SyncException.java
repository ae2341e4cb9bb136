/*
 * Checked exception that carries a retry strategy, a response code and an optional ErrorCode
 * alongside the message and cause. The three shorter constructors all delegate to the full one
 * with a null ErrorCode.
 */
package com.calroto.model;

public final class SyncException extends Exception {
    final RetryStrategy retryStrategy;
    final ResponseCode resultCategory;
    final ErrorCode errorCode;

    public SyncException(RetryStrategy retryStrategy, ResponseCode resultCategory, ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.retryStrategy = retryStrategy;
        this.resultCategory = resultCategory;
        this.errorCode = errorCode;
    }

    public SyncException(RetryStrategy retryStrategy, ResponseCode resultCategory, String message) {
        this(retryStrategy, resultCategory, null, message, null);
    }

    public SyncException(RetryStrategy retryStrategy, ResponseCode resultCategory, String message, Throwable cause) {
        this(retryStrategy, resultCategory, null, message, cause);
    }

    /**
     * Uses the response code's enum name as the message, so NOT_FOUND gives the message NOT_FOUND.
     * resultCategory must not be null here.
     */
    public SyncException(RetryStrategy retryStrategy, ResponseCode resultCategory, Throwable cause) {
        this(retryStrategy, resultCategory, null, resultCategory.toString(), cause);
    }

    public final RetryStrategy getRetryStrategy() {
        return this.retryStrategy;
    }

    public final ResponseCode getResultCategory() {
        return this.resultCategory;
    }

    public final ErrorCode getErrorCode() {
        return this.errorCode;
    }
}
