/*
 * Maps AdMaterialDB objects to and from the seven-column AD_MATERIAL_DB table through greenDAO's
 * AbstractDao, keyed by the MAIN_KEY string. createTable and dropTable manage the schema. The base
 * class calls bindValues to fill insert and update statements, and readEntity or readKey to decode
 * cursor rows. The column order MAIN_KEY, MATERIAL, POSITION_ID, AD_ID, IDEA_ID,
 * CACHE_MATERIALS_DELETE_ACTION, EXPIRATION_TIME is repeated in the DDL, the 1-based bind indexes,
 * the 0-based cursor offsets and the Properties ordinals, and all four must move together.
 */
package com.renvozo.business.ads.core.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import app.ad.data.AdMaterialDB;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import v7.DaoSession2;

/**
 * The String type argument matches the TEXT primary key, so rows are identified by mainKey, not by
 * rowid.
 */
public class AdMaterialDBDao extends AbstractDao<AdMaterialDB, String> {

    /**
     * createTable and dropTable repeat this name literally in their SQL.
     */
    public static final String TABLENAME = "AD_MATERIAL_DB";

    public AdMaterialDBDao(DaoConfig config, DaoSession2 daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this against an existing table does nothing instead of
        // raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The four TEXT columns after MAIN_KEY accept NULL; the two INTEGER columns are NOT NULL
        // and are always bound.
        db.execSQL("CREATE TABLE " + constraint + "\"AD_MATERIAL_DB\" (" +
                "\"MAIN_KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: mainKey
                "\"MATERIAL\" TEXT," + // 1: material
                "\"POSITION_ID\" TEXT," + // 2: positionId
                "\"AD_ID\" TEXT," + // 3: adId
                "\"IDEA_ID\" TEXT," + // 4: ideaId
                "\"CACHE_MATERIALS_DELETE_ACTION\" INTEGER NOT NULL ," + // 5: cacheMaterialsDeleteAction
                "\"EXPIRATION_TIME\" INTEGER NOT NULL );"); // 6: expirationTime
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, execSQL throws if the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AD_MATERIAL_DB\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AdMaterialDB entity) {
        // Clearing resets all seven parameters to NULL, so a null string below is stored as NULL
        // by leaving it unbound instead of keeping the previous row's value.
        stmt.clearBindings();

        // A null mainKey leaves parameter 1 NULL, which the NOT NULL primary key rejects when the
        // statement runs.
        String mainKey = entity.getMainKey();
        if (mainKey != null) {
            stmt.bindString(1, mainKey);
        }

        // MATERIAL, parameter 2, is an optional string and is written only when it is non-null.
        String material = entity.getMaterial();
        if (material != null) {
            stmt.bindString(2, material);
        }

        String positionId = entity.getPositionId();
        if (positionId != null) {
            stmt.bindString(3, positionId);
        }

        String adId = entity.getAdId();
        if (adId != null) {
            stmt.bindString(4, adId);
        }

        String ideaId = entity.getIdeaId();
        if (ideaId != null) {
            stmt.bindString(5, ideaId);
        }
        // Parameters 6 and 7 are the two NOT NULL INTEGER columns; the delete action is read back
        // with getInt and the expiration time with getLong.
        stmt.bindLong(6, entity.getCacheMaterialsDeleteAction());
        stmt.bindLong(7, entity.getExpirationTime());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, AdMaterialDB entity) {
        // Same bindings as the SQLiteStatement overload, for greenDAO's database abstraction; both
        // must stay identical.
        stmt.clearBindings();

        String mainKey = entity.getMainKey();
        if (mainKey != null) {
            stmt.bindString(1, mainKey);
        }

        String material = entity.getMaterial();
        if (material != null) {
            stmt.bindString(2, material);
        }

        String positionId = entity.getPositionId();
        if (positionId != null) {
            stmt.bindString(3, positionId);
        }

        String adId = entity.getAdId();
        if (adId != null) {
            stmt.bindString(4, adId);
        }

        String ideaId = entity.getIdeaId();
        if (ideaId != null) {
            stmt.bindString(5, ideaId);
        }
        stmt.bindLong(6, entity.getCacheMaterialsDeleteAction());
        stmt.bindLong(7, entity.getExpirationTime());
    }

    /** @inheritdoc */
    @Override
    public String getKey(AdMaterialDB entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getMainKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AdMaterialDB entity) {
        // Dereferences entity directly, so it needs a non-null argument.
        return entity.getMainKey() != null;
    }

    /** @inheritdoc */
    @Override
    public AdMaterialDB readEntity(Cursor cursor, int offset) {
        // Reads columns offset + 0 to offset + 6 in schema order; the five TEXT columns are
        // checked with isNull first so a stored NULL becomes null.
        AdMaterialDB entity = new AdMaterialDB(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // mainKey
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // material
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // positionId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // adId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // ideaId
                cursor.getInt(offset + 5), // cacheMaterialsDeleteAction
                cursor.getLong(offset + 6) // expirationTime
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AdMaterialDB entity, int offset) {
        // Overwrites every field of an existing instance in the same column order as the
        // constructor call above.
        entity.setMainKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setMaterial(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPositionId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAdId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIdeaId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCacheMaterialsDeleteAction(cursor.getInt(offset + 5));
        entity.setExpirationTime(cursor.getLong(offset + 6));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(AdMaterialDB entity, long rowId) {
        // The rowId SQLite assigned is ignored, because the key is the caller's mainKey string.
        return entity.getMainKey();
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset + 0 without building an entity.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Properties of entity AdMaterialDB.*/
    public static class Properties {
        /**
         * Ordinals 0 to 6 must match the column positions used in createTable, bindValues and
         * readEntity; only mainKey is marked as primary key, and the last argument is the SQL
         * column name.
         */
        public final static Property mainKey = new Property(0, String.class, "mainKey", true, "MAIN_KEY");
        public final static Property material = new Property(1, String.class, "material", false, "MATERIAL");
        public final static Property positionId = new Property(2, String.class, "position_id", false, "POSITION_ID");
        public final static Property adId = new Property(3, String.class, "ad_id", false, "AD_ID");
        public final static Property ideaId = new Property(4, String.class, "idea_id", false, "IDEA_ID");
        public final static Property cacheMaterialsDeleteAction = new Property(5, int.class, "cache_materials_delete_action", false, "CACHE_MATERIALS_DELETE_ACTION");
        /**
         * The highest ordinal is 6, matching the seven columns of the table.
         */
        public final static Property expirationTime = new Property(6, long.class, "expiration_time", false, "EXPIRATION_TIME");
    }
}
