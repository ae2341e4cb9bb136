/*
 * Holds static constants only; the private constructor keeps the class from being instantiated.
 */
package com.calroto.sdk.internal;

/**
 * Defaults of content transfers.
 */
public final class TransferConstants {
    /**
     * MIME types of message parts sent as transferable content.
     */
    public static final String[] DEFAULT_SUPPORTED_TYPES = {
            "text/plain", "image/jpeg", "image/png", "image/gif", "video/mp4", "audio/mp4"};

    private TransferConstants() {
    }
}
