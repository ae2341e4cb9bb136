// Stand-in for Google Play services' Status (com.google.android.gms.common.api): whether a call to
// a service succeeded, and why not.
package com.google.android.gms.common.api;

public final class Status {

    public static final int SUCCESS = 0;

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        // Only code 0 succeeds here, while Play services also treats negative codes as success.
        return statusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
