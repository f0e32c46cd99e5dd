/*
 * Maps AdData objects to and from rows of the AD_DATA_DB SQLite table through greenDAO's
 * AbstractDao, keyed by the string in MAIN_KEY. createTable and dropTable manage the schema. The
 * base class calls bindValues to fill insert and update statements, and readEntity or readKey to
 * turn cursor rows back into objects. Each column has one fixed position shared by the CREATE
 * TABLE text, the 1-based statement parameters, the 0-based cursor offsets and the ordinals in
 * Properties, so adding or moving a column means changing all four together.
 */
package com.renvozo.business.ads.core.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import app.ad.data.AdData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import v7.DaoSession2;

/**
 * The String type argument is the key type and matches the TEXT primary key, so rows are
 * identified by mainKey rather than by the SQLite rowid.
 */
public class AdDataDBDao extends AbstractDao<AdData, String> {

    /**
     * The generated SQL in createTable and dropTable spells this name out literally, so renaming
     * the table means changing all three places.
     */
    public static final String TABLENAME = "AD_DATA_DB";

    /**
     * Both arguments go straight to AbstractDao; this class keeps no state of its own beyond what
     * the base class holds.
     */
    public AdDataDBDao(DaoConfig config, DaoSession2 daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing schema does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only MAIN_KEY and the two INTEGER time columns are NOT NULL; the six TEXT columns accept
        // NULL, which is how null strings from the entity are stored.
        db.execSQL("CREATE TABLE " + constraint + "\"AD_DATA_DB\" (" +
                "\"MAIN_KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: mainKey
                "\"EXPIRATION_TIME\" INTEGER NOT NULL ," + // 1: expirationTime
                "\"UPDATE_TIME\" INTEGER NOT NULL ," + // 2: updateTime
                "\"POSITION_ID\" TEXT," + // 3: positionId
                "\"AD_ID\" TEXT," + // 4: adId
                "\"IDEA_ID\" TEXT," + // 5: ideaId
                "\"AD_DATA_INFO\" TEXT," + // 6: adDataInfo
                "\"LRU_ID\" TEXT," + // 7: lruId
                "\"AD_MATERIAL_LIST\" TEXT);"); // 8: adMaterialList
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw; with true
        // the statement is skipped quietly.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AD_DATA_DB\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AdData entity) {
        // Statements are reused from row to row, so clearing first resets every parameter to NULL;
        // each null string below is then stored as NULL just by not binding it, instead of keeping
        // the previous row's value.
        stmt.clearBindings();

        // A null mainKey leaves parameter 1 NULL, which the NOT NULL primary key rejects when the
        // statement runs.
        String mainKey = entity.getMainKey();
        if (mainKey != null) {
            stmt.bindString(1, mainKey);
        }
        // Parameter indexes are 1-based and follow column order, so 2 is EXPIRATION_TIME and 3 is
        // UPDATE_TIME; both long values are always bound.
        stmt.bindLong(2, entity.getExpirationTime());
        // UPDATE_TIME is filled from getBeginTime, and readEntity writes the same column back
        // through setBeginTime, so the value round-trips under that accessor pair.
        stmt.bindLong(3, entity.getBeginTime());

        String positionId = entity.getPositionId();
        if (positionId != null) {
            stmt.bindString(4, positionId);
        }

        String adId = entity.getAdId();
        if (adId != null) {
            stmt.bindString(5, adId);
        }

        String ideaId = entity.getIdeaId();
        if (ideaId != null) {
            stmt.bindString(6, ideaId);
        }

        // AD_DATA_INFO, parameter 7, takes getMaterialUrl; readEntity returns it through
        // setMaterialUrl.
        String materialUrl = entity.getMaterialUrl();
        if (materialUrl != null) {
            stmt.bindString(7, materialUrl);
        }

        // LRU_ID, parameter 8, takes getUsableSegments.
        String usableSegments = entity.getUsableSegments();
        if (usableSegments != null) {
            stmt.bindString(8, usableSegments);
        }

        // AD_MATERIAL_LIST, parameter 9, takes getPositionType; this is the last of the nine
        // columns.
        String positionType = entity.getPositionType();
        if (positionType != null) {
            stmt.bindString(9, positionType);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, AdData entity) {
        // Same bindings as the SQLiteStatement overload, written against greenDAO's database
        // abstraction; both must change together when a column is added or moved.
        stmt.clearBindings();

        String mainKey = entity.getMainKey();
        if (mainKey != null) {
            stmt.bindString(1, mainKey);
        }
        stmt.bindLong(2, entity.getExpirationTime());
        stmt.bindLong(3, entity.getBeginTime());

        String positionId = entity.getPositionId();
        if (positionId != null) {
            stmt.bindString(4, positionId);
        }

        String adId = entity.getAdId();
        if (adId != null) {
            stmt.bindString(5, adId);
        }

        String ideaId = entity.getIdeaId();
        if (ideaId != null) {
            stmt.bindString(6, ideaId);
        }

        String materialUrl = entity.getMaterialUrl();
        if (materialUrl != null) {
            stmt.bindString(7, materialUrl);
        }

        String usableSegments = entity.getUsableSegments();
        if (usableSegments != null) {
            stmt.bindString(8, usableSegments);
        }

        String positionType = entity.getPositionType();
        if (positionType != null) {
            stmt.bindString(9, positionType);
        }
    }

    /** @inheritdoc */
    @Override
    public String getKey(AdData entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getMainKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AdData entity) {
        // Unlike getKey, this dereferences entity directly, so it needs a non-null argument; an
        // entity counts as keyed as soon as mainKey is set.
        return entity.getMainKey() != null;
    }

    /** @inheritdoc */
    @Override
    public AdData readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward, so the base class can decode this entity from a row
        // whose columns do not start at index 0; each TEXT column is checked with isNull first so
        // a stored NULL comes back as null.
        AdData entity = new AdData(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // mainKey
                cursor.getLong(offset + 1), // expirationTime
                cursor.getLong(offset + 2), // updateTime
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // positionId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // adId
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // ideaId
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // adDataInfo
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // lruId
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // adMaterialList
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AdData entity, int offset) {
        // Refills an existing instance in the same column order: column 2 goes to setBeginTime and
        // columns 6 to 8 go to setMaterialUrl, setUsableSegments and setPositionType, mirroring
        // bindValues.
        entity.setMainKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setExpirationTime(cursor.getLong(offset + 1));
        entity.setBeginTime(cursor.getLong(offset + 2));
        entity.setPositionId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAdId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIdeaId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMaterialUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUsableSegments(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPositionType(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(AdData entity, long rowId) {
        // The key is the string the caller supplied, so the rowId SQLite assigned is ignored and
        // the existing mainKey is returned.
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

    /** Properties of entity AdData.*/
    public static class Properties {
        /**
         * Ordinals 0 to 8 must equal the column positions used in createTable, bindValues and
         * readEntity; only mainKey is flagged as primary key, and the last argument is the SQL
         * column name.
         */
        public final static Property mainKey = new Property(0, String.class, "mainKey", true, "MAIN_KEY");
        public final static Property expirationTime = new Property(1, long.class, "expiration_time", false, "EXPIRATION_TIME");
        /**
         * The update_time property names the UPDATE_TIME column, which the entity reaches through
         * getBeginTime and setBeginTime.
         */
        public final static Property updateTime = new Property(2, long.class, "update_time", false, "UPDATE_TIME");
        public final static Property positionId = new Property(3, String.class, "position_id", false, "POSITION_ID");
        public final static Property adId = new Property(4, String.class, "ad_id", false, "AD_ID");
        public final static Property ideaId = new Property(5, String.class, "idea_id", false, "IDEA_ID");
        public final static Property adDataInfo = new Property(6, String.class, "ad_data_info", false, "AD_DATA_INFO");
        public final static Property lruId = new Property(7, String.class, "lru_id", false, "LRU_ID");
        public final static Property adMaterialList = new Property(8, String.class, "ad_material_list", false, "AD_MATERIAL_LIST");
    }

}
