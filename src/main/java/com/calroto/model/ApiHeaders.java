/*
 * Holds identity values fixed at construction and writes two of them, the app id and the user
 * agent, onto an OkHttp request builder as the LAYER-APP-ID and User-Agent headers.
 */
package com.calroto.model;

import com.squareup.okhttp.Request;

import java.util.UUID;

public class ApiHeaders {
    private final Integer version = 7;
    private final UUID appId;
    private final String sessionToken;
    private final String deviceModel;
    private final String userAgent;

    public ApiHeaders(UUID appId, String sessionToken, String deviceModel, String userAgent) {
        this.appId = appId;
        this.sessionToken = sessionToken;
        this.deviceModel = deviceModel;
        this.userAgent = userAgent;
    }

    /**
     * Turns null into an empty string so the header is still added; a UUID becomes its standard
     * hyphenated text form.
     */
    private static String stringOrEmpty(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * Returns the builder it was given, so the call can sit inside a builder chain; OkHttp's
     * addHeader appends, so applying twice adds each header twice.
     */
    public final Request.Builder applyHeaders(Request.Builder builder) {
        return builder.addHeader("LAYER-APP-ID", stringOrEmpty(this.appId))
                .addHeader("User-Agent", stringOrEmpty(this.userAgent));
    }

    public final UUID getAppId() {
        return this.appId;
    }

    public final String getSessionToken() {
        return this.sessionToken;
    }

    public final String getUserAgent() {
        return this.userAgent;
    }
}
