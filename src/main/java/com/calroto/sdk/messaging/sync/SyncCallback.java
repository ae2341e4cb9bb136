package com.calroto.sdk.messaging.sync;

/**
 * Told when a record's sync finishes.
 */
public interface SyncCallback {
}
