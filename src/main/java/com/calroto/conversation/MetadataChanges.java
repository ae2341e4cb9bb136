/*
 * Plain payload holder. The isSet methods report which fields a response carried, with null
 * meaning absent rather than empty.
 */
package com.calroto.conversation;

import java.util.Map;
import java.util.Set;

/**
 * Metadata of a conversation, whole or as changes: values by key, deleted keys, and the service's
 * timestamp in milliseconds.
 */
public class MetadataChanges {
    /**
     * An empty map still counts as set.
     */
    public Map<String, String> metadata;
    public Set<String> deletedKeys;
    public Long timestamp;

    public final boolean isSetMetadata() {
        return metadata != null;
    }

    public final boolean isSetDeletedKeys() {
        return deletedKeys != null;
    }

    public final boolean isSetTimestamp() {
        return timestamp != null;
    }
}
