/*
 * Stores FriendMessageFeedBean objects in the FRIEND_MESSAGE_FEED_BEAN SQLite table for greenDAO's
 * AbstractDao base class, keyed by a text key that the caller sets. The base class calls
 * bindValues to copy an entity into an insert or update statement, and it calls readEntity or
 * readKey to rebuild an entity from a cursor row; both directions use the column positions fixed
 * in Properties. attachEntity passes the DaoSession given at construction to each entity the DAO
 * attaches. queryByMomentId builds one shared query on first use and runs a per-thread copy of it
 * for each moment id.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.FriendMessageFeedBean;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;

import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "FRIEND_MESSAGE_FEED_BEAN".
*/
public class FriendMessageFeedBeanDao extends AbstractDao<FriendMessageFeedBean, String> {

    public static final String TABLENAME = "FRIEND_MESSAGE_FEED_BEAN";

    /**
     * Properties of entity FriendMessageFeedBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position. readEntity reads the column at offset plus
         * that number, and bindValues binds it at that number plus one: Url is 4, so it is read at
         * offset + 4 and bound at index 5. The true flag marks KEY as the primary key.
         */
        public final static org.greenrobot.greendao.Property Key = new org.greenrobot.greendao.Property(0, String.class, "key", true, "KEY");
        public final static org.greenrobot.greendao.Property MomentId = new org.greenrobot.greendao.Property(1, String.class, "momentId", false, "MOMENT_ID");
        public final static org.greenrobot.greendao.Property FeedId = new org.greenrobot.greendao.Property(2, long.class, "feedId", false, "FEED_ID");
        public final static org.greenrobot.greendao.Property MediaType = new org.greenrobot.greendao.Property(3, int.class, "mediaType", false, "MEDIA_TYPE");
        public final static org.greenrobot.greendao.Property Url = new org.greenrobot.greendao.Property(4, String.class, "url", false, "URL");
        public final static org.greenrobot.greendao.Property Uid = new org.greenrobot.greendao.Property(5, long.class, "uid", false, "UID");
    }

    /**
     * Kept only so attachEntity can hand it to each attached entity.
     */
    private DaoSession daoSession;

    /**
     * Created once by queryByMomentId and then shared; each call works on a per-thread copy.
     */
    private Query<FriendMessageFeedBean> query;


    public FriendMessageFeedBeanDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // When ifNotExists is true the SQL reads CREATE TABLE IF NOT EXISTS, so a repeat call does
        // nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must follow the Property indices. The long and int fields are NOT NULL,
        // while every text field other than KEY accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"FRIEND_MESSAGE_FEED_BEAN\" (" +
                "\"KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "\"MOMENT_ID\" TEXT," + // 1: momentId
                "\"FEED_ID\" INTEGER NOT NULL ," + // 2: feedId
                "\"MEDIA_TYPE\" INTEGER NOT NULL ," + // 3: mediaType
                "\"URL\" TEXT," + // 4: url
                "\"UID\" INTEGER NOT NULL );"); // 5: uid
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // When ifExists is false, dropping a table that does not exist makes the statement fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FRIEND_MESSAGE_FEED_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void attachEntity(FriendMessageFeedBean entity) {
        super.attachEntity(entity);
        // Runs after the base class has attached the entity, so the entity holds the same session
        // this DAO was built with.
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FriendMessageFeedBean entity) {
        // Clearing first matters because null text fields are skipped below. A skipped index then
        // stays NULL; without the clear, a reused statement would keep the previous entity's value
        // at that index.
        stmt.clearBindings();
 
        String key = entity.getKey();
        // A null key is left unbound and is therefore written as NULL, which the NOT NULL primary
        // key rejects, so the key must be set before inserting.
        if (key != null) {
            stmt.bindString(1, key);
        }
 
        String momentId = entity.getMomentId();
        if (momentId != null) {
            stmt.bindString(2, momentId);
        }
        stmt.bindLong(3, entity.getFeedId());
        stmt.bindLong(4, entity.getMediaType());
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(5, url);
        }
        stmt.bindLong(6, entity.getUid());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FriendMessageFeedBean entity) {
        // Same bindings as d, against a DatabaseStatement statement; both methods must use the same indices.
        stmt.clearBindings();
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }
 
        String momentId = entity.getMomentId();
        if (momentId != null) {
            stmt.bindString(2, momentId);
        }
        stmt.bindLong(3, entity.getFeedId());
        stmt.bindLong(4, entity.getMediaType());
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(5, url);
        }
        stmt.bindLong(6, entity.getUid());
    }

    @Override
    protected final String updateKeyAfterInsert(FriendMessageFeedBean entity, long rowId) {
        // The key is the entity's own text, not the SQLite row id, so rowId is ignored and the key
        // is returned unchanged.
        return entity.getKey();
    }
    
    @Override
    public String getKey(FriendMessageFeedBean entity) {
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public FriendMessageFeedBean readEntity(Cursor cursor, int offset) {
        // offset is the first column of this entity in the cursor, 0 for a plain query. Nullable
        // text columns are checked with isNull so that SQL NULL becomes Java null, and the NOT
        // NULL numeric columns are read directly.
        FriendMessageFeedBean entity = new FriendMessageFeedBean(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // key
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // momentId
            cursor.getLong(offset + 2), // feedId
            cursor.getInt(offset + 3), // mediaType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // url
            cursor.getLong(offset + 5) // uid
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, FriendMessageFeedBean entity, int offset) {
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setMomentId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFeedId(cursor.getLong(offset + 2));
        entity.setMediaType(cursor.getInt(offset + 3));
        entity.setUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUid(cursor.getLong(offset + 5));
     }
    
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }
    
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Queries entities by moment id, building the query once and reusing it. */
    public List<FriendMessageFeedBean> queryByMomentId(String momentId) {
        synchronized (this) {
            if (query == null) {
                QueryBuilder<FriendMessageFeedBean> queryBuilder = queryBuilder();
                // eq(null) only declares parameter 0; the real moment id is set on each call
                // below.
                queryBuilder.where(Properties.MomentId.eq(null));
                query = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own instance, so setting parameter 0 here cannot
        // change a query that another thread is running.
        Query<FriendMessageFeedBean> query = this.query.forCurrentThread();
        query.setParameter(0, momentId);
        return query.list();
    }

    @Override
    protected final boolean hasKey(FriendMessageFeedBean entity) {
        // A null entity and an entity with a null key both count as having no key.
        return getKey(entity) != null;
    }

}
