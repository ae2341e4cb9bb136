/*
 * Holds one recorded table change as a mutable record of change id, row id, table and operation,
 * set and read through accessors. The nested Table enum maps constants to and from their
 * table-name strings. The nested Operation enum maps constants to and from integer codes. Together
 * they let a caller rebuild a change from a table name and an integer code.
 */
package com.calroto.sdk.db.changes;

import java.util.HashMap;
import java.util.Map;

public class SyncableChange {
    Long changeId;
    Table table;
    Long rowId;
    Operation operation;

    public final Long getChangeId() {
        return changeId;
    }

    public final void setOperation(final Operation operation) {
        this.operation = operation;
    }

    public final void setTable(final Table table) {
        this.table = table;
    }

    public final void setChangeId(final Long changeId) {
        this.changeId = changeId;
    }

    public final Table getTable() {
        return table;
    }

    public final void setRowId(final Long rowId) {
        this.rowId = rowId;
    }

    public final Long getRowId() {
        return rowId;
    }

    public final Operation getOperation() {
        return operation;
    }

    @Override
    public String toString() {
        // Reads table.tableName directly, so table must be set before printing; unset id, row or
        // operation fields print as null.
        return "SyncableChange: (" + changeId + "): " + operation + " " + table.tableName + "." + rowId;
    }

    public enum Table {
        CONVERSATIONS("conversations"),
        CONVERSATION_PARTICIPANTS("conversation_participants"),
        LOCAL_KEYED_VALUES("local_keyed_values"),
        MESSAGES("messages"),
        MESSAGE_RECIPIENT_STATUS("message_recipient_status");

        final String tableName;

        Table(String tableName) {
            this.tableName = tableName;
        }

        /**
         * Starts empty and is filled on the first fromTableName call, keyed by each constant's
         * tableName.
         */
        static final Map<String, Table> BY_NAME = new HashMap<String, Table>();

        public static Table fromTableName(final String tableName) {
            // Fills the map only while it is empty; for example fromTableName("messages") returns
            // MESSAGES, and a name with no matching constant gets null from the map lookup.
            if (BY_NAME.isEmpty()) {
                for (Table nextValue : copyValues()) {
                    BY_NAME.put(nextValue.tableName, nextValue);
                }
            }
            return BY_NAME.get(tableName);
        }

        public static Table[] copyValues() {
            return Table.values().clone();
        }
    }

    public enum Operation {
        INSERT(0),
        UPDATE(1),
        DELETE(2);

        private final int code;

        Operation(final int code) {
            this.code = code;
        }

        /**
         * Scans the constants in order: fromCode(1) returns UPDATE, and any code outside 0 to 2
         * returns null.
         */
        public static Operation fromCode(final int code) {
            for (Operation value : Operation.copyValues()) {
                if (value.code == code) return value;
            }
            return null;
        }

        public static Operation[] copyValues() {
            return Operation.values().clone();
        }

        public final int getCode() {
            return code;
        }
    }
}
