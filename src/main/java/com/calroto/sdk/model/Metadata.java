package com.calroto.sdk.model;

import com.calroto.sdk.json.Json.ChangeEntry;
import com.calroto.sdk.json.Json.JsonNode;
import com.calroto.sdk.json.Json.JsonString;

/**
 * View of the provided Conversation's metadata.
 *
 * @see Conversation#getMetadata()
 */
public abstract class Metadata {
    protected Metadata() {}

    protected abstract JsonNode lookupNode(JsonString key);

    /**
     * Get a metadata field from the Metadata object.  Returns NULL if field does not exist.
     *
     * @param key Key to use to identify information in the local metadata store
     * @return the stored node, its string form, or null
     */
    public Object getValue(String key) {
        // A null key returns null without any lookup.
        if (key == null) return null;
        JsonNode node = lookupNode(new JsonString(key));
        // ChangeEntry nodes are returned in string form. Other nodes come back as-is, so the
        // caller may get a String, a JsonNode or null.
        if (node instanceof ChangeEntry) return node.toString();
        return node;
    }
}
