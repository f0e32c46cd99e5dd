/*
 * Maps SearchUserBean objects to rows of the SEARCH_USER_BEAN SQLite table through greenDAO's
 * AbstractDao, keyed by the text uid. The static createTable and dropTable methods build and
 * remove the schema. bindValues writes an entity's sixteen fields into a statement's parameters,
 * and readEntity and readKey turn a cursor row back into an entity or its key. All of them rely on
 * one fixed column order, the ordinal given in Properties: ordinal n is bound at parameter n+1 and
 * read at cursor column offset+n. The key comes from the entity itself, so an insert never assigns
 * one.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.SearchUserBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SEARCH_USER_BEAN".
*/
public class SearchUserBeanDao extends AbstractDao<SearchUserBean, String> {

    /**
     * Same quoted name as the one createTable and dropTable put into their SQL.
     */
    public static final String TABLENAME = "SEARCH_USER_BEAN";

    /**
     * Properties of entity SearchUserBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds its ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal must equal the column's place in createTable, because binding and
         * reading both index by it. Only Uid is flagged as the primary key.
         */
        public final static Property Uid = new Property(0, String.class, "uid", true, "UID");
        public final static Property Screen_name = new Property(1, String.class, "screen_name", false, "SCREEN_NAME");
        public final static Property Avatar_url = new Property(2, String.class, "avatar_url", false, "AVATAR_URL");
        public final static Property Desc = new Property(3, String.class, "desc", false, "DESC");
        public final static Property Friendship_status = new Property(4, int.class, "friendship_status", false, "FRIENDSHIP_STATUS");
        public final static Property Country_id = new Property(5, int.class, "country_id", false, "COUNTRY_ID");
        public final static Property Province_id = new Property(6, int.class, "province_id", false, "PROVINCE_ID");
        public final static Property City_id = new Property(7, int.class, "city_id", false, "CITY_ID");
        /**
         * Fan_count and Identity_time are the only long fields and are read with getLong; the
         * other numeric fields are int and read with getInt.
         */
        public final static Property Fan_count = new Property(8, long.class, "fan_count", false, "FAN_COUNT");
        public final static Property Pingying = new Property(9, String.class, "pingying", false, "PINGYING");
        public final static Property Mt_num = new Property(10, int.class, "mt_num", false, "MT_NUM");
        public final static Property Feed_count = new Property(11, int.class, "feed_count", false, "FEED_COUNT");
        public final static Property Type = new Property(12, int.class, "type", false, "TYPE");
        public final static Property Identity_type = new Property(13, int.class, "identity_type", false, "IDENTITY_TYPE");
        public final static Property Identity_desc = new Property(14, String.class, "identity_desc", false, "IDENTITY_DESC");
        public final static Property Identity_time = new Property(15, long.class, "identity_time", false, "IDENTITY_TIME");
    }

    public SearchUserBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The trailing space keeps the clause apart from the quoted name, giving CREATE TABLE IF
        // NOT EXISTS "SEARCH_USER_BEAN". With false, SQLite raises an error if the table already
        // exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // String columns are TEXT and may be NULL, while every int and long field is INTEGER NOT
        // NULL. UID is TEXT PRIMARY KEY NOT NULL, so a row cannot be stored without a uid.
        db.execSQL("CREATE TABLE " + constraint + "\"SEARCH_USER_BEAN\" (" +
                "\"UID\" TEXT PRIMARY KEY NOT NULL ," + // 0: uid
                "\"SCREEN_NAME\" TEXT," + // 1: screen_name
                "\"AVATAR_URL\" TEXT," + // 2: avatar_url
                "\"DESC\" TEXT," + // 3: desc
                "\"FRIENDSHIP_STATUS\" INTEGER NOT NULL ," + // 4: friendship_status
                "\"COUNTRY_ID\" INTEGER NOT NULL ," + // 5: country_id
                "\"PROVINCE_ID\" INTEGER NOT NULL ," + // 6: province_id
                "\"CITY_ID\" INTEGER NOT NULL ," + // 7: city_id
                "\"FAN_COUNT\" INTEGER NOT NULL ," + // 8: fan_count
                "\"PINGYING\" TEXT," + // 9: pingying
                "\"MT_NUM\" INTEGER NOT NULL ," + // 10: mt_num
                "\"FEED_COUNT\" INTEGER NOT NULL ," + // 11: feed_count
                "\"TYPE\" INTEGER NOT NULL ," + // 12: type
                "\"IDENTITY_TYPE\" INTEGER NOT NULL ," + // 13: identity_type
                "\"IDENTITY_DESC\" TEXT," + // 14: identity_desc
                "\"IDENTITY_TIME\" INTEGER NOT NULL );"); // 15: identity_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an SQL error instead of
        // doing nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SEARCH_USER_BEAN\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, SearchUserBean entity) {
        // A statement can be reused for several entities. Clearing first makes any parameter
        // skipped below, because its string is null, bind as SQL NULL instead of keeping the
        // previous entity's value.
        stmt.clearBindings();
 
        String uid = entity.getUid();
        // A null uid is left unbound, so it is NULL, which the NOT NULL primary key rejects; the
        // entity needs a uid before insert.
        if (uid != null) {
            stmt.bindString(1, uid);
        }
 
        String screen_name = entity.getScreen_name();
        if (screen_name != null) {
            stmt.bindString(2, screen_name);
        }
 
        String avatar_url = entity.getAvatar_url();
        if (avatar_url != null) {
            stmt.bindString(3, avatar_url);
        }
 
        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(4, desc);
        }
        // Primitive fields are bound without a null check at ordinal plus one; for example,
        // friendship_status has ordinal 4 and goes to parameter 5.
        stmt.bindLong(5, entity.getFriendship_status());
        stmt.bindLong(6, entity.getCountry_id());
        stmt.bindLong(7, entity.getProvince_id());
        stmt.bindLong(8, entity.getCity_id());
        stmt.bindLong(9, entity.getFan_count());
 
        String pingying = entity.getPingying();
        if (pingying != null) {
            stmt.bindString(10, pingying);
        }
        stmt.bindLong(11, entity.getMt_num());
        stmt.bindLong(12, entity.getFeed_count());
        stmt.bindLong(13, entity.getType());
        stmt.bindLong(14, entity.getIdentity_type());
 
        String identity_desc = entity.getIdentity_desc();
        if (identity_desc != null) {
            stmt.bindString(15, identity_desc);
        }
        stmt.bindLong(16, entity.getIdentity_time());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, SearchUserBean entity) {
        // Same binding as the SQLiteStatement overload, but for greenDAO's Database wrapper. Both
        // overloads must change together if a column is added or moved.
        stmt.clearBindings();
 
        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(1, uid);
        }
 
        String screen_name = entity.getScreen_name();
        if (screen_name != null) {
            stmt.bindString(2, screen_name);
        }
 
        String avatar_url = entity.getAvatar_url();
        if (avatar_url != null) {
            stmt.bindString(3, avatar_url);
        }
 
        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(4, desc);
        }
        stmt.bindLong(5, entity.getFriendship_status());
        stmt.bindLong(6, entity.getCountry_id());
        stmt.bindLong(7, entity.getProvince_id());
        stmt.bindLong(8, entity.getCity_id());
        stmt.bindLong(9, entity.getFan_count());
 
        String pingying = entity.getPingying();
        if (pingying != null) {
            stmt.bindString(10, pingying);
        }
        stmt.bindLong(11, entity.getMt_num());
        stmt.bindLong(12, entity.getFeed_count());
        stmt.bindLong(13, entity.getType());
        stmt.bindLong(14, entity.getIdentity_type());
 
        String identity_desc = entity.getIdentity_desc();
        if (identity_desc != null) {
            stmt.bindString(15, identity_desc);
        }
        stmt.bindLong(16, entity.getIdentity_time());
    }

    /** @inheritdoc */
    @Override
    public String getKey(SearchUserBean entity) {
        // A null entity yields a null key instead of throwing, which hasKey depends on.
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public SearchUserBean readEntity(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, so the same code can
        // read its columns wherever they start in the row. With offset 0, uid is column 0 and
        // identity_time is column 15. String columns check isNull so that NULL becomes null;
        // numeric columns skip the check because the schema makes them NOT NULL.
        SearchUserBean entity = new SearchUserBean(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // uid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // screen_name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // avatar_url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // desc
            cursor.getInt(offset + 4), // friendship_status
            cursor.getInt(offset + 5), // country_id
            cursor.getInt(offset + 6), // province_id
            cursor.getInt(offset + 7), // city_id
            cursor.getLong(offset + 8), // fan_count
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // pingying
            cursor.getInt(offset + 10), // mt_num
            cursor.getInt(offset + 11), // feed_count
            cursor.getInt(offset + 12), // type
            cursor.getInt(offset + 13), // identity_type
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // identity_desc
            cursor.getLong(offset + 15) // identity_time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SearchUserBean entity, int offset) {
        // Refills an existing entity through its setters, using the same column layout as the
        // constructor-based readEntity; both must keep the same order.
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setScreen_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAvatar_url(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDesc(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFriendship_status(cursor.getInt(offset + 4));
        entity.setCountry_id(cursor.getInt(offset + 5));
        entity.setProvince_id(cursor.getInt(offset + 6));
        entity.setCity_id(cursor.getInt(offset + 7));
        entity.setFan_count(cursor.getLong(offset + 8));
        entity.setPingying(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMt_num(cursor.getInt(offset + 10));
        entity.setFeed_count(cursor.getInt(offset + 11));
        entity.setType(cursor.getInt(offset + 12));
        entity.setIdentity_type(cursor.getInt(offset + 13));
        entity.setIdentity_desc(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setIdentity_time(cursor.getLong(offset + 15));
     }
    
    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column, at the same offset as uid in readEntity.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(SearchUserBean entity, long rowId) {
        // The SQLite rowId is ignored, because the key is the uid the caller supplied. It is
        // returned unchanged and the entity is left as it was.
        return entity.getUid();
    }
    
    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Reports that entities of this type can be changed in place through their setters, as the
        // refilling readEntity does.
        return true;
    }
    

    @Override
    protected final boolean hasKey(SearchUserBean entity) {
        // True for any entity whose uid is non-null; false for a null entity, since getKey returns
        // null for it.
        return getKey(entity) != null;
    }

}
