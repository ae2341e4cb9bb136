/*
 * Pairs the two conversation kinds with the integer codes 1 and 2, converting either way.
 */
package com.calroto.conversation;

public enum ConversationType {
    CONVERSATION(1),
    ANNOUNCEMENT(2);

    private final int value;

    ConversationType(int value) {
        this.value = value;
    }

    /**
     * Any code other than 1 or 2, such as 0 or 3, yields null, so callers must check the result.
     */
    public static ConversationType fromValue(int value) {
        ConversationType type = null;
        switch (value) {
            case 1:
                type = CONVERSATION;
                break;
            case 2:
                type = ANNOUNCEMENT;
                break;
            default:
                break;
        }
        return type;
    }

    public final int getValue() {
        return value;
    }
}
