/*
 * Unchecked error, thrown when completing a block or unblock that is not pending.
 */
package com.calroto.sdk.core;

/**
 * A failure inside the SDK's own storage.
 */
public class SdkException extends RuntimeException {
    public SdkException(String message) {
        super(message);
    }
}
