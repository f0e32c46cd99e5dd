/*
 * Maps LocationBean objects to rows of the LOCATION_BEAN SQLite table for greenDAO. The Properties
 * table fixes each field's ordinal, which is both its cursor column offset and, plus one, its
 * statement bind index. createTable and dropTable manage the schema, the bindValues overloads copy
 * an entity into an insert or update statement, and readEntity and readKey copy a cursor row back.
 * The long location id is the key and aliases SQLite's rowid, so the base class writes the
 * inserted row id back into the entity through updateKeyAfterInsert.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.LocationBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.DatabaseStatement;

public class LocationBeanDao extends AbstractDao<LocationBean, Long> {

    public static final String TABLENAME = "LOCATION_BEAN";

    /**
     * Properties of entity LocationBean.
     */
    public static class Properties {
        /**
         * Ordinal 0 carries the primary-key flag; its column is named _id and is declared INTEGER
         * PRIMARY KEY, so SQLite treats it as the rowid.
         */
        public final static Property locationId = new Property(0, long.class, "location_id", true, "_id");
        public final static Property realLocationId = new Property(1, String.class, "real_location_id", false, "REAL_LOCATION_ID");
        public final static Property name = new Property(2, String.class, "name", false, "NAME");
        /**
         * lng and lat are Java floats stored in REAL columns; they are bound as doubles and read
         * back with getFloat, so a value round-trips unchanged.
         */
        public final static Property lng = new Property(3, float.class, "lng", false, "LNG");
        public final static Property lat = new Property(4, float.class, "lat", false, "LAT");
        public final static Property unlockCount = new Property(5, int.class, "unlock_count", false, "UNLOCK_COUNT");
        public final static Property feedCount = new Property(6, int.class, "feed_count", false, "FEED_COUNT");
    }


    public LocationBeanDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order here must match the Property ordinals, because binding and reading go by
        // position, not by name.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCATION_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: locationId
                "\"REAL_LOCATION_ID\" TEXT," + // 1: realLocationId
                "\"NAME\" TEXT," + // 2: name
                "\"LNG\" REAL NOT NULL ," + // 3: lng
                "\"LAT\" REAL NOT NULL ," + // 4: lat
                "\"UNLOCK_COUNT\" INTEGER NOT NULL ," + // 5: unlockCount
                "\"FEED_COUNT\" INTEGER NOT NULL );"); // 6: feedCount
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCATION_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LocationBean entity) {
        // A statement may be reused for several entities. Clearing it first makes a null field
        // store NULL instead of keeping the value bound for the previous entity.
        stmt.clearBindings();

        // The key is bound on every write, so the stored _id is whatever location_id holds.
        // Because _id aliases the rowid, the rowId later given to updateKeyAfterInsert equals it.
        stmt.bindLong(1, entity.getLocation_id());

        String real_location_id = entity.getReal_location_id();
        // A null string is left unbound, which SQLite stores as NULL; the REAL_LOCATION_ID and
        // NAME columns allow this.
        if (real_location_id != null) {
            stmt.bindString(2, real_location_id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindDouble(4, entity.getLng());
        stmt.bindDouble(5, entity.getLat());
        stmt.bindLong(6, entity.getUnlock_count());
        stmt.bindLong(7, entity.getFeed_count());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LocationBean entity) {
        // Same bindings as the SQLiteStatement overload, but for greenDAO's statement wrapper.
        // Keep both in step when a column changes.
        stmt.clearBindings();

        stmt.bindLong(1, entity.getLocation_id());

        String real_location_id = entity.getReal_location_id();
        if (real_location_id != null) {
            stmt.bindString(2, real_location_id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindDouble(4, entity.getLng());
        stmt.bindDouble(5, entity.getLat());
        stmt.bindLong(6, entity.getUnlock_count());
        stmt.bindLong(7, entity.getFeed_count());
    }

    @Override
    public Long getKey(LocationBean entity) {
        // location_id is a primitive long, so any non-null entity yields a key and hasKey is true
        // for it. Only a null entity gives null.
        if (entity != null) {
            return entity.getLocation_id();
        } else {
            return null;
        }
    }

    @Override
    public LocationBean readEntity(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column; for a row whose columns start
        // at 3, name is read from column 5. Nullable text columns are checked with isNull so that
        // SQL NULL becomes a Java null.
        LocationBean entity = new LocationBean(
                cursor.getLong(offset + 0), // locationId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // realLocationId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
                cursor.getFloat(offset + 3), // lng
                cursor.getFloat(offset + 4), // lat
                cursor.getInt(offset + 5), // unlockCount
                cursor.getInt(offset + 6) // feedCount
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LocationBean entity, int offset) {
        // Overwrites every field of an existing instance in place, using the same column mapping
        // as the constructor form.
        entity.setLocation_id(cursor.getLong(offset + 0));
        entity.setReal_location_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLng(cursor.getFloat(offset + 3));
        entity.setLat(cursor.getFloat(offset + 4));
        entity.setUnlock_count(cursor.getInt(offset + 5));
        entity.setFeed_count(cursor.getInt(offset + 6));
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(LocationBean entity, long rowId) {
        // Stores the SQLite row id as the entity's id. For example, after an insert that returns
        // rowId 42, location_id becomes 42.
        entity.setLocation_id(rowId);
        return rowId;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final boolean hasKey(LocationBean entity) {
        return getKey(entity) != null;
    }

}
