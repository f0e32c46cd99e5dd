/*
 * Maps AdIdx objects to and from the 24-column AD_IDX_DB table through greenDAO's AbstractDao,
 * keyed by the MAIN_KEY string. The base class drives it: bindValues fills insert and update
 * statements, readEntity and readKey decode cursor rows, and createTable and dropTable manage the
 * schema. Column position is the one shared rule, since the CREATE TABLE order, the 1-based
 * statement parameters, the 0-based cursor offsets and the Properties ordinals all run through the
 * same sequence. A new column therefore has to be added to every one of them. Numeric flags and
 * settings are stored as NOT NULL INTEGER columns, strings as nullable TEXT.
 */
package com.renvozo.business.ads.core.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import app.ad.data.AdIdx;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import v7.DaoSession2;

/**
 * The String type argument matches the TEXT primary key, so rows are identified by mainKey rather
 * than by the SQLite rowid.
 */
public class AdIdxDBDao extends AbstractDao<AdIdx, String> {

    /**
     * createTable and dropTable repeat this name literally in their SQL, so a rename must touch
     * all three.
     */
    public static final String TABLENAME = "AD_IDX_DB";

    /**
     * Both arguments pass straight to AbstractDao; the class adds no fields of its own.
     */
    public AdIdxDBDao(DaoConfig config, DaoSession2 daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement gains IF NOT EXISTS, so running it against an
        // existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Seven TEXT columns accept NULL; MAIN_KEY and all sixteen INTEGER columns are NOT NULL,
        // and bindValues binds every INTEGER column on every write.
        db.execSQL("CREATE TABLE " + constraint + "\"AD_IDX_DB\" (" +
                "\"MAIN_KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: mainKey
                "\"ORDER_ID\" INTEGER NOT NULL ," + // 1: orderId
                "\"POSITION_ID\" TEXT," + // 2: positionId
                "\"AD_ID\" TEXT," + // 3: adId
                "\"IDEA_ID\" TEXT," + // 4: ideaId
                "\"BEGIN_TIME\" INTEGER NOT NULL ," + // 5: beginTime
                "\"EXPIRATION_TIME\" INTEGER NOT NULL ," + // 6: expirationTime
                "\"UPDATE_TIME\" INTEGER NOT NULL ," + // 7: updateTime
                "\"USABLE_SEGMENTS\" TEXT," + // 8: usableSegments
                "\"EXPIRATION_ACTION\" INTEGER NOT NULL ," + // 9: expirationAction
                "\"IS_SDK\" INTEGER NOT NULL ," + // 10: isSdk
                "\"IS_MTDZ\" INTEGER NOT NULL ," + // 11: isMtdz
                "\"IS_FALLBACK\" INTEGER NOT NULL ," + // 12: isFallback
                "\"IS_CACHE_DATA\" INTEGER NOT NULL ," + // 13: isCacheData
                "\"IS_CACHE_MATERIALS\" INTEGER NOT NULL ," + // 14: isCacheMaterials
                "\"IS_REQUEST\" INTEGER NOT NULL ," + // 15: isRequest
                "\"CACHE_MATERIALS_DELETE_ACTION\" INTEGER NOT NULL ," + // 16: cacheMaterialsDeleteAction
                "\"PARAMS\" TEXT," + // 17: params
                "\"CONCURRENT_NUM\" INTEGER NOT NULL ," + // 18: concurrentNum
                "\"REQUEST_TIMEOUT\" INTEGER NOT NULL ," + // 19: requestTimeout
                "\"PRIORITY\" TEXT," + // 20: priority
                "\"LRU_ID\" TEXT," + // 21: lruId
                "\"PASS_THROUGH_TYPE\" INTEGER NOT NULL ," + // 22: passThroughType
                "\"NEED_LOAD_ALL_MATERIALS\" INTEGER NOT NULL );"); // 23: needLoadAllMaterials
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, execSQL throws if the table is absent; with true the drop is
        // skipped quietly.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AD_IDX_DB\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AdIdx entity) {
        // Statements are reused, so clearing resets every parameter to NULL first; a null string
        // below is stored as NULL simply by leaving its parameter unbound.
        stmt.clearBindings();

        // A null mainKey leaves parameter 1 NULL, which the NOT NULL primary key rejects when the
        // statement runs.
        String mainKey = entity.getMainKey();
        if (mainKey != null) {
            stmt.bindString(1, mainKey);
        }
        // ORDER_ID is bound as a long and read back with getInt, so only values in the int range
        // round-trip unchanged.
        stmt.bindLong(2, entity.getOrderId());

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
        // Parameters 6 to 8 are BEGIN_TIME, EXPIRATION_TIME and UPDATE_TIME, bound in that order
        // and always written.
        stmt.bindLong(6, entity.getBeginTime());
        stmt.bindLong(7, entity.getExpirationTime());
        stmt.bindLong(8, entity.getUpdateTime());

        // USABLE_SEGMENTS is parameter 9, the only TEXT column between the time columns and the
        // run of integer settings.
        String usableSegments = entity.getUsableSegments();
        if (usableSegments != null) {
            stmt.bindString(9, usableSegments);
        }
        // Parameters 10 to 17 are INTEGER columns written unconditionally, so each takes the
        // accessor's value even when it is 0.
        stmt.bindLong(10, entity.getExpirationAction());
        // The is-prefixed values are stored as plain integers rather than booleans; readEntity
        // reads them back with getInt, so any number the entity holds is kept as it is.
        stmt.bindLong(11, entity.getIsSdk());
        stmt.bindLong(12, entity.getIsMtdz());
        stmt.bindLong(13, entity.getIsFallback());
        stmt.bindLong(14, entity.getIsCacheData());
        stmt.bindLong(15, entity.getIsCacheMaterials());
        stmt.bindLong(16, entity.getIsRequest());
        stmt.bindLong(17, entity.getCacheMaterialsDeleteAction());

        // PARAMS is parameter 18; when it is null, the NULL left by clearBindings is what gets
        // stored.
        String params = entity.getParams();
        if (params != null) {
            stmt.bindString(18, params);
        }
        // CONCURRENT_NUM and REQUEST_TIMEOUT, parameters 19 and 20, are always bound.
        stmt.bindLong(19, entity.getConcurrentNum());
        stmt.bindLong(20, entity.getRequestTimeout());

        // The PRIORITY column, parameter 21, is filled from getPriorityString and read back
        // through setPriorityString.
        String priorityString = entity.getPriorityString();
        if (priorityString != null) {
            stmt.bindString(21, priorityString);
        }

        // LRU_ID, parameter 22, comes from getLruBucketId; readEntity uses the matching
        // setLruBucketId.
        String lruBucketId = entity.getLruBucketId();
        if (lruBucketId != null) {
            stmt.bindString(22, lruBucketId);
        }
        // Parameters 23 and 24, PASS_THROUGH_TYPE and NEED_LOAD_ALL_MATERIALS, are the last two of
        // the 24 columns.
        stmt.bindLong(23, entity.getPassThroughType());
        stmt.bindLong(24, entity.getNeedLoadAllMaterials());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, AdIdx entity) {
        // Same bindings as the SQLiteStatement overload, written against greenDAO's database
        // abstraction; the two must stay identical when a column changes.
        stmt.clearBindings();

        String mainKey = entity.getMainKey();
        if (mainKey != null) {
            stmt.bindString(1, mainKey);
        }
        stmt.bindLong(2, entity.getOrderId());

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
        stmt.bindLong(6, entity.getBeginTime());
        stmt.bindLong(7, entity.getExpirationTime());
        stmt.bindLong(8, entity.getUpdateTime());

        String usableSegments = entity.getUsableSegments();
        if (usableSegments != null) {
            stmt.bindString(9, usableSegments);
        }
        stmt.bindLong(10, entity.getExpirationAction());
        stmt.bindLong(11, entity.getIsSdk());
        stmt.bindLong(12, entity.getIsMtdz());
        stmt.bindLong(13, entity.getIsFallback());
        stmt.bindLong(14, entity.getIsCacheData());
        stmt.bindLong(15, entity.getIsCacheMaterials());
        stmt.bindLong(16, entity.getIsRequest());
        stmt.bindLong(17, entity.getCacheMaterialsDeleteAction());

        String params = entity.getParams();
        if (params != null) {
            stmt.bindString(18, params);
        }
        stmt.bindLong(19, entity.getConcurrentNum());
        stmt.bindLong(20, entity.getRequestTimeout());

        String priorityString = entity.getPriorityString();
        if (priorityString != null) {
            stmt.bindString(21, priorityString);
        }

        String lruBucketId = entity.getLruBucketId();
        if (lruBucketId != null) {
            stmt.bindString(22, lruBucketId);
        }
        stmt.bindLong(23, entity.getPassThroughType());
        stmt.bindLong(24, entity.getNeedLoadAllMaterials());
    }

    /** @inheritdoc */
    @Override
    public String getKey(AdIdx entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getMainKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AdIdx entity) {
        // Dereferences entity directly, so it needs a non-null argument; an entity counts as keyed
        // once mainKey is non-null.
        return entity.getMainKey() != null;
    }

    /** @inheritdoc */
    @Override
    public AdIdx readEntity(Cursor cursor, int offset) {
        // Builds a new AdIdx from columns offset + 0 to offset + 23 in schema order. Each TEXT
        // column goes through isNull so a stored NULL becomes null, while the NOT NULL INTEGER
        // columns are read directly with getInt or getLong. With offset 0 the last value read is
        // column 23, NEED_LOAD_ALL_MATERIALS.
        AdIdx entity = new AdIdx(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // mainKey
                cursor.getInt(offset + 1), // orderId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // positionId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // adId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // ideaId
                cursor.getLong(offset + 5), // beginTime
                cursor.getLong(offset + 6), // expirationTime
                cursor.getLong(offset + 7), // updateTime
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // usableSegments
                cursor.getInt(offset + 9), // expirationAction
                cursor.getInt(offset + 10), // isSdk
                cursor.getInt(offset + 11), // isMtdz
                cursor.getInt(offset + 12), // isFallback
                cursor.getInt(offset + 13), // isCacheData
                cursor.getInt(offset + 14), // isCacheMaterials
                cursor.getInt(offset + 15), // isRequest
                cursor.getInt(offset + 16), // cacheMaterialsDeleteAction
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // params
                cursor.getInt(offset + 18), // concurrentNum
                cursor.getInt(offset + 19), // requestTimeout
                cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // priority
                cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // lruId
                cursor.getInt(offset + 22), // passThroughType
                cursor.getInt(offset + 23) // needLoadAllMaterials
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AdIdx entity, int offset) {
        // Overwrites every field of an existing instance from the row in the same order as the
        // constructor call above; both must stay aligned with bindValues.
        entity.setMainKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setOrderId(cursor.getInt(offset + 1));
        entity.setPositionId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAdId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIdeaId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBeginTime(cursor.getLong(offset + 5));
        entity.setExpirationTime(cursor.getLong(offset + 6));
        entity.setUpdateTime(cursor.getLong(offset + 7));
        entity.setUsableSegments(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setExpirationAction(cursor.getInt(offset + 9));
        entity.setIsSdk(cursor.getInt(offset + 10));
        entity.setIsMtdz(cursor.getInt(offset + 11));
        entity.setIsFallback(cursor.getInt(offset + 12));
        entity.setIsCacheData(cursor.getInt(offset + 13));
        entity.setIsCacheMaterials(cursor.getInt(offset + 14));
        entity.setIsRequest(cursor.getInt(offset + 15));
        entity.setCacheMaterialsDeleteAction(cursor.getInt(offset + 16));
        entity.setParams(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setConcurrentNum(cursor.getInt(offset + 18));
        entity.setRequestTimeout(cursor.getInt(offset + 19));
        // PRIORITY feeds setPriorityString and LRU_ID feeds setLruBucketId, the same accessor
        // pairs bindValues reads from.
        entity.setPriorityString(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setLruBucketId(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setPassThroughType(cursor.getInt(offset + 22));
        entity.setNeedLoadAllMaterials(cursor.getInt(offset + 23));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(AdIdx entity, long rowId) {
        // The key is the caller's string, so the rowId SQLite assigned is ignored and the existing
        // mainKey is returned.
        return entity.getMainKey();
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only column offset + 0, the key, without building an entity.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Properties of entity AdIdx.*/
    public static class Properties {
        /**
         * Ordinals 0 to 23 must match the column positions used in createTable, bindValues and
         * readEntity; mainKey alone is flagged as primary key, and the last argument is the SQL
         * column name.
         */
        public final static Property mainKey = new Property(0, String.class, "mainKey", true, "MAIN_KEY");
        /**
         * The entity field is declared int.class and stored in an INTEGER column, which is why
         * readEntity uses getInt for it.
         */
        public final static Property orderId = new Property(1, int.class, "orderId", false, "ORDER_ID");
        public final static Property positionId = new Property(2, String.class, "position_id", false, "POSITION_ID");
        public final static Property adId = new Property(3, String.class, "ad_id", false, "AD_ID");
        public final static Property ideaId = new Property(4, String.class, "idea_id", false, "IDEA_ID");
        public final static Property beginTime = new Property(5, long.class, "begin_time", false, "BEGIN_TIME");
        public final static Property expirationTime = new Property(6, long.class, "expiration_time", false, "EXPIRATION_TIME");
        public final static Property updateTime = new Property(7, long.class, "update_time", false, "UPDATE_TIME");
        public final static Property usableSegments = new Property(8, String.class, "usable_segments", false, "USABLE_SEGMENTS");
        public final static Property expirationAction = new Property(9, int.class, "expiration_action", false, "EXPIRATION_ACTION");
        /**
         * The is-prefixed flags are declared int.class, matching their INTEGER columns and the
         * getInt reads.
         */
        public final static Property isSdk = new Property(10, int.class, "is_sdk", false, "IS_SDK");
        public final static Property isMtdz = new Property(11, int.class, "is_mtdz", false, "IS_MTDZ");
        public final static Property isFallback = new Property(12, int.class, "is_fallback", false, "IS_FALLBACK");
        public final static Property isCacheData = new Property(13, int.class, "is_cache_data", false, "IS_CACHE_DATA");
        public final static Property isCacheMaterials = new Property(14, int.class, "is_cache_materials", false, "IS_CACHE_MATERIALS");
        public final static Property isRequest = new Property(15, int.class, "is_request", false, "IS_REQUEST");
        public final static Property cacheMaterialsDeleteAction = new Property(16, int.class, "cache_materials_delete_action", false, "CACHE_MATERIALS_DELETE_ACTION");
        public final static Property params = new Property(17, String.class, "params", false, "PARAMS");
        public final static Property concurrentNum = new Property(18, int.class, "concurrent_num", false, "CONCURRENT_NUM");
        public final static Property requestTimeout = new Property(19, int.class, "request_timeout", false, "REQUEST_TIMEOUT");
        /**
         * The property is named priority, while the entity reaches this column through
         * getPriorityString and setPriorityString.
         */
        public final static Property priority = new Property(20, String.class, "priority", false, "PRIORITY");
        /**
         * The lru_id property names the LRU_ID column, which the entity reaches through
         * getLruBucketId and setLruBucketId.
         */
        public final static Property lruId = new Property(21, String.class, "lru_id", false, "LRU_ID");
        public final static Property passThroughType = new Property(22, int.class, "pass_through_type", false, "PASS_THROUGH_TYPE");
        /**
         * The highest ordinal is 23, so the table has 24 columns.
         */
        public final static Property needLoadAllMaterials = new Property(23, int.class, "need_load_all_materials", false, "NEED_LOAD_ALL_MATERIALS");
    }

}
