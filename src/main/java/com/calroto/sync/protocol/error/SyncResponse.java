/*
 * Carries either an error or a map of sync timestamps in milliseconds, keyed by name.
 */
package com.calroto.sync.protocol.error;

import com.calroto.error.Error;

import java.util.Map;

/**
 * The service's answer to a sync: an error, or sync timestamps in milliseconds by name.
 */
public class SyncResponse {
    public Error error;
    public Map<String, Long> timestamps;
}
