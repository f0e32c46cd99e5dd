/*
 * Stores per-block upload progress in a SQLite table named Block, keyed by a record key plus a
 * block index. insertBlock adds rows, updateContexts stores a block's context string, and
 * updateBlock or updateUploadState change its state. The query and count methods read the rows
 * back, and both queryContexts and countUploaded treat uploadState 1 as uploaded. Every method
 * except createTableSql is static synchronized on the class, so calls run one at a time. Most of
 * them close the database in finally.
 */
package app.upload.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.UploadDbHelper;
import app.download3.BlockInfo;

import java.util.ArrayList;
import java.util.List;

public class BlockDao {

    /**
     * Removes every row for the record key; unlike the other data methods it leaves the database
     * open.
     */
    public synchronized static void deleteBlocks(Context context, String recordKey) {
        UploadDbHelper instance = UploadDbHelper.getInstance(context, null);
        SQLiteDatabase db = instance.getWritableDatabase();
        db.execSQL("delete from Block where recordKey = ? ", new String[]{recordKey});
    }

    public synchronized static void deleteBlocksSafely(Context context, String recordKey) {
        UploadDbHelper instance = UploadDbHelper.getInstance(context, null);
        SQLiteDatabase db = instance.getWritableDatabase();
        try {
            db.delete("Block", "recordKey = ?", new String[]{recordKey});
        } finally {
            db.close();
        }
    }

    /**
     * Returns the contexts of one block of the record, or "" when no row matches; a matching row
     * whose contexts was never set yields null.
     */
    public synchronized static String queryContext(Context context, int blockIndex, String recordKey) {
        Cursor c = null;
        UploadDbHelper instance = UploadDbHelper.getInstance(context, null);
        SQLiteDatabase db = instance.getReadableDatabase();
        try {
            // limit 0,1 keeps only the first match, because nothing in the table stops two rows
            // sharing recordKey and blockIndex.
            String sql = "select contexts from Block where "
                    + "recordKey = ? and  blockIndex = ? "
                    + "limit 0,1 ";

            c = db.rawQuery(sql, new String[]{recordKey, String.valueOf(blockIndex)});
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }

        return "";
    }

    /**
     * Collects contexts of uploaded blocks only, by ascending index: with blocks 0 and 2 at state
     * 1 and block 1 pending, the list holds block 0's string, then block 2's.
     */
    public synchronized static List<String> queryContexts(Context context, String recordKey) {
        List<String> list = new ArrayList<>();
        Cursor c = null;
        UploadDbHelper instance = UploadDbHelper.getInstance(context, null);
        SQLiteDatabase db = instance.getReadableDatabase();
        try {
            c = db.rawQuery("select contexts"
                    + " from Block where "
                    + "recordKey = ? and "
                    + "uploadState = 1 order by "
                    + "blockIndex asc", new String[]{recordKey});
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return list;
    }

    /**
     * Maps every block of the record to a BlockInfo in index order, reusing fields: uploadState
     * goes to retryCount, recordKey to url and contexts to md5; filePath is not read.
     */
    public synchronized static List<BlockInfo> queryBlocks(Context context, String recordKey) {
        List<BlockInfo> list = new ArrayList<>();
        Cursor c = null;
        UploadDbHelper instance = UploadDbHelper.getInstance(context, null);
        SQLiteDatabase db = instance.getReadableDatabase();
        try {
            c = db.rawQuery("select * from Block where "
                    + "recordKey = ? order by "
                    + "blockIndex asc ", new String[]{recordKey});

            while (c.moveToNext()) {
                BlockInfo block = new BlockInfo();
                int blockIndex = c.getInt(c.getColumnIndex("blockIndex"));
                long offset = c.getLong(c.getColumnIndex("offset"));
                long blockSize = c.getLong(c.getColumnIndex("blockSize"));
                int uplaodState = c.getInt(c.getColumnIndex("uploadState"));
                String contexts = c.getString(c.getColumnIndex("contexts"));

                block.blockIndex = blockIndex;
                block.offset = offset;
                block.blockSize = blockSize;
                block.retryCount = uplaodState;
                block.url = recordKey;
                block.md5 = contexts;
                list.add(block);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return list;
    }

    /**
     * The table has no primary key or unique constraint, so each insert adds a separate row;
     * omitted values default to offset 0, blockIndex -1, blockSize 0 and uploadState 0.
     */
    public static String createTableSql() {
        StringBuilder createSql = new StringBuilder();
        createSql.append("CREATE TABLE ").append("Block").append("(")
                .append("recordKey").append(" ").append("TEXT").append(" NOT NULL").append(",")
                .append("offset").append(" ").append("INTEGER").append(" NOT NULL DEFAULT 0 ").append(",")
                .append("blockIndex").append(" ").append("INTEGER").append(" NOT NULL DEFAULT -1 ").append(",")
                .append("blockSize").append(" ").append("INTEGER").append(" NOT NULL DEFAULT 0 ").append(",")
                .append("filePath").append(" ").append("TEXT").append(",")
                .append("contexts").append(" ").append("TEXT").append(",")
                .append("uploadState").append(" ").append("INTEGER").append(" NOT NULL DEFAULT 0 ")
                .append(")");
        return createSql.toString();
    }

    /**
     * Counts the record's blocks at uploadState 1, staying 0 if the cursor has no row.
     */
    public synchronized static int countUploaded(Context context, String recordKey) {
        Cursor cursor = null;
        int count = 0;
        UploadDbHelper instance = UploadDbHelper.getInstance(context, null);
        SQLiteDatabase db = instance.getReadableDatabase();
        try {
            cursor = db.rawQuery("select count(*) as c from Block where "
                    + "recordKey = ? and "
                    + "uploadState = 1 ", new String[]{recordKey});
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return count;
    }

    /**
     * Adds a new row with tag as filePath, retryCount as uploadState and url as recordKey;
     * contexts stays NULL until updateContexts sets it.
     */
    public synchronized static void insertBlock(Context context, BlockInfo block) {
        UploadDbHelper instance = UploadDbHelper.getInstance(context, null);
        SQLiteDatabase db = instance.getWritableDatabase();
        try {
            ContentValues value = new ContentValues();
            value.put("blockIndex", block.blockIndex);
            value.put("blockSize", block.blockSize);
            value.put("filePath", block.tag);
            value.put("uploadState", block.retryCount);
            value.put("offset", block.offset);
            value.put("recordKey", block.url);

            db.insert("Block", null, value);
        } finally {
            db.close();
        }
    }

    /**
     * Writes retryCount into uploadState for the row matching the block's url and index;
     * blockIndex is rewritten with the same value it is matched on.
     */
    public synchronized static void updateBlock(Context context, BlockInfo block) {
        UploadDbHelper instance = UploadDbHelper.getInstance(context, null);
        SQLiteDatabase db = instance.getWritableDatabase();
        try {
            ContentValues value = new ContentValues();
            value.put("uploadState", block.retryCount);
            value.put("blockIndex", block.blockIndex);
            db.update("Block", value, "recordKey = ? and blockIndex = ?", new String[]{block.url, String.valueOf(block.blockIndex)});
        } finally {
            db.close();
        }
    }

    /**
     * Sets one state on every block of the record in a single update.
     */
    public synchronized static void updateUploadState(Context context, String recordKey, int uploadState) {
        UploadDbHelper instance = UploadDbHelper.getInstance(context, null);
        SQLiteDatabase db = instance.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("uploadState", uploadState);
            db.update("Block", cv, "recordKey = ? ", new String[]{recordKey});
        } finally {
            db.close();
        }
    }

    /**
     * Stores the context string for one block; if that row was never inserted, nothing changes.
     */
    public synchronized static void updateContexts(Context context, int blockIndex, String recordKey, String contexts) {
        UploadDbHelper instance = UploadDbHelper.getInstance(context, null);
        SQLiteDatabase db = instance.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("contexts", contexts);
            db.update("Block", cv, "blockIndex = ? and recordKey = ? ", new String[]{String.valueOf(blockIndex), recordKey});
        } finally {
            db.close();
        }
    }


}
