/*
 * Stores FriendMessageCommentBean objects in the FRIEND_MESSAGE_COMMENT_BEAN table and reads them
 * back, keyed by the text column MOMENT_ID rather than by COMMENT_ID. One column order, from
 * MOMENT_ID to HAS_COMMENT_MEDIA, is shared by the Property ordinals, the CREATE TABLE statement,
 * the 1-based bind indexes and the cursor offsets. A change to one must therefore be made in all
 * four. Entities attached by the base class are given the DAO's session in attachEntity.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.FriendMessageCommentBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.internal.DaoConfig;

public class FriendMessageCommentBeanDao extends AbstractDao<FriendMessageCommentBean, String> {
    public static final String TABLENAME = "FRIEND_MESSAGE_COMMENT_BEAN";
    /**
     * Kept from the constructor for attachEntity, which passes it to each entity the base class
     * attaches.
     */
    private DaoSession daoSession;

    /**
     * Ordinals 0 to 7 follow the column order of createTable. Only MOMENT_ID has the primary-key
     * flag, so COMMENT_ID is an ordinary NOT NULL column despite its name.
     */
    public static class Properties {
        public static final Property MOMENT_ID;
        public static final Property COMMENT_ID;
        public static final Property PARENT_COMMENT_ID;
        public static final Property FEED_ID;
        public static final Property TEXT;
        public static final Property URL;
        public static final Property UID;
        public static final Property HAS_COMMENT_MEDIA;

        static {
            Class longType = Long.TYPE;
            MOMENT_ID = new Property(0, String.class, "momentId", true, "MOMENT_ID");
            COMMENT_ID = new Property(1, longType, "commentId", false, "COMMENT_ID");
            PARENT_COMMENT_ID = new Property(2, longType, "parentCommentId", false, "PARENT_COMMENT_ID");
            FEED_ID = new Property(3, longType, "feedId", false, "FEED_ID");
            TEXT = new Property(4, String.class, "text", false, "TEXT");
            URL = new Property(5, String.class, "url", false, "URL");
            UID = new Property(6, longType, "uid", false, "UID");
            HAS_COMMENT_MEDIA = new Property(7, Integer.TYPE, "hasCommentMedia", false, "HAS_COMMENT_MEDIA");
        }
    }

    public FriendMessageCommentBeanDao(DaoConfig daoConfig, DaoSession daoSession) {
        super(daoConfig, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so it does nothing
     * when the table already exists.
     */
    public static void createTable(Database database, boolean ifNotExists) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ");
        sql.append(ifNotExists ? "IF NOT EXISTS " : "");
        // TEXT and URL are the only columns without NOT NULL. Every long and int field maps to a
        // NOT NULL INTEGER column, so the binders and readers check for null only on MOMENT_ID,
        // TEXT and URL.
        sql.append("\"FRIEND_MESSAGE_COMMENT_BEAN\" (\"MOMENT_ID\" TEXT PRIMARY KEY NOT NULL ,\"COMMENT_ID\" INTEGER NOT NULL ,\"PARENT_COMMENT_ID\" INTEGER NOT NULL ,\"FEED_ID\" INTEGER NOT NULL ,\"TEXT\" TEXT,\"URL\" TEXT,\"UID\" INTEGER NOT NULL ,\"HAS_COMMENT_MEDIA\" INTEGER NOT NULL );");
        database.execSQL(sql.toString());
    }

    /**
     * With ifExists true the statement adds IF EXISTS, so dropping a table that is not there
     * raises no error.
     */
    public static void dropTable(Database database, boolean ifExists) {
        StringBuilder sql = new StringBuilder("DROP TABLE ");
        sql.append(ifExists ? "IF EXISTS " : "");
        sql.append("\"FRIEND_MESSAGE_COMMENT_BEAN\"");
        database.execSQL(sql.toString());
    }

    /**
     * Runs the base attach first, then hands the entity this DAO's session through
     * __setDaoSession.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    protected final void attachEntity(FriendMessageCommentBean friendMessageCommentBean) {
        super.attachEntity(friendMessageCommentBean);
        friendMessageCommentBean.__setDaoSession(this.daoSession);
    }

    @Override // org.greenrobot.greendao.AbstractDao
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Each bind index is the ordinal plus one: momentId at 1, text at 5, url at 6 and
     * hasCommentMedia at 8. Clearing first makes a skipped null string bind as NULL. Without it, a
     * statement used before would keep the previous entity's value at that index.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    protected final void bindValues(SQLiteStatement statement, FriendMessageCommentBean friendMessageCommentBean) {
        statement.clearBindings();
        String momentId = friendMessageCommentBean.getMomentId();
        if (momentId != null) {
            statement.bindString(1, momentId);
        }
        statement.bindLong(2, friendMessageCommentBean.getCommentId());
        statement.bindLong(3, friendMessageCommentBean.getParentCommentId());
        statement.bindLong(4, friendMessageCommentBean.getFeedId());
        String text = friendMessageCommentBean.getText();
        if (text != null) {
            statement.bindString(5, text);
        }
        String url = friendMessageCommentBean.getUrl();
        if (url != null) {
            statement.bindString(6, url);
        }
        statement.bindLong(7, friendMessageCommentBean.getUid());
        statement.bindLong(8, friendMessageCommentBean.getHasCommentMedia());
    }

    /**
     * Binds the same values at the same indexes as the SQLiteStatement version, but through
     * greenDAO's DatabaseStatement. Both binders must change together.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    protected final void bindValues(DatabaseStatement databaseStatement, FriendMessageCommentBean friendMessageCommentBean) {
        databaseStatement.clearBindings();
        String momentId = friendMessageCommentBean.getMomentId();
        if (momentId != null) {
            databaseStatement.bindString(1, momentId);
        }
        databaseStatement.bindLong(2, friendMessageCommentBean.getCommentId());
        databaseStatement.bindLong(3, friendMessageCommentBean.getParentCommentId());
        databaseStatement.bindLong(4, friendMessageCommentBean.getFeedId());
        String text = friendMessageCommentBean.getText();
        if (text != null) {
            databaseStatement.bindString(5, text);
        }
        String url = friendMessageCommentBean.getUrl();
        if (url != null) {
            databaseStatement.bindString(6, url);
        }
        databaseStatement.bindLong(7, friendMessageCommentBean.getUid());
        databaseStatement.bindLong(8, friendMessageCommentBean.getHasCommentMedia());
    }

    /**
     * A null entity gives a null key, which hasKey treats as having no key.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    public String getKey(FriendMessageCommentBean friendMessageCommentBean) {
        if (friendMessageCommentBean != null) {
            return friendMessageCommentBean.getMomentId();
        }
        return null;
    }

    /**
     * A NULL key column yields null instead of a string.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column, at offset itself.
        int momentIdIndex = offset + 0;
        if (cursor.isNull(momentIdIndex)) {
            return null;
        }
        return cursor.getString(momentIdIndex);
    }

    @Override // org.greenrobot.greendao.AbstractDao
    public FriendMessageCommentBean readEntity(Cursor cursor, int offset) {
        int momentIdIndex = offset + 0;
        // Constructor arguments follow column order 0 to 7, read from offset to offset + 7. The
        // three text columns fall back to null when NULL, and the long and int columns are read
        // directly.
        return new FriendMessageCommentBean(cursor.isNull(momentIdIndex) ? null : cursor.getString(momentIdIndex), cursor.getLong(offset + 1), cursor.getLong(offset + 2), cursor.getLong(offset + 3), cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), cursor.getLong(offset + 6), cursor.getInt(offset + 7));
    }

    /**
     * Fills an existing instance from the same offsets as the constructing readEntity, overwriting
     * every field. A NULL text, url or momentId column sets its field to null.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    public void readEntity(Cursor cursor, FriendMessageCommentBean friendMessageCommentBean, int offset) {
        int momentIdIndex = offset + 0;
        friendMessageCommentBean.setMomentId(cursor.isNull(momentIdIndex) ? null : cursor.getString(momentIdIndex));
        friendMessageCommentBean.setCommentId(cursor.getLong(offset + 1));
        friendMessageCommentBean.setParentCommentId(cursor.getLong(offset + 2));
        friendMessageCommentBean.setFeedId(cursor.getLong(offset + 3));
        friendMessageCommentBean.setText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        friendMessageCommentBean.setUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        friendMessageCommentBean.setUid(cursor.getLong(offset + 6));
        friendMessageCommentBean.setHasCommentMedia(cursor.getInt(offset + 7));
    }

    /**
     * MOMENT_ID is a TEXT key, not SQLite's rowid, so rowId is ignored and the entity's existing
     * key is returned unchanged.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    protected final String updateKeyAfterInsert(FriendMessageCommentBean friendMessageCommentBean, long rowId) {
        return friendMessageCommentBean.getMomentId();
    }

    /**
     * Delegates to getKey, so both a null entity and a null momentId count as having no key.
     */
    @Override
    protected final boolean hasKey(FriendMessageCommentBean entity) {
        return getKey(entity) != null;
    }

}
