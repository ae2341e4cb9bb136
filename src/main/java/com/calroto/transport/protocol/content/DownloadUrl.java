/*
 * Holds a signed content URL with its expiry time in seconds since the epoch.
 */
package com.calroto.transport.protocol.content;

/**
 * A signed content URL and its expiry in seconds since the epoch.
 */
public class DownloadUrl {
    public String url;
    public long expiration;
}
