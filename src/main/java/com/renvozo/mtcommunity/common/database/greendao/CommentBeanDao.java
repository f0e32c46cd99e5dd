/*
 * Maps CommentBean objects to rows of the COMMENT_BEAN SQLite table for greenDAO, keyed by a
 * String comment id instead of a SQLite row id. Properties fixes each field's column index and
 * name. createTable and dropTable manage the schema. bindValues writes the six fields to
 * parameters 1 to 6, and readEntity and readKey read the same columns from offset+0 to offset+5.
 * Nullable object fields are bound only when non-null, and on reads they are checked with isNull.
 * attachEntity passes the shared DaoSession to each managed entity.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.CommentBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class CommentBeanDao extends AbstractDao<CommentBean, String> {

    public static final String TABLENAME = "COMMENT_BEAN";
    /**
     * Properties of entity CommentBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Comment_id is the primary key and keeps its own column name, unlike the "_id" alias used
         * by the long-keyed DAOs.
         */
        public final static Property Comment_id = new Property(0, String.class, "comment_id", true, "COMMENT_ID");
        public final static Property Feed_id = new Property(1, String.class, "feed_id", false, "FEED_ID");
        public final static Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public final static Property Text = new Property(3, String.class, "text", false, "TEXT");
        public final static Property Reply_count = new Property(4, int.class, "reply_count", false, "REPLY_COUNT");
        /**
         * Create_time is a boxed Long, so a missing time is stored as NULL rather than 0.
         */
        public final static Property Create_time = new Property(5, Long.class, "create_time", false, "CREATE_TIME");
    }

    /**
     * Handed to every entity in attachEntity.
     */
    private DaoSession daoSession;


    public CommentBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // COMMENT_ID is a TEXT primary key, so it is not the SQLite rowid; FEED_ID, TEXT and
        // CREATE_TIME are the nullable columns.
        db.execSQL("CREATE TABLE " + constraint + "\"COMMENT_BEAN\" (" +
                "\"COMMENT_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: comment_id
                "\"FEED_ID\" TEXT," + // 1: feed_id
                "\"USER_ID\" INTEGER NOT NULL ," + // 2: userId
                "\"TEXT\" TEXT," + // 3: text
                "\"REPLY_COUNT\" INTEGER NOT NULL ," + // 4: reply_count
                "\"CREATE_TIME\" INTEGER);"); // 5: create_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COMMENT_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CommentBean entity) {
        // Clearing keeps values from a previously bound entity out of parameters this entity
        // leaves null; a null comment_id thus becomes NULL, which the NOT NULL key rejects on
        // insert.
        stmt.clearBindings();
 
        String comment_id = entity.getComment_id();
        if (comment_id != null) {
            stmt.bindString(1, comment_id);
        }
 
        String feed_id = entity.getFeed_id();
        if (feed_id != null) {
            stmt.bindString(2, feed_id);
        }
        // userId and reply_count are primitives and are always bound, matching their NOT NULL
        // columns.
        stmt.bindLong(3, entity.getUserId());
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }
        stmt.bindLong(5, entity.getReply_count());
 
        // A null time leaves parameter 6 as NULL, and readEntity maps that back to null.
        Long create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(6, create_time);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CommentBean entity) {
        // Same binding as the SQLiteStatement overload through greenDAO's DatabaseStatement
        // wrapper; the two must stay identical.
        stmt.clearBindings();
 
        String comment_id = entity.getComment_id();
        if (comment_id != null) {
            stmt.bindString(1, comment_id);
        }
 
        String feed_id = entity.getFeed_id();
        if (feed_id != null) {
            stmt.bindString(2, feed_id);
        }
        stmt.bindLong(3, entity.getUserId());
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }
        stmt.bindLong(5, entity.getReply_count());
 
        Long create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(6, create_time);
        }
    }

    @Override
    public String getKey(CommentBean entity) {
        if(entity != null) {
            // Returns the stored id, which may be null when the entity has not been given one.
            return entity.getComment_id();
        } else {
            return null;
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column, so it is read at offset+0; a NULL there yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }
    

    @Override
    public CommentBean readEntity(Cursor cursor, int offset) {
        // Arguments follow column order; String and Long columns are null-checked, while the int
        // and long columns are read directly.
        CommentBean entity = new CommentBean( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // comment_id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // feed_id
            cursor.getLong(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // text
            cursor.getInt(offset + 4), // reply_count
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // create_time
        );
       return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CommentBean entity, int offset) {
        // Refreshes an existing instance in place, using the same offsets as the constructing
        // overload.
        entity.setComment_id(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setFeed_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.getLong(offset + 2));
        entity.setText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setReply_count(cursor.getInt(offset + 4));
        entity.setCreate_time(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }

    @Override
    protected final String updateKeyAfterInsert(CommentBean entity, long rowId) {
        // The rowId from the insert is ignored because the String key is set before inserting and
        // is not derived from the rowid.
        return entity.getComment_id();
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Tells greenDAO it may write to the entity after construction.
        return true;
    }

    @Override
    protected final void attachEntity(CommentBean entity) {
        super.attachEntity(entity);
        // The superclass attach runs first, then the entity receives the shared session.
        entity.__setDaoSession(daoSession);
    }
    

    @Override
    protected final boolean hasKey(CommentBean entity) {
        // False when comment_id is null, so such an entity counts as having no key.
        return getKey(entity) != null;
    }

}
