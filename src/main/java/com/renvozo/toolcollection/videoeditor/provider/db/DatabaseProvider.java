/*
 * Exposes a SQLite database opened through MaterialDatabaseHelper as a content provider whose URIs
 * name the target table in their last path segment. Each data method first gets the shared
 * connection from getDatabase, which opens it lazily and reopens it if its file has vanished from
 * disk. When no connection is available, methods return null, 0 or a "-1" Uri instead of failing.
 * The public methods are synchronized on the provider, and applyBatch wraps the inherited
 * per-operation dispatch in one transaction.
 */
package com.renvozo.toolcollection.videoeditor.provider.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.pug.core.PugLog;

import database.MaterialDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import logging.Logger2;

public class DatabaseProvider extends ContentProvider {
    /**
     * Match code for URIs of the form name/<table>; the last segment is used as the table name.
     */
    private static final int MATCH_URI = 1;
    private static final int MATCH_EXEC_SQL = 2;

    private static HashMap<String, String> projectionMap = new HashMap<>();

    private static UriMatcher uriMatcher;

    /**
     * Shared connection; read and replaced only inside the synchronized getDatabase, so callers go
     * through that method.
     */
    SQLiteDatabase database;
    /**
     * Used only as the tag when update failures are recorded, whatever table the update targeted.
     */
    private String tableName = "material";

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.renvozo.toolcollection.videoeditor.provider.database", "name/*", MATCH_URI);
        uriMatcher.addURI("com.renvozo.toolcollection.videoeditor.provider.database", "sql", MATCH_EXEC_SQL);
        projectionMap.put("_id", "_id");
    }

    private synchronized SQLiteDatabase getDatabase() {
        // Reopen when there is no connection yet or when the file behind the current one no longer
        // exists; a connection whose getPath is null is kept.
        if (database == null || (database.getPath() != null && !new File(database.getPath()).exists())) {
            try {
                // 先關閉原本的資料庫
                if (database != null && database.isOpen()) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        Logger2.warn(e);
                    }
                }
                // Cleared first so that a failed open below returns null rather than the closed
                // connection.
                database = null;
                database = new MaterialDatabaseHelper(getContext()).getWritableDatabase();
            } catch (Exception e) {
                Logger2.error(e);
            }
        }
        return database;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        // The inherited applyBatch calls this provider's insert, update and delete per operation;
        // Java monitors are reentrant, so those synchronized calls run on this thread inside this
        // transaction.
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            db.beginTransaction();
            ContentProviderResult[] results = null;
            try {
                results = super.applyBatch(operations);
                db.setTransactionSuccessful();
            } catch (Throwable e) {
                Logger2.warn(e);
                // setTransactionSuccessful was skipped, so endTransaction rolls back the whole
                // batch and the caller gets null instead of results.
                return null;
            } finally {
                db.endTransaction();
            }
            return results;
        } else {
            return null;
        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            // The connection is checked before the URI, so with no database an unknown URI returns
            // 0 instead of throwing.
            int matchCode = uriMatcher.match(uri);
            switch (matchCode) {
                case MATCH_URI:
                    String dataTableName1 = uri.getLastPathSegment();
                    return db.delete(dataTableName1, selection, selectionArgs);
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } else {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Here the URI is validated before the connection is fetched, so an unknown URI always
        // throws.
        int matchCode = uriMatcher.match(uri);
        switch (matchCode) {
            case MATCH_URI:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            // insert returns the new row id or -1 on error, so row id 42 becomes the Uri "42",
            // while an error or a missing connection gives "-1".
            long id = db.insert(uri.getLastPathSegment(), null, values);
            return Uri.parse("" + id);
        } else {
            return Uri.parse("-1");
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            return null;
        }
        int match = uriMatcher.match(uri);
        switch (match) {
            case MATCH_EXEC_SQL:
                SQLiteDatabase db = getDatabase();
                return db == null ? null : db.rawQuery(selection, null);
            case MATCH_URI:
                db = getDatabase();
                return db == null ? null :
                        db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            int matchCode = uriMatcher.match(uri);
            switch (matchCode) {
                case MATCH_URI: {
                    String dataTableName = uri.getLastPathSegment();
                    int count = 0;
                    try {
                        // A failing update is recorded under the tag "material" and reported as 0
                        // changed rows.
                        count = db.update(dataTableName, values, selection, selectionArgs);
                    } catch (Throwable t) {
                        PugLog.recordThrowable(tableName, t);
                    }
                    return count;
                }
                case MATCH_EXEC_SQL:
                    db.execSQL(selection);
                    return 0;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } else {
            return 0;
        }
    }
}
