package com.calroto.sdk.model;

import android.net.Uri;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.listeners.SyncStateListener;
import com.calroto.sdk.query.Queryable;

import java.util.Arrays;
import java.util.List;

/**
 * Conversation object represents the communication context between one or
 * more participants.
 * <p/>
 * Conversations contain a collection of {@link Message}s.
 */
public abstract class Conversation implements Model, Queryable {
    // Flags: 1 = filterable, 2 = indexed, 4 = sortable
    public enum ConversationField implements Property {
        /**
         * The second argument is a bit mask. 3 means filterable and indexed, 7 adds sortable, and
         * 1 is filterable only. Only CREATED_AT and the two LAST_MESSAGE timestamps can be sorted
         * on.
         */
        ID                       (true, 3),
        PARTICIPANTS                 (true, 3),
        CREATED_AT                   (true, 7),
        LAST_MESSAGE                (false, 3),
        HAS_UNREAD_MESSAGES         (true, 1),
        LAST_MESSAGE_RECEIVED_AT    (true, 7),
        LAST_MESSAGE_SENT_AT        (true, 7),

        /**
         * The semicolon ends the constants. Any new field needs both the persisted flag and a flag
         * mask.
         */
        IS_DISTINCT                 (false, 1 );

        /**
         * This is kept separately from the flags. LAST_MESSAGE and IS_DISTINCT are queryable but
         * not persisted.
         */
        private final boolean persisted;
        private final int flags;

        ConversationField(boolean persisted, int flags) {
            this.persisted = persisted;
            this.flags = flags;
        }

        public final boolean isPersisted() {
            return persisted;
        }

        @Override
        public final boolean isFilterable() {
            // Bit 1 is tested, so a mask of 1, 3 or 7 is filterable.
            return (flags & 1) != 0;
        }

        @Override
        public final boolean isSortable() {
            // Bit 4 is tested, so only a mask of 7 (or another with 4 set) is sortable.
            return (flags & 4) != 0;
        }

        @Override
        public final boolean isIndexed() {
            // Bit 2 is tested, so masks 3 and 7 are indexed and 1 is not.
            return (flags & 2) != 0;
        }
    }

    /**
     * Returns the Uri identifying this Conversation.
     *
     * @return The Uri identifying this Conversation.
     */
    public abstract Uri getUri();

    /**
     * Return the last message sent to this conversation.
     *
     * @return The last message sent to this conversation.
     */
    public abstract Message getLastMessage();

    /**
     * Set the last message sent to this conversation.
     *
     * @param lastMessage Updated last message
     */
    public abstract void setLastMessage(Message lastMessage);

    /**
     * Retrieve all metadata for this conversation.
     *
     * @return Metadata based on this conversation
     */
    public abstract Metadata getMetadata();

    /**
     * Set an option.
     *
     * @param option The option to set.
     */
    public abstract void setOption(LayerClient.ClientOption option);

    /**
     * Set a metadata value on the conversation.
     *
     * @param key The the name of the metadata value to set.
     * @param value The value to set.
     */
    public abstract void putMetadata(String key, String value);

    /**
     * Return the list of participants in this conversation.
     *
     * @return Set of conversation participants.
     */
    public abstract List<String> getParticipantIds();

    /**
     * Replace the current set of participants with the provided <b>participants</b>.
     *
     * @param participants New set of conversation participants.
     */
    public abstract void setParticipantIds(List<String> participants);

    /**
     * Replace the current set of participants with the provided <b>participants</b>.
     *
     * @param participants New set of conversation participants.
     */
    public void setParticipants(String... participants) {
        // Arrays.asList wraps the varargs array as a fixed-size list. Calling with no arguments
        // passes an empty list, and passing a null array throws NullPointerException.
        setParticipantIds(Arrays.asList(participants));
    }

    /**
     * Add the provided <b>participants</b> to the current conversation.
     *
     * @param participants Additional conversation participants to add to this conversation
     */
    public abstract void addParticipantIds(List<String> participants);

    /**
     * Add the provided <b>participants</b> to the current conversation.
     *
     * @param participants Additional conversation participants to add to this conversation
     */
    public void addParticipants(String... participants) {
        // This has the same wrapping as setParticipants. The result can't grow, so implementations
        // must not add to the list they receive.
        addParticipantIds(Arrays.asList(participants));
    }

    /**
     * Set the current synchronization state for this conversation.
     *
     * @param state The current sync state for this conversation
     */
    public abstract void setSyncState(SyncStateListener.SyncState state);
}
