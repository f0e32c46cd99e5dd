/*
 * Answers cross-process queries for two app directories under one authority: a query on the
 * SavePath or TempDirectory path returns a cursor with one column, named after that path segment,
 * and one row holding the directory path. Every other provider operation throws
 * UnsupportedOperationException. The URI matcher and the public content URI are static and are
 * built the first time onCreate runs.
 */
package com.renvozo.toolcollection.videoeditor.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.global.config.AppPaths;

import java.io.File;
import java.util.List;

/**
 * 跨进程获取各个App路径的Provider
 */
public class AppPathProvider extends ContentProvider {

    private static final String PROVIDER_AUTHORITY = "com.renvozo.toolcollection.videoeditor.AppPath";
    /**
     * Stays null until this provider's onCreate has run in the current process.
     */
    public static Uri contentUri;

    private final static String URI_ITEM_SAVE_PATH = "SavePath";
    private final static int CODE_SAVE_PATH = 1;

    private final static String URI_ITEM_TEMP_DIRECTORY = "TempDirectory";
    private final static int CODE_TEMP_DIRECTORY = 2;

    /**
     * Static and created once; query depends on onCreate having built it first.
     */
    private static UriMatcher uriMatcher;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public boolean onCreate() {
        if (uriMatcher == null) {
            initUriMatcher(getContext());
        }

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor matrixCursor;

        switch (uriMatcher.match(uri)) {
            case CODE_SAVE_PATH:
                matrixCursor = buildSavePathCursor(uri);
                break;
            case CODE_TEMP_DIRECTORY:
                matrixCursor = buildTempDirectoryCursor(uri);
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    private MatrixCursor buildSavePathCursor(Uri uri) {
        final List<String> pathSegments = uri.getPathSegments();
        // The first path segment, for example "SavePath", becomes the cursor's only column name.
        String item = pathSegments.get(0);

        String path = AppConfig.getInstance().getSaveDirectory(BaseApplication.getApplication());
        MatrixCursor cursor = new MatrixCursor(new String[]{item});
        cursor.newRow().add(path);
        return cursor;
    }

    private MatrixCursor buildTempDirectoryCursor(Uri uri) {
        String item = uri.getPathSegments().get(0);

        // A trailing separator is appended here, so callers get the temporary directory path
        // ending in a separator.
        String path = AppPaths.getTemplateDirectory() + File.separator;
        MatrixCursor cursor = new MatrixCursor(new String[]{item});
        cursor.newRow().add(path);
        return cursor;
    }


    private static void initUriMatcher(Context context) {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_AUTHORITY, URI_ITEM_SAVE_PATH, CODE_SAVE_PATH);
        uriMatcher.addURI(PROVIDER_AUTHORITY, URI_ITEM_TEMP_DIRECTORY, CODE_TEMP_DIRECTORY);

        // Authority only, with no path; callers add "SavePath" or "TempDirectory" to build a query
        // URI.
        contentUri = Uri.parse("content://" + PROVIDER_AUTHORITY);
    }
}
