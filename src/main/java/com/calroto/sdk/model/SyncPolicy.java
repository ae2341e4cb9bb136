package com.calroto.sdk.model;

/**
 * Both flags start enabled. They are package-private, so only code in this package can change
 * them.
 */
public class SyncPolicy {
    boolean autoDownload = true;
    boolean autoUpload = true;

    /**
     * Get the current Auto-Download state.
     *
     * @return Whether or not Auto-Download is currently enabled.
     */
    public boolean getAutoDownload() {
        return autoDownload;
    }

    /**
     * Get the current Auto-Upload state.
     *
     * @return Whether or not Auto-Upload is currently enabled.
     */
    public boolean getAutoUpload() {
        return autoUpload;
    }
}
