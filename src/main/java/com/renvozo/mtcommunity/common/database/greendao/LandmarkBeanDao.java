/*
 * Stores LandmarkBean objects in the sixteen-column LANDMARK_BEAN SQLite table for greenDAO's
 * AbstractDao base class, keyed by a long held in its _id column. The base class calls bindValues
 * to copy an entity into an insert or update statement, readEntity and readKey to rebuild entities
 * or keys from cursor rows, and updateKeyAfterInsert to put the inserted row id back on the
 * entity. All of these depend on the column positions fixed in Properties, so adding or moving a
 * column means changing each of them together. attachEntity passes the DaoSession from the
 * constructor to each attached entity.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.LandmarkBean;

import org.greenrobot.greendao.AbstractDao;

import org.greenrobot.greendao.database.DatabaseStatement;

/** 
 * DAO for table "LANDMARK_BEAN".
*/
public class LandmarkBeanDao extends AbstractDao<LandmarkBean, Long> {

    /**
     * Must equal the table name spelled out in the SQL of createTable and dropTable, which do not
     * read this constant.
     */
    public static final String TABLENAME = "LANDMARK_BEAN";

    /**
     * Properties of entity LandmarkBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The key field landmark_id is stored in a column named _id rather than LANDMARK_ID, so
         * raw SQL and cursor lookups must use _id. The leading number is the column position: the
         * column is read at offset plus that number and bound at that number plus one.
         */
        public final static org.greenrobot.greendao.Property Landmark_id = new org.greenrobot.greendao.Property(0, long.class, "landmark_id", true, "_id");
        public final static org.greenrobot.greendao.Property Location_id = new org.greenrobot.greendao.Property(1, long.class, "location_id", false, "LOCATION_ID");
        /**
         * Name, Desc, Cover_url, Background_url and City_landmark_name are the only String
         * properties, and their columns are the only ones that may hold NULL.
         */
        public final static org.greenrobot.greendao.Property Name = new org.greenrobot.greendao.Property(2, String.class, "name", false, "NAME");
        public final static org.greenrobot.greendao.Property Desc = new org.greenrobot.greendao.Property(3, String.class, "desc", false, "DESC");
        public final static org.greenrobot.greendao.Property Type = new org.greenrobot.greendao.Property(4, int.class, "type", false, "TYPE");
        public final static org.greenrobot.greendao.Property Ui_type = new org.greenrobot.greendao.Property(5, int.class, "ui_type", false, "UI_TYPE");
        public final static org.greenrobot.greendao.Property Cover_url = new org.greenrobot.greendao.Property(6, String.class, "cover_url", false, "COVER_URL");
        public final static org.greenrobot.greendao.Property Background_url = new org.greenrobot.greendao.Property(7, String.class, "background_url", false, "BACKGROUND_URL");
        public final static org.greenrobot.greendao.Property City_landmark_id = new org.greenrobot.greendao.Property(8, long.class, "city_landmark_id", false, "CITY_LANDMARK_ID");
        public final static org.greenrobot.greendao.Property City_landmark_name = new org.greenrobot.greendao.Property(9, String.class, "city_landmark_name", false, "CITY_LANDMARK_NAME");
        public final static org.greenrobot.greendao.Property Lock_status = new org.greenrobot.greendao.Property(10, int.class, "lock_status", false, "LOCK_STATUS");
        public final static org.greenrobot.greendao.Property Landmark_count = new org.greenrobot.greendao.Property(11, int.class, "landmark_count", false, "LANDMARK_COUNT");
        public final static org.greenrobot.greendao.Property Unlock_count = new org.greenrobot.greendao.Property(12, int.class, "unlock_count", false, "UNLOCK_COUNT");
        public final static org.greenrobot.greendao.Property Feed_count = new org.greenrobot.greendao.Property(13, int.class, "feed_count", false, "FEED_COUNT");
        public final static org.greenrobot.greendao.Property Cover_feed_id = new org.greenrobot.greendao.Property(14, long.class, "cover_feed_id", false, "COVER_FEED_ID");
        public final static org.greenrobot.greendao.Property Background_feed_id = new org.greenrobot.greendao.Property(15, long.class, "background_feed_id", false, "BACKGROUND_FEED_ID");
    }

    /**
     * Kept only so attachEntity can give it to each attached LandmarkBean.
     */
    private DaoSession daoSession;


    public LandmarkBeanDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // When ifNotExists is true the SQL reads CREATE TABLE IF NOT EXISTS, so a repeat call does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite an INTEGER PRIMARY KEY column such as _id is the table's rowid, so the key and
        // the insert's row id are the same number. Every identifier is quoted, which also lets the
        // keyword DESC serve as a column name.
        db.execSQL("CREATE TABLE " + constraint + "\"LANDMARK_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: landmark_id
                "\"LOCATION_ID\" INTEGER NOT NULL ," + // 1: location_id
                "\"NAME\" TEXT," + // 2: name
                "\"DESC\" TEXT," + // 3: desc
                "\"TYPE\" INTEGER NOT NULL ," + // 4: type
                "\"UI_TYPE\" INTEGER NOT NULL ," + // 5: ui_type
                "\"COVER_URL\" TEXT," + // 6: cover_url
                "\"BACKGROUND_URL\" TEXT," + // 7: background_url
                "\"CITY_LANDMARK_ID\" INTEGER NOT NULL ," + // 8: city_landmark_id
                "\"CITY_LANDMARK_NAME\" TEXT," + // 9: city_landmark_name
                "\"LOCK_STATUS\" INTEGER NOT NULL ," + // 10: lock_status
                "\"LANDMARK_COUNT\" INTEGER NOT NULL ," + // 11: landmark_count
                "\"UNLOCK_COUNT\" INTEGER NOT NULL ," + // 12: unlock_count
                "\"FEED_COUNT\" INTEGER NOT NULL ," + // 13: feed_count
                "\"COVER_FEED_ID\" INTEGER NOT NULL ," + // 14: cover_feed_id
                "\"BACKGROUND_FEED_ID\" INTEGER NOT NULL );"); // 15: background_feed_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // When ifExists is false, dropping a table that does not exist makes the statement fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LANDMARK_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void attachEntity(LandmarkBean entity) {
        super.attachEntity(entity);
        // Runs after the base class attaches the entity, so the entity holds the same session this
        // DAO was built with.
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LandmarkBean entity) {
        // Cleared first because the five text fields are skipped when null. A skipped index then
        // binds NULL instead of a value left from the statement's last use.
        stmt.clearBindings();
        // The key is always bound, so an insert stores the entity's own id rather than letting
        // SQLite choose one. An id of 0 is stored as 0, and an id already present makes a plain
        // INSERT fail on the primary key.
        stmt.bindLong(1, entity.getLandmark_id());
        stmt.bindLong(2, entity.getLocation_id());
 
        // Only text fields can be left unbound; every NOT NULL integer column always gets a value.
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(4, desc);
        }
        // The int fields type and ui_type widen to long for bindLong.
        stmt.bindLong(5, entity.getType());
        stmt.bindLong(6, entity.getUi_type());
 
        String cover_url = entity.getCover_url();
        if (cover_url != null) {
            stmt.bindString(7, cover_url);
        }
 
        String background_url = entity.getBackground_url();
        if (background_url != null) {
            stmt.bindString(8, background_url);
        }
        stmt.bindLong(9, entity.getCity_landmark_id());
 
        String city_landmark_name = entity.getCity_landmark_name();
        if (city_landmark_name != null) {
            stmt.bindString(10, city_landmark_name);
        }
        // Bind indices 11 to 16 are the Property positions 10 to 15 plus one; for example,
        // Background_feed_id at 15 binds at 16.
        stmt.bindLong(11, entity.getLock_status());
        stmt.bindLong(12, entity.getLandmark_count());
        stmt.bindLong(13, entity.getUnlock_count());
        stmt.bindLong(14, entity.getFeed_count());
        stmt.bindLong(15, entity.getCover_feed_id());
        stmt.bindLong(16, entity.getBackground_feed_id());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LandmarkBean entity) {
        // Same bindings as d, against a DatabaseStatement statement; both methods must use the same indices.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getLandmark_id());
        stmt.bindLong(2, entity.getLocation_id());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(4, desc);
        }
        stmt.bindLong(5, entity.getType());
        stmt.bindLong(6, entity.getUi_type());
 
        String cover_url = entity.getCover_url();
        if (cover_url != null) {
            stmt.bindString(7, cover_url);
        }
 
        String background_url = entity.getBackground_url();
        if (background_url != null) {
            stmt.bindString(8, background_url);
        }
        stmt.bindLong(9, entity.getCity_landmark_id());
 
        String city_landmark_name = entity.getCity_landmark_name();
        if (city_landmark_name != null) {
            stmt.bindString(10, city_landmark_name);
        }
        stmt.bindLong(11, entity.getLock_status());
        stmt.bindLong(12, entity.getLandmark_count());
        stmt.bindLong(13, entity.getUnlock_count());
        stmt.bindLong(14, entity.getFeed_count());
        stmt.bindLong(15, entity.getCover_feed_id());
        stmt.bindLong(16, entity.getBackground_feed_id());
    }

    @Override
    protected final Long updateKeyAfterInsert(LandmarkBean entity, long rowId) {
        // rowId is the inserted row's _id, which here is the id bound from the entity: inserting
        // 42 gives 42 back. Setting it again keeps the entity equal to the key value this method
        // returns to the base class.
        entity.setLandmark_id(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(LandmarkBean entity) {
        // With the key property declared long.class, only a null entity makes this return null.
        if(entity != null) {
            return entity.getLandmark_id();
        } else {
            return null;
        }
    }

    @Override
    public LandmarkBean readEntity(Cursor cursor, int offset) {
        // Columns start at offset. The eleven NOT NULL numeric columns are read directly, and only
        // the five text columns are checked with isNull so that SQL NULL becomes Java null.
        LandmarkBean entity = new LandmarkBean(
            cursor.getLong(offset + 0), // landmark_id
            cursor.getLong(offset + 1), // location_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // desc
            cursor.getInt(offset + 4), // type
            cursor.getInt(offset + 5), // ui_type
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // cover_url
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // background_url
            cursor.getLong(offset + 8), // city_landmark_id
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // city_landmark_name
            cursor.getInt(offset + 10), // lock_status
            cursor.getInt(offset + 11), // landmark_count
            cursor.getInt(offset + 12), // unlock_count
            cursor.getInt(offset + 13), // feed_count
            cursor.getLong(offset + 14), // cover_feed_id
            cursor.getLong(offset + 15) // background_feed_id
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, LandmarkBean entity, int offset) {
        // Refills an existing instance using the same offsets as the constructor form above; the
        // two must stay in step when columns change.
        entity.setLandmark_id(cursor.getLong(offset + 0));
        entity.setLocation_id(cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDesc(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.getInt(offset + 4));
        entity.setUi_type(cursor.getInt(offset + 5));
        entity.setCover_url(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBackground_url(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCity_landmark_id(cursor.getLong(offset + 8));
        entity.setCity_landmark_name(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setLock_status(cursor.getInt(offset + 10));
        entity.setLandmark_count(cursor.getInt(offset + 11));
        entity.setUnlock_count(cursor.getInt(offset + 12));
        entity.setFeed_count(cursor.getInt(offset + 13));
        entity.setCover_feed_id(cursor.getLong(offset + 14));
        entity.setBackground_feed_id(cursor.getLong(offset + 15));
     }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // _id is NOT NULL, so the key is read without an isNull check and boxed into a Long.
        return cursor.getLong(offset + 0);
    }
    
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final boolean hasKey(LandmarkBean entity) {
        // Because getKey gives a Long for any non-null entity, this returns true even for an id of
        // 0; only a null entity counts as keyless.
        return getKey(entity) != null;
    }

}
