package com.calroto.sdk.internal;

import java.io.IOException;

/**
 * The SDK's link to its service for device registration.
 */
public interface SdkClient {
    /**
     * Tells the service the device's push token, so messages can be pushed to it; null clears it.
     */
    void setPushToken(String token) throws IOException;
}
