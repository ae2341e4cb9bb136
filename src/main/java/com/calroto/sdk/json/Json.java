/*
 * Models metadata as a HashMap from JsonString keys to ChangeEntry values, and compares two such
 * maps by key. JsonString supplies value-based equals and hashCode so that equal key strings land
 * on the same map entry.
 */
package com.calroto.sdk.json;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The small JSON tree used to compare metadata: string keys and values stamped with a time.
 */
public final class Json {
    private Json() {
    }

    public interface JsonNode {
    }

    public static final class JsonString implements JsonNode {
        private final String value;

        public JsonString(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            // value must be non-null, because both equals and hashCode dereference it.
            return o instanceof JsonString && ((JsonString) o).value.equals(value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * A value and the time in milliseconds it was set.
     */
    public static final class ChangeEntry implements JsonNode {
        private final String value;
        private final Long timestamp;

        public ChangeEntry(String value, Long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Metadata values by key.
     */
    public static final class ChangeSet extends HashMap<JsonString, ChangeEntry> {
        /**
         * The inner call passes a JsonString, so it resolves to the inherited HashMap.put rather
         * than recursing into this overload; a key already present is replaced.
         */
        public void put(String key, ChangeEntry entry) {
            put(new JsonString(key), entry);
        }

        public void putEntry(String key, ChangeEntry entry) {
            put(new JsonString(key), entry);
        }
    }

    /**
     * The keys of before that after no longer has.
     */
    public static Iterable<JsonString> removedKeys(ChangeSet before, ChangeSet after) {
        // Copies before's key set into a LinkedHashSet, so before is left unchanged and the result
        // keeps before's iteration order; for before {a, b, c} and after {b, d}, the result is {a,
        // c}.
        Set<JsonString> removed = new LinkedHashSet<>(before.keySet());
        removed.removeAll(after.keySet());
        return removed;
    }
}
