/*
 * Keeps weakly held model objects by id. run looks an object up, opens a transaction and applies
 * the callback, then commits only if the callback returns true, so an object must be registered
 * before run can find it.
 */
package com.calroto.sdk.internal.model;

import android.database.sqlite.SQLiteDatabase;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Applies a change to a live model object inside one database transaction. Model objects register
 * themselves by id when they are made.
 */
public final class Transactions {
    /**
     * An object that has been garbage collected makes run return false; the concurrent map lets
     * register and run be called from different threads.
     */
    private static final Map<Object, WeakReference<Object>> LIVE = new ConcurrentHashMap<>();

    private Transactions() {
    }

    public interface Fn {
        boolean apply(Object model);
    }

    public static void register(Object id, Object model) {
        LIVE.put(id, new WeakReference<>(model));
    }

    /**
     * Returns false when there is no database or no live object with this id, or when fn fails;
     * nothing is committed then.
     */
    public static boolean run(SQLiteDatabase database, Object id, ModelEvent.Attribute attribute, Fn fn) {
        WeakReference<Object> ref = LIVE.get(id);
        Object model = ref == null ? null : ref.get();
        if (database == null || model == null) return false;
        database.beginTransaction();
        try {
            // Returning here skips setTransactionSuccessful, so endTransaction rolls back; an
            // exception thrown by fn does the same.
            if (!fn.apply(model)) return false;
            database.setTransactionSuccessful();
            return true;
        } finally {
            database.endTransaction();
        }
    }
}
