/*
 * Stores FriendMessageBean objects in the FRIEND_MESSAGE_BEAN table and reads them back, keyed by
 * the text column MOMENT_ID. One column order, from MOMENT_ID to LIKE_FEED_COUNT, is shared by the
 * Properties ordinals, the createTable column order, the 1-based bind indexes and the cursor
 * offsets, so all must change together. Each entity the base class attaches also receives this
 * DAO's session through attachEntity.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.FriendMessageBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.internal.DaoConfig;

public class FriendMessageBeanDao extends AbstractDao<FriendMessageBean, String> {
    public static final String TABLENAME = "FRIEND_MESSAGE_BEAN";
    /**
     * Keeps the session passed to the constructor so that attachEntity can hand it to each
     * attached entity.
     */
    private DaoSession daoSession;

    /**
     * Column metadata whose ordinals 0 to 6 match the column positions in createTable. The fourth
     * Property argument marks MOMENT_ID as the only primary key.
     */
    public static class Properties {
        public static final Property MOMENT_ID;
        public static final Property TYPE;
        public static final Property CREATE_TIME;
        public static final Property UID;
        public static final Property CURRENT_UID;
        public static final Property LIKE_FEED_IDS;
        public static final Property LIKE_FEED_COUNT;

        static {
            Class intType = Integer.TYPE;
            MOMENT_ID = new Property(0, String.class, "momentId", true, "MOMENT_ID");
            TYPE = new Property(1, intType, "type", false, "TYPE");
            Class longType = Long.TYPE;
            CREATE_TIME = new Property(2, longType, "createTime", false, "CREATE_TIME");
            UID = new Property(3, longType, "uid", false, "UID");
            CURRENT_UID = new Property(4, longType, "currentUid", false, "CURRENT_UID");
            LIKE_FEED_IDS = new Property(5, String.class, "likeFeedIds", false, "LIKE_FEED_IDS");
            LIKE_FEED_COUNT = new Property(6, intType, "likeFeedCount", false, "LIKE_FEED_COUNT");
        }
    }

    public FriendMessageBeanDao(DaoConfig daoConfig, DaoSession daoSession) {
        super(daoConfig, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(Database database, boolean ifNotExists) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ");
        sql.append(ifNotExists ? "IF NOT EXISTS " : "");
        // Only MOMENT_ID and LIKE_FEED_IDS are TEXT. The other five columns hold primitives and
        // are NOT NULL, which is why the binders and readers check for null only on the two text
        // columns. With ifNotExists true, running this on an existing table does nothing.
        sql.append("\"FRIEND_MESSAGE_BEAN\" (\"MOMENT_ID\" TEXT PRIMARY KEY NOT NULL ,\"TYPE\" INTEGER NOT NULL ,\"CREATE_TIME\" INTEGER NOT NULL ,\"UID\" INTEGER NOT NULL ,\"CURRENT_UID\" INTEGER NOT NULL ,\"LIKE_FEED_IDS\" TEXT,\"LIKE_FEED_COUNT\" INTEGER NOT NULL );");
        database.execSQL(sql.toString());
    }

    /**
     * With ifExists true the statement adds IF EXISTS, so dropping a table that is not there is
     * not an error.
     */
    public static void dropTable(Database database, boolean ifExists) {
        StringBuilder sql = new StringBuilder("DROP TABLE ");
        sql.append(ifExists ? "IF EXISTS " : "");
        sql.append("\"FRIEND_MESSAGE_BEAN\"");
        database.execSQL(sql.toString());
    }

    /**
     * Runs the base attach first, then gives the entity this DAO's session through
     * __setDaoSession.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    protected final void attachEntity(FriendMessageBean friendMessageBean) {
        super.attachEntity(friendMessageBean);
        friendMessageBean.__setDaoSession(this.daoSession);
    }

    @Override // org.greenrobot.greendao.AbstractDao
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Each bind index is the ordinal plus one, from momentId at 1 to likeFeedCount at 7. Clearing
     * first matters because null strings are skipped: without it, a statement used before would
     * keep the previous entity's value at that index instead of NULL.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    protected final void bindValues(SQLiteStatement statement, FriendMessageBean friendMessageBean) {
        statement.clearBindings();
        String momentId = friendMessageBean.getMomentId();
        if (momentId != null) {
            statement.bindString(1, momentId);
        }
        statement.bindLong(2, friendMessageBean.getType());
        statement.bindLong(3, friendMessageBean.getCreateTime());
        statement.bindLong(4, friendMessageBean.getUid());
        statement.bindLong(5, friendMessageBean.getCurrentUid());
        String likeFeedIds = friendMessageBean.getLikeFeedIds();
        if (likeFeedIds != null) {
            statement.bindString(6, likeFeedIds);
        }
        statement.bindLong(7, friendMessageBean.getLikeFeedCount());
    }

    /**
     * Mirrors the SQLiteStatement binder through greenDAO's DatabaseStatement, and both must bind
     * the same values at the same indexes.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    protected final void bindValues(DatabaseStatement databaseStatement, FriendMessageBean friendMessageBean) {
        databaseStatement.clearBindings();
        String momentId = friendMessageBean.getMomentId();
        if (momentId != null) {
            databaseStatement.bindString(1, momentId);
        }
        databaseStatement.bindLong(2, friendMessageBean.getType());
        databaseStatement.bindLong(3, friendMessageBean.getCreateTime());
        databaseStatement.bindLong(4, friendMessageBean.getUid());
        databaseStatement.bindLong(5, friendMessageBean.getCurrentUid());
        String likeFeedIds = friendMessageBean.getLikeFeedIds();
        if (likeFeedIds != null) {
            databaseStatement.bindString(6, likeFeedIds);
        }
        databaseStatement.bindLong(7, friendMessageBean.getLikeFeedCount());
    }

    /**
     * A null entity gives a null key, and hasKey uses this to decide whether the entity has a key.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    public String getKey(FriendMessageBean friendMessageBean) {
        if (friendMessageBean != null) {
            return friendMessageBean.getMomentId();
        }
        return null;
    }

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
    public FriendMessageBean readEntity(Cursor cursor, int offset) {
        int momentIdIndex = offset + 0;
        // Constructor arguments follow column order 0 to 6, read from offset to offset + 6.
        return new FriendMessageBean(cursor.isNull(momentIdIndex) ? null : cursor.getString(momentIdIndex), cursor.getInt(offset + 1), cursor.getLong(offset + 2), cursor.getLong(offset + 3), cursor.getLong(offset + 4), cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), cursor.getInt(offset + 6));
    }

    /**
     * Fills an existing instance from the same offsets the constructing readEntity uses,
     * overwriting every field. A NULL text column sets its field to null.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    public void readEntity(Cursor cursor, FriendMessageBean friendMessageBean, int offset) {
        int momentIdIndex = offset + 0;
        friendMessageBean.setMomentId(cursor.isNull(momentIdIndex) ? null : cursor.getString(momentIdIndex));
        friendMessageBean.setType(cursor.getInt(offset + 1));
        friendMessageBean.setCreateTime(cursor.getLong(offset + 2));
        friendMessageBean.setUid(cursor.getLong(offset + 3));
        friendMessageBean.setCurrentUid(cursor.getLong(offset + 4));
        friendMessageBean.setLikeFeedIds(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        friendMessageBean.setLikeFeedCount(cursor.getInt(offset + 6));
    }

    /**
     * MOMENT_ID is a TEXT key, not SQLite's rowid, so rowId is ignored and the key the entity
     * already holds is returned unchanged.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    protected final String updateKeyAfterInsert(FriendMessageBean friendMessageBean, long rowId) {
        return friendMessageBean.getMomentId();
    }

    @Override
    protected final boolean hasKey(FriendMessageBean entity) {
        return getKey(entity) != null;
    }

}
