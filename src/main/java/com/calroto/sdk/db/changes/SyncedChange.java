/*
 * Holds one recorded table change as a mutable record of change id, row id, table and operation,
 * set and read through accessors. Its Table enum covers four table names, none shared with
 * SyncableChange.Table. Its Operation enum uses the same 0, 1 and 2 codes for insert, update and
 * delete as SyncableChange.Operation, but has no getter for the code.
 */
package com.calroto.sdk.db.changes;

import java.util.HashMap;
import java.util.Map;

public class SyncedChange {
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
        // Reads table.tableName directly, so table must be set before printing; the other fields
        // print as null when unset.
        return "SyncedChange: (" + changeId + "): " + operation + " " + table.tableName + "." + rowId;
    }

    public enum Table {
        EVENTS("events"),
        REMOTE_KEYED_VALUES("remote_keyed_values"),
        STREAMS("streams"),
        STREAM_MEMBERS("stream_members");

        final String tableName;

        Table(String tableName) {
            this.tableName = tableName;
        }

        /**
         * Empty until the first fromTableName call, which fills it from every constant's
         * tableName.
         */
        static final Map<String, Table> BY_NAME = new HashMap<String, Table>();

        public static Table fromTableName(final String tableName) {
            // For example fromTableName("stream_members") fills the map on first use and returns
            // STREAM_MEMBERS; unknown names return null.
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

        public static Operation fromCode(final int code) {
            // fromCode(2) returns DELETE; any code other than 0, 1 or 2 falls through the loop and
            // returns null.
            for (Operation value : Operation.copyValues()) {
                if (value.code == code) return value;
            }
            return null;
        }

        public static Operation[] copyValues() {
            return Operation.values().clone();
        }
    }
}
