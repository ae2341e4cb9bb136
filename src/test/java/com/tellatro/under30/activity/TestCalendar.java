/*
 * Holds a calendar content provider in memory. Each insert stores the event's title under a new id
 * and returns the given URI with that id appended. A query returns every stored id and title
 * whatever its arguments. A delete removes the id parsed from the URI. Updates change nothing, and
 * no MIME type is reported.
 */
package com.tellatro.under30.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's calendar in these tests: keeps the title of each event inserted, finds and deletes
 * them by id.
 */
public class TestCalendar extends ContentProvider {
    /**
     * Public so tests can read the stored titles directly. Insertion order is kept, so query rows
     * come out in the order events were added.
     */
    public final Map<Long, String> titles = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ids follow the map's size, so the first event gets 1 and the second gets 2.
        long id = titles.size() + 1;
        titles.put(id, values.getAsString("title"));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "title"});
        for (Map.Entry<Long, String> row : titles.entrySet()) {
            rows.addRow(new Object[]{row.getKey(), row.getValue()});
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Reports the number of rows removed: 1 when the parsed id was stored, 0 when it was not.
        return titles.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
