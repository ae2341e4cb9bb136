/*
 * Holds one public, mutable static setting for conversation sync; the private constructor blocks
 * instances.
 */
package com.calroto.sdk.internal.sync.conversation;

/**
 * Settings of conversation sync.
 */
public final class ConversationSync {
    /**
     * How many positions back from a conversation's position a metadata push reaches.
     */
    public static Integer syncWindow = 100;

    private ConversationSync() {
    }
}
