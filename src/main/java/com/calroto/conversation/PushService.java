/*
 * Maps push services to int values 0 to 2 in both directions. Unlike the other enums here, 0 is a
 * real value and belongs to APNS.
 */
package com.calroto.conversation;

public enum PushService {
    APNS(0),
    GCM(1),
    FAKE(2);

    private final int value;

    PushService(int value) {
        this.value = value;
    }

    // Returns null for an unknown value.
    public static PushService fromValue(int value) {
        switch (value) {
            case 0:
                return APNS;
            case 1:
                return GCM;
            case 2:
                return FAKE;
        }
        // Any value other than 0, 1 or 2 yields null.
        return null;
    }

    public final int getValue() {
        return value;
    }
}
