package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.upload.db.BlockDao;

/**
 * The database of resumable uploads: one Block table (BlockDao) with a row per uploaded block.
 * One helper per process; the factory argument goes to the first one built.
 */
public class UploadDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "upload.db";
    private static final int DB_VERSION = 1;
    private static UploadDbHelper instance;

    private UploadDbHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DB_NAME, factory, DB_VERSION);
    }

    public static synchronized UploadDbHelper getInstance(Context context, SQLiteDatabase.CursorFactory factory) {
        if (instance == null) {
            instance = new UploadDbHelper(context.getApplicationContext(), factory);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BlockDao.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
