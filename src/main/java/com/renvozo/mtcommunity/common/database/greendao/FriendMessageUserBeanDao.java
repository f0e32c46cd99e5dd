/*
 * Stores FriendMessageUserBean objects in the FRIEND_MESSAGE_USER_BEAN SQLite table for greenDAO's
 * AbstractDao base class, keyed by a text key that the caller sets. Writes go through bindValues,
 * and reads go through readEntity and readKey; all of them follow the column positions in
 * Properties. queryByMomentId builds a single query on first use and runs a per-thread copy of it
 * for each moment id.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.FriendMessageUserBean;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;

import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "FRIEND_MESSAGE_USER_BEAN".
*/
public class FriendMessageUserBeanDao extends AbstractDao<FriendMessageUserBean, String> {

    public static final String TABLENAME = "FRIEND_MESSAGE_USER_BEAN";

    /**
     * Properties of entity FriendMessageUserBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is both the cursor column after offset and, plus one, the bind index:
         * MomentId is 4, so it is read at offset + 4 and bound at index 5.
         */
        public final static org.greenrobot.greendao.Property Key = new org.greenrobot.greendao.Property(0, String.class, "key", true, "KEY");
        public final static org.greenrobot.greendao.Property Uid = new org.greenrobot.greendao.Property(1, int.class, "uid", false, "UID");
        public final static org.greenrobot.greendao.Property ScreenName = new org.greenrobot.greendao.Property(2, String.class, "screenName", false, "SCREEN_NAME");
        public final static org.greenrobot.greendao.Property AvatarUrl = new org.greenrobot.greendao.Property(3, String.class, "avatarUrl", false, "AVATAR_URL");
        public final static org.greenrobot.greendao.Property MomentId = new org.greenrobot.greendao.Property(4, String.class, "momentId", false, "MOMENT_ID");
    }

    /**
     * Null until the first queryByMomentId call builds it, and shared by all callers after that.
     */
    private Query<FriendMessageUserBean> query;


    /**
     * The session goes only to the base class; this DAO keeps no reference to it and does not hand
     * it to its entities.
     */
    public FriendMessageUserBeanDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // uid is the only NOT NULL column besides KEY, and the three text columns after it accept
        // NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"FRIEND_MESSAGE_USER_BEAN\" (" +
                "\"KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "\"UID\" INTEGER NOT NULL ," + // 1: uid
                "\"SCREEN_NAME\" TEXT," + // 2: screenName
                "\"AVATAR_URL\" TEXT," + // 3: avatarUrl
                "\"MOMENT_ID\" TEXT);"); // 4: momentId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FRIEND_MESSAGE_USER_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FriendMessageUserBean entity) {
        // Cleared first so that any null text field skipped below is written as NULL, rather than
        // as a value left over from an earlier use of the statement.
        stmt.clearBindings();
 
        String key = entity.getKey();
        // Skipping a null key leaves NULL, which the NOT NULL primary key refuses, so callers must
        // assign the key before inserting.
        if (key != null) {
            stmt.bindString(1, key);
        }
        // uid is an int field bound as a long, so this column always receives a value.
        stmt.bindLong(2, entity.getUid());
 
        String screenName = entity.getScreenName();
        if (screenName != null) {
            stmt.bindString(3, screenName);
        }
 
        String avatarUrl = entity.getAvatarUrl();
        if (avatarUrl != null) {
            stmt.bindString(4, avatarUrl);
        }
 
        String momentId = entity.getMomentId();
        if (momentId != null) {
            stmt.bindString(5, momentId);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FriendMessageUserBean entity) {
        // Same bindings as d, against a DatabaseStatement statement; both methods must use the same indices.
        stmt.clearBindings();
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }
        stmt.bindLong(2, entity.getUid());
 
        String screenName = entity.getScreenName();
        if (screenName != null) {
            stmt.bindString(3, screenName);
        }
 
        String avatarUrl = entity.getAvatarUrl();
        if (avatarUrl != null) {
            stmt.bindString(4, avatarUrl);
        }
 
        String momentId = entity.getMomentId();
        if (momentId != null) {
            stmt.bindString(5, momentId);
        }
    }

    @Override
    protected final String updateKeyAfterInsert(FriendMessageUserBean entity, long rowId) {
        // rowId is ignored because the primary key is the entity's own text key, which the insert
        // does not change.
        return entity.getKey();
    }
    
    @Override
    public String getKey(FriendMessageUserBean entity) {
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public FriendMessageUserBean readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward. uid comes straight from getInt because its column
        // is NOT NULL, and each text column becomes null when the row holds NULL.
        FriendMessageUserBean entity = new FriendMessageUserBean(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // key
            cursor.getInt(offset + 1), // uid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // screenName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // avatarUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // momentId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, FriendMessageUserBean entity, int offset) {
        // Overwrites every field of the given instance, using the same order and offsets as the
        // constructor form above.
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUid(cursor.getInt(offset + 1));
        entity.setScreenName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAvatarUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMomentId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Returns the KEY column alone, or null if it holds NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }
    
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Queries entities by moment id, building the query once and reusing it. */
    public List<FriendMessageUserBean> queryByMomentId(String momentId) {
        // The null check runs while the DAO's lock is held, so concurrent first calls build the
        // query only once.
        synchronized (this) {
            if (query == null) {
                QueryBuilder<FriendMessageUserBean> queryBuilder = queryBuilder();
                // The null value only creates placeholder parameter 0, which setParameter fills on
                // every call.
                queryBuilder.where(Properties.MomentId.eq(null));
                query = queryBuilder.build();
            }
        }
        // Each thread gets its own instance from forCurrentThread, so two threads querying
        // different moment ids do not overwrite each other's parameter.
        Query<FriendMessageUserBean> query = this.query.forCurrentThread();
        query.setParameter(0, momentId);
        return query.list();
    }

    @Override
    protected final boolean hasKey(FriendMessageUserBean entity) {
        // Returns false for a null entity or a null key, and true otherwise.
        return getKey(entity) != null;
    }

}
