/*
 * Declares what a message exposes to callers and queries: its Uri and conversation, read and sent
 * state, parts, position, notification, sender and per-recipient delivery status. MessageField
 * lists the properties a message query can name. Each constant pairs a persisted flag with a bit
 * mask, and each of the three capability methods tests one bit of that mask. RecipientStatus gives
 * the delivery states in a fixed order.
 */
package com.calroto.sdk.model;

import android.net.Uri;

import com.calroto.sdk.query.Queryable;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A message inside a Conversation. Announcements share this interface, so code that accepts a
 * Message also receives announcements.
 */
public interface Message extends Model, Queryable {
    /**
     * Return the Uri identifying this message.
     *
     * @return Uri of the message.
     */
    Uri getUri();

    /**
     * Return the parent conversation.
     *
     * @return The parent conversation object.
     */
    Conversation getConversation();

    /**
     * Return whether this message has been flagged as read yet.
     *
     * @return Whether this message has been flagged as read yet.
     */
    boolean isUnread();

    /**
     * Marks this message as read.
     */
    void markAsRead();

    /**
     * Return true if this model has successfully been sent to the server.
     *
     * @return True is this model has been sent.
     */
    boolean isSent();

    /**
     * Return the date/time this message was sent.
     *
     * @return Date that this message was sent.
     */
    Date getSentAt();

    /**
     * Return all of the parts attached to this message.
     *
     * @return All MessagePart's attached to this message.
     */
    List<MessagePart> getParts();

    /**
     * Return the position in the conversation's history of this message.
     *
     * @return Position in the Conversation of this message.
     */
    long getPosition();

    /**
     * Return the notification that will be sent when this message is sent.
     *
     * @return The notification that will be sent when this message is sent.
     */
    Notification getNotification();

    /**
     * Get the participant who created this message.
     * @return Actor who created this message
     */
    Actor getSender();

    /**
     * Get the status for one of the Recipients of this message.
     *
     * @param recipientId ID of the recipient whose status you wish to check
     * @return Current status of Message previously sent to recipient.
     */
    RecipientStatus getRecipientStatus(String recipientId);

    /**
     * Get a map of all Recipients and their respective RecipientStatus's for this Message.
     * @return Map of ID and RecipientStatus for all recipients of this Message.
     */
    Map<String, RecipientStatus> getRecipientStatuses();


    //==============================================================================================
    // Inner classes
    //==============================================================================================

    /**
     * Fields that can be used for querying, filtering, and sorting {@link Message}s.
     * Flags: 1 = filterable, 2 = indexed, 4 = sortable.
     */
    enum MessageField implements Property {
        /**
         * Flags use the same masks as ConversationField: 1 means filterable, 2 means indexed, 4
         * means sortable. Only POSITION, SENT_AT, RECEIVED_AT and PART_SIZE have 7 and can be used
         * for sorting.
         */
        ID                          (false, 3),
        /**
         * Mask 7 sets all three bits, so 7 & 1, 7 & 2 and 7 & 4 are all non-zero, making POSITION
         * filterable, indexed and sortable.
         */
        POSITION                    (true,  7),
        /**
         * Mask 3 is filterable and indexed but not sortable, since 3 & 4 is 0.
         */
        CONVERSATION                (false, 3),
        /**
         * Mask 1 means filter only: 1 & 2 and 1 & 4 are both 0, so IS_SENT is neither indexed nor
         * sortable.
         */
        IS_SENT                     (true,  1),
        SENT_AT                     (true,  7),
        RECEIVED_AT                 (true,  7),
        /**
         * Sender and PART_* fields are not persisted on the message itself. The PART_* fields
         * describe its parts.
         */
        SENDER_USER_ID              (false, 3),
        SENDER_NAME                 (false, 3),
        /**
         * IS_UNREAD is persisted yet only filterable.
         */
        IS_UNREAD                   (true,  1),
        PART_MIME_TYPE              (false, 3),
        /**
         * Persistence and the mask are independent: PART_SIZE is not persisted yet is indexed and
         * sortable.
         */
        PART_SIZE                   (false, 7),
        /**
         * The part-transfer fields carry mask 1, so they can only be used to filter.
         */
        PART_IS_TRANSFER_PENDING    (false, 1),
        PART_IS_TRANSFERRING        (false, 1),
        PART_ANY_TRANSFERS_COMPLETE (false, 1),
        PART_ALL_TRANSFERS_COMPLETE (false, 1),

        /**
         * This lone semicolon ends the constants. The trailing comma above lets new fields be
         * appended without editing the previous line.
         */
        ;

        /**
         * Only isPersisted reads this; the capability methods use flags.
         */
        private final boolean persisted;
        private final int flags;

        /**
         * Enum constructors are implicitly private, so the constants above are the only instances.
         */
        MessageField(boolean persisted, int flags) {
            this.persisted = persisted;
            this.flags = flags;
        }

        public final boolean isPersisted() {
            return persisted;
        }

        @Override
        public final boolean isFilterable() {
            // Bit 1 is tested; every MessageField has it set.
            return (flags & 1) != 0;
        }

        @Override
        public final boolean isSortable() {
            // Bit 4 is tested; only mask 7 qualifies here.
            return (flags & 4) != 0;
        }

        @Override
        public final boolean isIndexed() {
            // Bit 2 is tested; masks 3 and 7 qualify.
            return (flags & 2) != 0;
        }
    }

    /**
     * Delivery status of a message for a recipient.
     */
    enum RecipientStatus {
        /**
         * Reordering these constants changes their ordinals for any code that stores or compares
         * them.
         */
        PENDING,
        /**
         * Ordinals run PENDING 0, SENT 1, DELIVERED 2, READ 3, so compareTo and ordinal rank READ
         * highest.
         */
        SENT,
        DELIVERED,
        READ
    }
}
