/*
 * Holds one mutable sync record: a string key, the conversation id it belongs to, a
 * stream-or-event type, a string payload, a sequence number, created and deleted dates, a database
 * row id and a sync policy. Several accessor names differ from the fields they touch: setKey
 * writes identifier, setObjectId writes conversationId, setTimestamp writes sequence, getValue and
 * setValue use payload, and getId reads rowId. toChangeSet turns a collection of items into a
 * Json.ChangeSet. The two nested enums map their constants to and from stored labels and integers.
 */
package com.calroto.sdk.messaging.sync;

import com.calroto.sdk.json.Json;

import java.util.Date;

/**
 * Equality and hashing use only identifier, conversationId and itemType; rowId, payload, sequence,
 * createdAt, deletedAt and syncPolicy are ignored, so items that differ only in those compare equal.
 */
public class SyncItem
{

    public final Date getCreatedAt()
    {
        return this.createdAt;
    }

    public final Long getSequence()
    {
        return this.sequence;
    }

    public final void setKey(String identifier)
    {
        this.identifier = identifier;
    }

    public final void setSyncPolicy(SyncItem.SyncPolicy syncPolicy)
    {
        this.syncPolicy = syncPolicy;
    }

    public final SyncItem.SyncPolicy getSyncPolicy()
    {
        return this.syncPolicy;
    }

    public final Long getConversationId()
    {
        return this.conversationId;
    }

    public final void setObjectId(Long conversationId)
    {
        this.conversationId = conversationId;
    }

    public final String getValue()
    {
        return this.payload;
    }

    /**
     * Needs a non-null identifier on this object, since it calls identifier.equals directly.
     * conversationId is compared null-safely, so two null ids match. itemType is compared by
     * reference, which is enough for enum constants. The getClass test means a subclass instance
     * never equals a plain SyncItem.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean result = true;
        if(this != o)
        {
            if(o != null && getClass() == o.getClass())
            {
                SyncItem other = (SyncItem)o;
                if(!this.identifier.equals(other.identifier))
                {
                    result = false;
                }
                else if(this.conversationId != null ? this.conversationId.equals(other.conversationId) : other.conversationId == null)
                {
                    if(this.itemType != other.itemType)
                    {
                        result = false;
                    }
                }
                else
                {
                    result = false;
                }
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    public final String getKey()
    {
        return this.identifier;
    }

    public final SyncItem.ItemType getItemType()
    {
        return this.itemType;
    }

    public final void setItemType(SyncItem.ItemType itemType)
    {
        this.itemType = itemType;
    }

    public final void setValue(String payload)
    {
        this.payload = payload;
    }

    public final void setRowId(Long rowId)
    {
        this.rowId = rowId;
    }

    /**
     * Computes 31*(31*itemType.hashCode() + conversationIdHash) + identifier.hashCode(), using 0
     * for a null conversationId. itemType and identifier must be non-null or this throws. Enum
     * hash codes are identity-based, so the value is not stable across processes.
     */
    @Override
    public int hashCode()
    {
        int result = this.itemType.hashCode() * 31;
        return ((this.conversationId != null ? this.conversationId.hashCode() : 0) + result) * 31 + this.identifier.hashCode();
    }

    public final void setTimestamp(Long sequence)
    {
        this.sequence = sequence;
    }

    public final Long getId()
    {
        return this.rowId;
    }

    // Maps each item's identifier to its payload and sequence.
    public static Json.ChangeSet toChangeSet(Iterable<SyncItem> items)
    {
        Json.ChangeSet changes = new Json.ChangeSet();
        // A null iterable yields an empty ChangeSet rather than null.
        if(items != null)
        {
            for(SyncItem item : items)
            {
                changes.put(item.identifier, new Json.ChangeEntry(item.payload, item.sequence));
            }
        }

        return changes;
    }

    public final void setCreatedAt(Date createdAt)
    {
        this.createdAt = createdAt;
    }

    public final Date getDeletedAt()
    {
        return this.deletedAt;
    }

    public final void setDeletedAt(Date deletedAt)
    {
        this.deletedAt = deletedAt;
    }

    private SyncItem.SyncPolicy syncPolicy;
    private Long rowId;
    /**
     * Set via setKey and read via getKey; equals and hashCode dereference it, so it must be set
     * before an item goes into a hash-based collection.
     */
    private String identifier;
    private Date createdAt;
    private Date deletedAt;
    private Long conversationId;
    private String payload;
    private Long sequence;
    private SyncItem.ItemType itemType;

    public enum ItemType
    {
        STREAM("stream"),
        EVENT("event");

        private final String label;

        /**
         * Linear, case-sensitive scan: "event" returns EVENT, while "Event", an unknown label or
         * null returns null, so callers must handle null.
         */
        public static SyncItem.ItemType fromLabel(String label)
        {
            for(SyncItem.ItemType type : SyncItem.ItemType.values())
            {
                if(type.label.equals(label))
                {
                    return type;
                }
            }

            return null;
        }

        public final String getLabel()
        {
            return this.label;
        }

        ItemType(String label)
        {
            this.label = label;
        }
    }

    public enum SyncPolicy
    {
        TRANSIENT(0),
        SYNCABLE_METADATA(1),
        SYNCABLE_CONFIGURATION(2);

        private final int value;

        /**
         * Returns the constant whose value matches, so 2 gives SYNCABLE_CONFIGURATION; any number
         * outside 0 to 2 gives null.
         */
        public static SyncItem.SyncPolicy fromValue(int value)
        {
            for(SyncItem.SyncPolicy policy : SyncItem.SyncPolicy.values())
            {
                if(policy.value == value)
                {
                    return policy;
                }
            }

            return null;
        }

        public final int getValue()
        {
            return this.value;
        }

        SyncPolicy(int value)
        {
            this.value = value;
        }
    }
}
