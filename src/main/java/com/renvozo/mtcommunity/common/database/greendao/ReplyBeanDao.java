/*
 * Maps ReplyBean objects to the REPLY_BEAN table for greenDAO's AbstractDao, keyed by the text
 * COMMENT_ID instead of a numeric row id. Properties, createTable, both bindValues methods and
 * both readEntity methods share one seven-column order, and bind positions sit one above the
 * ordinals. Entities attached through this DAO receive the DaoSession it was constructed with.
 * queryByParentCommentId reuses one query, built on first use and copied per thread, to list the
 * replies stored under a parent comment id.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.ReplyBean;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;

import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "REPLY_BEAN".
 */
public class ReplyBeanDao extends AbstractDao<ReplyBean, String> {

    public static final String TABLENAME = "REPLY_BEAN";

    /**
     * Properties of entity ReplyBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary key is a String column. The property names "comment_id", "feed_id" and
         * "create_time" keep underscores that the constant names drop.
         */
        public final static org.greenrobot.greendao.Property commentId = new org.greenrobot.greendao.Property(0, String.class, "comment_id", true, "COMMENT_ID");
        public final static org.greenrobot.greendao.Property parentCommentId = new org.greenrobot.greendao.Property(1, String.class, "parentCommentId", false, "PARENT_COMMENT_ID");
        public final static org.greenrobot.greendao.Property feedId = new org.greenrobot.greendao.Property(2, String.class, "feed_id", false, "FEED_ID");
        public final static org.greenrobot.greendao.Property userId = new org.greenrobot.greendao.Property(3, long.class, "userId", false, "USER_ID");
        public final static org.greenrobot.greendao.Property text = new org.greenrobot.greendao.Property(4, String.class, "text", false, "TEXT");
        public final static org.greenrobot.greendao.Property createTime = new org.greenrobot.greendao.Property(5, long.class, "create_time", false, "CREATE_TIME");
        public final static org.greenrobot.greendao.Property replyUserId = new org.greenrobot.greendao.Property(6, long.class, "replyUserId", false, "REPLY_USER_ID");
    }

    /**
     * Built on the first call to queryByParentCommentId and reused afterward.
     */
    private Query<ReplyBean> parentCommentIdQuery;
    /**
     * Kept so that attachEntity can hand this session to each attached entity.
     */
    private DaoSession daoSession;

    public ReplyBeanDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // COMMENT_ID is a TEXT primary key, so unlike an INTEGER primary key it is not the rowid.
        // The other NOT NULL columns are exactly those that hold primitive longs.
        db.execSQL("CREATE TABLE " + constraint + "\"REPLY_BEAN\" (" +
                "\"COMMENT_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: comment_id
                "\"PARENT_COMMENT_ID\" TEXT," + // 1: parentCommentId
                "\"FEED_ID\" TEXT," + // 2: feed_id
                "\"USER_ID\" INTEGER NOT NULL ," + // 3: userId
                "\"TEXT\" TEXT," + // 4: text
                "\"CREATE_TIME\" INTEGER NOT NULL ," + // 5: create_time
                "\"REPLY_USER_ID\" INTEGER NOT NULL );"); // 6: replyUserId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REPLY_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void attachEntity(ReplyBean entity) {
        // Runs the base attach first, then stores this DAO's session on the entity through
        // __setDaoSession.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ReplyBean entity) {
        // Clearing means a null string field ends up NULL rather than keeping the previous
        // entity's value. A null comment id therefore binds NULL, and the NOT NULL primary key
        // rejects the insert.
        stmt.clearBindings();

        String comment_id = entity.getComment_id();
        if (comment_id != null) {
            stmt.bindString(1, comment_id);
        }

        String parentCommentId = entity.getParentCommentId();
        if (parentCommentId != null) {
            stmt.bindString(2, parentCommentId);
        }

        String feed_id = entity.getFeed_id();
        if (feed_id != null) {
            stmt.bindString(3, feed_id);
        }
        stmt.bindLong(4, entity.getUserId());

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(5, text);
        }
        // create_time is property ordinal 5, so it binds at position 6. replyUserId follows at 7.
        stmt.bindLong(6, entity.getCreate_time());
        stmt.bindLong(7, entity.getReplyUserId());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ReplyBean entity) {
        // Mirrors the SQLiteStatement overload through DatabaseStatement, and the two must stay in
        // step.
        stmt.clearBindings();

        String comment_id = entity.getComment_id();
        if (comment_id != null) {
            stmt.bindString(1, comment_id);
        }

        String parentCommentId = entity.getParentCommentId();
        if (parentCommentId != null) {
            stmt.bindString(2, parentCommentId);
        }

        String feed_id = entity.getFeed_id();
        if (feed_id != null) {
            stmt.bindString(3, feed_id);
        }
        stmt.bindLong(4, entity.getUserId());

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(5, text);
        }
        stmt.bindLong(6, entity.getCreate_time());
        stmt.bindLong(7, entity.getReplyUserId());
    }

    @Override
    public String getKey(ReplyBean entity) {
        if (entity != null) {
            return entity.getComment_id();
        } else {
            return null;
        }
    }

    @Override
    public ReplyBean readEntity(Cursor cursor, int offset) {
        // Text columns are checked with isNull so a NULL becomes null. The long columns are NOT
        // NULL and are read directly.
        ReplyBean entity = new ReplyBean(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // comment_id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // parentCommentId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // feed_id
                cursor.getLong(offset + 3), // userId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // text
                cursor.getLong(offset + 5), // create_time
                cursor.getLong(offset + 6) // replyUserId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ReplyBean entity, int offset) {
        // Refreshes an existing entity in place, reading the same column order as the
        // constructor-based readEntity.
        entity.setComment_id(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setParentCommentId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFeed_id(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserId(cursor.getLong(offset + 3));
        entity.setText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCreate_time(cursor.getLong(offset + 5));
        entity.setReplyUserId(cursor.getLong(offset + 6));
    }

    @Override
    protected final String updateKeyAfterInsert(ReplyBean entity, long rowId) {
        // The key is the comment id the entity already carries, so the SQLite rowId is ignored.
        // Example: inserting a reply whose comment id is "c1" returns "c1", whatever rowid SQLite
        // assigned.
        return entity.getComment_id();
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Returns null when the key column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Returns the replies to the given parent comment.
     */
    public List<ReplyBean> queryByParentCommentId(String parentCommentId) {
        // The lock guards only the one-time construction of the shared query.
        synchronized (this) {
            if (parentCommentIdQuery == null) {
                QueryBuilder<ReplyBean> queryBuilder = queryBuilder();
                // eq(null) is a placeholder that setParameter(0, …) replaces on each call.
                queryBuilder.where(Properties.parentCommentId.eq(null));
                parentCommentIdQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own copy, so concurrent callers can bind different ids. Passing
        // null yields "= NULL" in SQL, which matches no rows.
        Query<ReplyBean> query = parentCommentIdQuery.forCurrentThread();
        query.setParameter(0, parentCommentId);
        return query.list();
    }

    @Override
    protected final boolean hasKey(ReplyBean entity) {
        // True only when the entity is non-null and its comment id is set.
        return getKey(entity) != null;
    }

}
