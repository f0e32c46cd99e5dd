/*
 * Checks the app's content providers through the application's ContentResolver under Robolectric,
 * the way another process reaches them. The path provider answers one-row cursors. The material
 * database provider takes inserts on a table path and raw SQL on its sql path, and leaves a newer
 * on-disk schema version as it is. Two file providers hand out read descriptors for files in the
 * cache. The resolver field serves every test and the single helper reads one-row answers; the
 * database tests set external storage to mounted before their first call that reaches that
 * provider.
 */
package com.renvozo.toolcollection.videoeditor.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.core.content.FileProvider;

import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.global.config.AppPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;


/** The manifest's providers answer other processes through the content resolver. */
@RunWith(RobolectricTestRunner.class)
public class AppProvidersTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Reads the named column of the first row that a query on uri returns. The assertion fails the
     * test on an empty cursor, and getColumnIndexOrThrow throws if the provider names the column
     * differently.
     */
    private String single(Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    @Test
    public void appPathsAreTheSaveAndTemplateDirectories() {
        // The save path must equal the configured save directory exactly as it is, while the
        // template path is expected with a trailing separator added.
        assertEquals(AppConfig.getInstance().getSaveDirectory(RuntimeEnvironment.getApplication()),
                single(Uri.parse("content://com.renvozo.toolcollection.videoeditor.AppPath/SavePath"), "SavePath"));
        assertEquals(AppPaths.getTemplateDirectory() + File.separator,
                single(Uri.parse("content://com.renvozo.toolcollection.videoeditor.AppPath/TempDirectory"), "TempDirectory"));
    }

    @Test
    public void materialDatabaseTakesRowsAndAnswersSql() {
        // The material database lives on the external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Table requests go under name/<table> and raw SQL goes under sql, both below this
        // authority with its trailing slash.
        String authority = "content://com.renvozo.toolcollection.videoeditor.provider.database/";
        ContentValues row = new ContentValues();
        row.put("material_id", 4242);
        row.put("catagory_id", "1001");
        row.put("downloaded_time", "0");
        row.put("title", "Pink frame");
        // material_id is given as a number and the other columns as strings; the query below reads
        // the title back from the same table path.
        resolver.insert(Uri.parse(authority + "name/material"), row);

        assertEquals("Pink frame", single(Uri.parse(authority + "name/material"), "title"));
        // On the sql path the selection argument is run as the whole statement; count(*) gives one
        // row whose column 0 must be 1 for the single row inserted above.
        try (Cursor cursor = resolver.query(Uri.parse(authority + "sql"), null,
                "select count(*) as n from material where material_id = 4242", null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
        }
    }

    @Test
    public void materialDatabaseOfANewerVersionKeepsItsVersion() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The material database is expected at database/material.db under the app's external files
        // directory, so the file written here is the one the provider opens.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "database/material.db");
        file.getParentFile().mkdirs();
        // left by a later version of the app, whose schema is newer than this one's
        try (SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            newer.execSQL("create table material (_id integer primary key, material_id integer, title text)");
            newer.setVersion(9);
        }

        // Only opening the database matters here. The test then expects the stored version to stay
        // 9 rather than be lowered to the provider's own version.
        resolver.query(Uri.parse("content://com.renvozo.toolcollection.videoeditor.provider.database/name/material"), null, null, null, null);

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(9, db.getVersion());
        }
    }

    @Test
    public void localFileIsOpenedReadOnlyByItsPath() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        // file.getPath() is absolute and starts with a slash, so the URI's path is the file's own
        // path, for example .../LocalFile/data/.../cache/shared.txt.
        ParcelFileDescriptor fd = resolver.openFileDescriptor(
                Uri.parse("content://com.renvozo.toolcollection.videoeditor.LocalFile" + file.getPath()), "r");
        assertEquals("hello", new String(new FileInputStream(fd.getFileDescriptor()).readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void adSdkFileIsSharedThroughItsFileProvider() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ad.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("apk".getBytes(StandardCharsets.UTF_8));
        }
        // FileProvider maps the file to a content URI under this authority and throws
        // IllegalArgumentException if the file lies outside the roots configured for that
        // authority.
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                "com.renvozo.toolcollection.videoeditor.gdt.fileprovider", file);
        assertEquals("content", uri.getScheme());
        // Not closed: closing a provider's descriptor needs java.io opened to Robolectric.
        InputStream in = resolver.openInputStream(uri);
        assertEquals("apk", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
}
