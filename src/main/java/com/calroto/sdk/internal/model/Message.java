/*
 * Wraps the SQLiteDatabase given at construction and returns it unchanged; the reference cannot be
 * reassigned afterwards.
 */
package com.calroto.sdk.internal.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * A message as stored: the database its rows live in.
 */
public class Message {
    private final SQLiteDatabase database;

    public Message(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }
}
