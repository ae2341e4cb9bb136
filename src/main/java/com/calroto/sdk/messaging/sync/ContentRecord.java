/*
 * Keeps a sent item's state in mutable fields that subclasses and classes in this package reach
 * directly, and exposes read accessors over them. The Uri and queue id are fixed at construction;
 * the sender, notification, send time and position are left for later assignment. Read state moves
 * only one way: unread starts true and markAsRead clears it.
 */
package com.calroto.sdk.messaging.sync;

import android.net.Uri;

import com.calroto.sdk.model.Actor;
import com.calroto.sdk.model.Message;
import com.calroto.sdk.model.Notification;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A sent item's record: its content and each recipient's delivery status, guarded by lock.
 */
public class ContentRecord {
    protected final Object lock = new Object();
    protected final Uri uri;
    protected final Long queueId;
    /**
     * The model MessagePart is named in full because this package has its own MessagePart class,
     * which the simple name would resolve to.
     */
    protected final List<com.calroto.sdk.model.MessagePart> parts = new ArrayList<>();
    protected final Map<String, Entry> recipientEntries = new HashMap<>();
    protected Recipient recipient;
    protected Actor sender;
    protected Notification notification;
    protected Date sentAt;
    /**
     * position stays 0 until something assigns it.
     */
    protected long position;
    protected boolean unread = true;

    public ContentRecord(Uri uri, Long queueId) {
        this.uri = uri;
        this.queueId = queueId;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isUnread() {
        return unread;
    }

    public void markAsRead() {
        unread = false;
    }

    public boolean isSent() {
        // Sent status is derived from sentAt alone, so any non-null send time counts as sent.
        return sentAt != null;
    }

    public Date getSentAt() {
        return sentAt;
    }

    public List<com.calroto.sdk.model.MessagePart> getParts() {
        // Returns the live list, so changes made by the caller alter this record.
        return parts;
    }

    public long getPosition() {
        return position;
    }

    public Notification getNotification() {
        return notification;
    }

    public Actor getSender() {
        return sender;
    }

    public static class Recipient {
        private final String userId;

        public Recipient(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    public static class Entry {
        private final Message.RecipientStatus status;

        public Entry(Message.RecipientStatus status) {
            // status is final, so changing a recipient's status means putting a new Entry into
            // recipientEntries.
            this.status = status;
        }

        public Message.RecipientStatus getStatus() {
            return status;
        }
    }
}
