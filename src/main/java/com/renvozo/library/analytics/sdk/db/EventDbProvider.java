/*
 * Answers content requests by taking the table from the uri's first path segment and running the
 * matching SQLite call on the provider's database. Row tables get plain query, insert, update and
 * delete. Key/value tables instead get an upsert per value on update and a delete per key on
 * delete.
 */
package com.renvozo.library.analytics.sdk.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.Map;

/**
 * The analytics store, shared by the app's processes at content://PACKAGE.analytics.EventDbProvider.
 * Paths: events and sessions are row tables (insert answers .../TABLE/ID); eventsparams,
 * appglobalparams and geolocationinfo are key/value tables, where update writes each key of the
 * values and delete removes the keys given as selection arguments.
 */
public class EventDbProvider extends ContentProvider {

    /**
     * Made in onCreate, so every request method depends on onCreate having run first.
     */
    private EventDatabaseHelper helper;

    /**
     * The helper opens or creates the database on the first call and reuses it after that.
     */
    private synchronized SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    private static String table(Uri uri) {
        // A uri with no path gives "", which matches no table and so ends in the exception below.
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if ("events".equals(table) || "sessions".equals(table) || isKeyValue(table)) {
            return table;
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    private static boolean isKeyValue(String table) {
        return Arrays.asList(EventDatabaseHelper.KEY_VALUE_TABLES).contains(table);
    }

    @Override
    public boolean onCreate() {
        helper = new EventDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = db().insert(table, null, values);
        // SQLite reports a failed insert as -1, which is answered with null. Row 5 inserted
        // through .../events is answered as .../events/5.
        return id < 0 ? null : uri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (isKeyValue(table)) {
            // The selection is ignored here. Each argument is taken as one key, and keys that are
            // not found add 0 to the count.
            if (selectionArgs == null) {
                return 0;
            }
            int count = 0;
            for (String key : selectionArgs) {
                count += db().delete(table, "key=?", new String[]{key});
            }
            return count;
        }
        return db().delete(table, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (!isKeyValue(table)) {
            return db().update(table, values, selection, selectionArgs);
        }
        int count = 0;
        // Each value is upserted as its own row. CONFLICT_REPLACE overwrites a row that has the
        // same key. A null is stored as "", and other values as String.valueOf gives them, so 3 is
        // stored as "3". The count only includes rows that were written.
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            ContentValues row = new ContentValues(2);
            row.put("key", entry.getKey());
            row.put("value", entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            if (db().insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
                count++;
            }
        }
        return count;
    }
}
