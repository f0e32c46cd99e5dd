/*
 * Maps SimpleLandmarkBean objects to the SIMPLE_LANDMARK_BEAN table through greenDAO's
 * AbstractDao, keyed by landmark_id stored in the _id column. Schema creation, statement binding
 * and cursor reading share one column order, given by the Properties ordinals. It also lists every
 * landmark matching a city landmark id and a user id. That lookup's query is built once, cached in
 * a field, and then reused per thread with fresh parameters.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.SimpleLandmarkBean;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "SIMPLE_LANDMARK_BEAN".
*/
public class SimpleLandmarkBeanDao extends AbstractDao<SimpleLandmarkBean, Long> {

    public static final String TABLENAME = "SIMPLE_LANDMARK_BEAN";

    /**
     * Properties of entity SimpleLandmarkBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key column is named _id. As an INTEGER PRIMARY KEY, it is SQLite's rowid alias, so
         * the row id an insert returns is this value.
         */
        public final static org.greenrobot.greendao.Property Landmark_id = new org.greenrobot.greendao.Property(0, long.class, "landmark_id", true, "_id");
        public final static org.greenrobot.greendao.Property City_landmark_id = new org.greenrobot.greendao.Property(1, long.class, "city_landmark_id", false, "CITY_LANDMARK_ID");
        public final static org.greenrobot.greendao.Property Uid = new org.greenrobot.greendao.Property(2, long.class, "uid", false, "UID");
        public final static org.greenrobot.greendao.Property Name = new org.greenrobot.greendao.Property(3, String.class, "name", false, "NAME");
        public final static org.greenrobot.greendao.Property Cover_url = new org.greenrobot.greendao.Property(4, String.class, "cover_url", false, "COVER_URL");
        public final static org.greenrobot.greendao.Property Create_time = new org.greenrobot.greendao.Property(5, long.class, "create_time", false, "CREATE_TIME");
    }

    /**
     * Built lazily on the first lookup and shared by all callers afterwards; its creation is
     * guarded by synchronizing on this DAO.
     */
    private Query<SimpleLandmarkBean> landmarksQuery;

    public SimpleLandmarkBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only NAME and COVER_URL may be NULL; the four long fields are all NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"SIMPLE_LANDMARK_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: landmark_id
                "\"CITY_LANDMARK_ID\" INTEGER NOT NULL ," + // 1: city_landmark_id
                "\"UID\" INTEGER NOT NULL ," + // 2: uid
                "\"NAME\" TEXT," + // 3: name
                "\"COVER_URL\" TEXT," + // 4: cover_url
                "\"CREATE_TIME\" INTEGER NOT NULL );"); // 5: create_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SIMPLE_LANDMARK_BEAN\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, SimpleLandmarkBean entity) {
        // Clearing first keeps a null name or cover_url from reusing a value bound for an earlier
        // entity.
        stmt.clearBindings();
        // landmark_id is read as a primitive long, so a value is always bound for the key,
        // including 0.
        stmt.bindLong(1, entity.getLandmark_id());
        stmt.bindLong(2, entity.getCity_landmark_id());
        stmt.bindLong(3, entity.getUid());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String cover_url = entity.getCover_url();
        if (cover_url != null) {
            stmt.bindString(5, cover_url);
        }
        stmt.bindLong(6, entity.getCreate_time());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, SimpleLandmarkBean entity) {
        // Mirror of the SQLiteStatement overload for greenDAO's Database wrapper; keep the two in
        // step.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getLandmark_id());
        stmt.bindLong(2, entity.getCity_landmark_id());
        stmt.bindLong(3, entity.getUid());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String cover_url = entity.getCover_url();
        if (cover_url != null) {
            stmt.bindString(5, cover_url);
        }
        stmt.bindLong(6, entity.getCreate_time());
    }

    /** @inheritdoc */
    @Override
    public Long getKey(SimpleLandmarkBean entity) {
        // Boxes the primitive id, so every non-null entity yields a non-null key, even when the id
        // is 0.
        if(entity != null) {
            return entity.getLandmark_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public SimpleLandmarkBean readEntity(Cursor cursor, int offset) {
        // Columns are read from offset in Properties order. Only name and cover_url check isNull,
        // since the other four columns are NOT NULL.
        SimpleLandmarkBean entity = new SimpleLandmarkBean(
            cursor.getLong(offset + 0), // landmark_id
            cursor.getLong(offset + 1), // city_landmark_id
            cursor.getLong(offset + 2), // uid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // cover_url
            cursor.getLong(offset + 5) // create_time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SimpleLandmarkBean entity, int offset) {
        entity.setLandmark_id(cursor.getLong(offset + 0));
        entity.setCity_landmark_id(cursor.getLong(offset + 1));
        entity.setUid(cursor.getLong(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCover_url(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCreate_time(cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // No null check is needed, because the _id column is NOT NULL.
        return cursor.getLong(offset + 0);
    }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(SimpleLandmarkBean entity, long rowId) {
        // Writes the row id back into the entity. Because _id is the rowid alias, this equals the
        // stored id; an entity inserted with landmark_id 42 gets 42 back.
        entity.setLandmark_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Lists the landmarks with the given city landmark id and user id; the built query is cached. */
    public List<SimpleLandmarkBean> queryByCityLandmarkAndUid(long cityId, long uid) {
        // The lock stops two threads from building the query at the same time. It is built once,
        // and every later call skips straight to reuse.
        synchronized (this) {
            if(landmarksQuery == null) {
                QueryBuilder<SimpleLandmarkBean> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter slots: index 0 for CITY_LANDMARK_ID and index 1
                // for UID. They are filled below by setParameter using those indexes.
                queryBuilder.where(Properties.City_landmark_id.eq(null));
                queryBuilder.where(Properties.Uid.eq(null));
                landmarksQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives an instance for the calling thread, so setting parameters here
        // does not disturb other threads using the cached query.
        Query<SimpleLandmarkBean> query = landmarksQuery.forCurrentThread();
        query.setParameter(0, cityId);
        query.setParameter(1, uid);
        // For example, cityId 7 and uid 3 list the rows with CITY_LANDMARK_ID = 7 and UID = 3, or
        // an empty list if none match.
        return query.list();
    }

    @Override
    protected final boolean hasKey(SimpleLandmarkBean entity) {
        // Since getKey boxes a primitive, this is true for every non-null entity.
        return getKey(entity) != null;
    }

}
