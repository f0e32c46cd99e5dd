/*
 * Maps CityLandMarkBean objects to rows of the CITY_LAND_MARK_BEAN SQLite table for greenDAO,
 * keyed by a primitive long stored in the "_id" column. Properties gives each field its column
 * index and name. createTable and dropTable manage the schema. bindValues writes fields to
 * statement parameters 1 to 5, and readEntity and readKey read them back from cursor positions
 * offset+0 to offset+4, so all of them must keep the same column order. attachEntity passes the
 * shared DaoSession to each entity the DAO manages.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.CityLandMarkBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class CityLandMarkBeanDao extends AbstractDao<CityLandMarkBean, Long> {

    public static final String TABLENAME = "CITY_LAND_MARK_BEAN";
    /**
     * Properties of entity CityLandMarkBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Property arguments are ordinal, Java type, field name, primary-key flag and column name;
         * the ordinal equals the cursor offset and is one less than the bind index.
         */
        public final static Property City_name = new Property(0, String.class, "city_name", false, "CITY_NAME");
        public final static Property City_landmark_id = new Property(1, long.class, "city_landmark_id", true, "_id");
        public final static Property Landmark_count = new Property(2, int.class, "landmark_count", false, "LANDMARK_COUNT");
        public final static Property Has_more = new Property(3, int.class, "has_more", false, "HAS_MORE");
        public final static Property Uid = new Property(4, long.class, "uid", false, "UID");
    }

    /**
     * Handed to every entity in attachEntity.
     */
    private DaoSession daoSession;


    public CityLandMarkBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating an existing table is a no-op instead of an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CITY_NAME is the only nullable column; the others hold primitives and so are declared
        // NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"CITY_LAND_MARK_BEAN\" (" +
                "\"CITY_NAME\" TEXT," + // 0: city_name
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 1: city_landmark_id
                "\"LANDMARK_COUNT\" INTEGER NOT NULL ," + // 2: landmark_count
                "\"HAS_MORE\" INTEGER NOT NULL ," + // 3: has_more
                "\"UID\" INTEGER NOT NULL );"); // 4: uid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CITY_LAND_MARK_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CityLandMarkBean entity) {
        // The statement can be reused across entities, so clearing is needed: a null city_name
        // leaves parameter 1 unbound, and without this it would keep the previous entity's name
        // instead of becoming NULL.
        stmt.clearBindings();
 
        String city_name = entity.getCity_name();
        if (city_name != null) {
            stmt.bindString(1, city_name);
        }
        // The primitive id is always bound, so an insert stores the entity's own id, even 0,
        // rather than letting SQLite pick one.
        stmt.bindLong(2, entity.getCity_landmark_id());
        stmt.bindLong(3, entity.getLandmark_count());
        stmt.bindLong(4, entity.getHas_more());
        stmt.bindLong(5, entity.getUid());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CityLandMarkBean entity) {
        // Same binding as the SQLiteStatement overload through greenDAO's DatabaseStatement
        // wrapper; the two must stay identical.
        stmt.clearBindings();
 
        String city_name = entity.getCity_name();
        if (city_name != null) {
            stmt.bindString(1, city_name);
        }
        stmt.bindLong(2, entity.getCity_landmark_id());
        stmt.bindLong(3, entity.getLandmark_count());
        stmt.bindLong(4, entity.getHas_more());
        stmt.bindLong(5, entity.getUid());
    }

    @Override
    public Long getKey(CityLandMarkBean entity) {
        // Any non-null entity has a key here because the id is primitive.
        if(entity != null) {
            return entity.getCity_landmark_id();
        } else {
            return null;
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the second column, so with offset 0 it is read from cursor column 1.
        return cursor.getLong(offset + 1); // city_landmark_id, the primary key
    }

    @Override
    public CityLandMarkBean readEntity(Cursor cursor, int offset) {
        // Arguments follow column order; only city_name is null-checked, since the NOT NULL
        // columns cannot hold NULL.
        CityLandMarkBean entity = new CityLandMarkBean( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // city_name
            cursor.getLong(offset + 1), // city_landmark_id
            cursor.getInt(offset + 2), // landmark_count
            cursor.getInt(offset + 3), // has_more
            cursor.getLong(offset + 4) // uid
        );
       return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CityLandMarkBean entity, int offset) {
        // Refreshes an existing instance in place, using the same offsets as the constructing
        // overload.
        entity.setCity_name(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCity_landmark_id(cursor.getLong(offset + 1));
        entity.setLandmark_count(cursor.getInt(offset + 2));
        entity.setHas_more(cursor.getInt(offset + 3));
        entity.setUid(cursor.getLong(offset + 4));
     }

    @Override
    protected final Long updateKeyAfterInsert(CityLandMarkBean entity, long rowId) {
        // The insert's rowId is written back; for an INTEGER PRIMARY KEY column it equals the
        // stored _id.
        entity.setCity_landmark_id(rowId);
        return rowId;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Tells greenDAO it may write to the entity after construction, as updateKeyAfterInsert
        // does.
        return true;
    }

    @Override
    protected final void attachEntity(CityLandMarkBean entity) {
        // The superclass attach runs first, then the entity receives the shared session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }
    

    @Override
    protected final boolean hasKey(CityLandMarkBean entity) {
        // Always true for a non-null entity, since getKey returns a boxed primitive id.
        return getKey(entity) != null;
    }

}
