/*
 * Pairs each event kind with a fixed int value, and getValue and fromValue convert in opposite
 * directions. The enum does not implement TEnum.
 */
package com.calroto.conversation;

public enum EventType {

    APPLICATION(1),

    /**
     * This constant is declared second but valued 9, so its ordinal is 1. STREAM_DELETED and
     * TOMBSTONE are likewise declared out of value order, so use getValue rather than ordinal().
     */
    EVENT_DELETED(9),

    MEMBER_ADDED(2),

    MEMBER_REMOVED(3),

    MESSAGE(4),

    MESSAGE_DELIVERED(5),

    MESSAGE_READ(6),

    STREAM_DELETED(11),

    TOMBSTONE(10),

    /**
     * Values 7 and 8 remain assigned, and fromValue still resolves them.
     */
    UNUSED__METADATA_ADDED(7),

    UNUSED__METADATA_REMOVED(8);

    private final int value;

    EventType(int value) {
        this.value = value;
    }

    // Returns null for an unknown value.
    public static EventType fromValue(int value) {
        switch (value) {
            case 1:
                return APPLICATION;
            case 2:
                return MEMBER_ADDED;
            case 3:
                return MEMBER_REMOVED;
            case 4:
                return MESSAGE;
            case 5:
                return MESSAGE_DELIVERED;
            case 6:
                return MESSAGE_READ;
            case 7:
                return UNUSED__METADATA_ADDED;
            case 8:
                return UNUSED__METADATA_REMOVED;
            case 9:
                return EVENT_DELETED;
            case 10:
                return TOMBSTONE;
            case 11:
                return STREAM_DELETED;
        }
        // This line is reached for 0, negatives and anything above 11.
        return null;
    }

    public final int getValue() {
        return value;
    }
}
