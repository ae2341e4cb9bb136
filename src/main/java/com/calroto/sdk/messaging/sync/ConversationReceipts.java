/*
 * Answers the delivery-status queries for a record that tracks one recipient, reading the
 * inherited lock, recipient and recipientEntries state; it reports no conversation.
 */
package com.calroto.sdk.messaging.sync;

import android.net.Uri;

import com.calroto.sdk.model.Announcement;
import com.calroto.sdk.model.Conversation;
import com.calroto.sdk.model.Message;

import java.util.HashMap;
import java.util.Map;

public class ConversationReceipts extends ContentRecord implements Announcement {

    public ConversationReceipts(final Uri uri, final Long queueId) {
        super(uri, queueId);
    }

    @Override
    public Conversation getConversation() {
        // Always null, so callers must handle a missing conversation.
        return null;
    }

    @Override
    public Message.RecipientStatus getRecipientStatus(final String userId) {
        synchronized (lock) {
            // Only the single recipient is tracked; no entry yet means the item was sent.
            if (!recipient.getUserId().equals(userId)) {
                return null;
            }
            return recipientEntries.containsKey(userId) ? recipientEntries.get(userId).getStatus() : Message.RecipientStatus.SENT;
        }
    }

    @Override
    public Map<String, Message.RecipientStatus> getRecipientStatuses() {
        HashMap<String, Message.RecipientStatus> recipients = new HashMap<>();
        String userId = recipient.getUserId();
        // The id here always matches the tracked recipient, so the map holds exactly one entry and
        // the mismatch branch returning null is never taken.
        recipients.put(userId, getRecipientStatus(userId));

        return recipients;
    }
}
