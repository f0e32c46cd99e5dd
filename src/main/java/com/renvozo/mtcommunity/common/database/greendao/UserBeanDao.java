/*
 * Maps UserBean objects to rows of the USER_BEAN SQLite table for greenDAO's AbstractDao.
 * createTable and dropTable are static helpers that run DDL against a Database. On writes the base
 * class calls bindValues to fill the insert or update statement, then updateKeyAfterInsert with
 * the new row id; on reads it calls readEntity or readKey on cursor rows. Every method follows one
 * fixed order of 37 columns: the field at schema position and Properties ordinal n is read from
 * cursor column offset + n and bound to statement parameter n + 1. A column change must be made at
 * the same position in each method, or values land in the wrong fields.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.UserBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * The Long type parameter is the key type that getKey, readKey and updateKeyAfterInsert return,
 * taken from the uid stored in column _id.
 */
public class UserBeanDao extends AbstractDao<UserBean, Long> {

    /**
     * Must match the quoted table name that createTable and dropTable spell out literally, so a
     * rename has to touch all three.
     */
    public static final String TABLENAME = "USER_BEAN";

    /**
     * The config supplies the table metadata, and daoSession is handed to AbstractDao so this DAO
     * belongs to that session.
     */
    public UserBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and does nothing when
     * the table already exists; with false, SQLite raises an error for an existing table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // The trailing space keeps IF NOT EXISTS apart from the quoted table name that follows.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Each trailing // n marks position n, the same number used by Properties and readEntity,
        // bound as parameter n + 1. _id is INTEGER PRIMARY KEY, which SQLite treats as the rowid.
        // String fields are nullable TEXT, while numeric and boolean fields are INTEGER NOT NULL
        // because bindValues binds them on every write.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0:
                "\"SCREEN_NAME\" TEXT," + // 1:
                "\"AVATAR_URL\" TEXT," + // 2:
                "\"GENDER\" TEXT," + // 3:
                "\"BIRTHDAY\" INTEGER NOT NULL ," + // 4:
                "\"COUNTRY_ID\" INTEGER NOT NULL ," + // 5:
                "\"PROVINCE_ID\" INTEGER NOT NULL ," + // 6:
                "\"CITY_ID\" INTEGER NOT NULL ," + // 7:
                "\"FAN_COUNT\" INTEGER NOT NULL ," + // 8:
                "\"FOLLOWER_COUNT\" INTEGER NOT NULL ," + // 9:
                "\"DESC\" TEXT," + // 10:
                "\"LAST_UPDATE_TIME\" INTEGER NOT NULL ," + // 11:
                "\"CREATE_TIME\" INTEGER NOT NULL ," + // 12:
                "\"FEED_COUNT\" INTEGER NOT NULL ," + // 13:
                "\"MAGAZINE_COUNT\" INTEGER NOT NULL ," + // 14:
                "\"FRIENDSHIP_STATUS\" INTEGER NOT NULL ," + // 15:
                "\"PORTAL_TYPE\" INTEGER NOT NULL ," + // 16:
                "\"PORTAL_ICON\" TEXT," + // 17:
                "\"PORTAL_URL\" TEXT," + // 18:
                "\"AGE\" INTEGER NOT NULL ," + // 19:
                "\"CONSTELLATION\" TEXT," + // 20:
                "\"TYPE\" INTEGER NOT NULL ," + // 21:
                "\"IS_INVITED\" INTEGER NOT NULL ," + // 22:
                "\"FEED_LIKE_COUNT\" INTEGER NOT NULL ," + // 23:
                "\"MT_NUM\" INTEGER NOT NULL ," + // 24:
                "\"BACKGROUND_URL\" TEXT," + // 25:
                "\"IS_PRESET\" INTEGER NOT NULL ," + // 26:
                "\"BE_LIKE_COUNT\" INTEGER NOT NULL ," + // 27:
                "\"INVITE_STATUS\" INTEGER NOT NULL ," + // 28:
                "\"LANDMARK_COUNT\" INTEGER NOT NULL ," + // 29:
                "\"LANDMARK_RANKING\" TEXT," + // 30:
                "\"HAVE_UNLOCK_LANDMARK\" INTEGER NOT NULL ," + // 31:
                "\"IDENTITY_TYPE\" INTEGER NOT NULL ," + // 32:
                "\"IDENTITY_DESC\" TEXT," + // 33:
                "\"FAVORITES_COUNT\" INTEGER NOT NULL ," + // 34:
                "\"FEED_FAVORITES_COUNT\" INTEGER NOT NULL ," + // 35:
                "\"CORE\" INTEGER NOT NULL );"); // 36:
    }

    /**
     * With ifExists false, dropping a missing table fails with an SQLite error; with true it is
     * skipped without error.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_BEAN\"";
        db.execSQL(sql);
    }

    /**
     * Fills an Android SQLiteStatement for an insert or update, binding the field at position n to
     * parameter n + 1, since SQL parameters count from 1.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UserBean entity) {
        // Clearing first resets every parameter to NULL. A null string is then simply not bound
        // and writes NULL, instead of the value left by the previous entity when the statement is
        // reused.
        stmt.clearBindings();

        // Parameter 1 is _id. The uid is always bound, so the row id comes from the entity rather
        // than being chosen by SQLite.
        stmt.bindLong(1, entity.getUid());

        // Strings are bound only when non-null. Skipping the bind leaves the NULL set by
        // clearBindings, which the TEXT columns accept.
        String screen_name = entity.getScreen_name();
        if (screen_name != null) {
            stmt.bindString(2, screen_name);
        }

        String avatar_url = entity.getAvatar_url();
        if (avatar_url != null) {
            stmt.bindString(3, avatar_url);
        }

        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(4, gender);
        }
        // Numeric fields fill NOT NULL columns and are bound on every call; for example, birthday
        // at position 4 goes to parameter 5.
        stmt.bindLong(5, entity.getBirthday());
        stmt.bindLong(6, entity.getCountry_id());
        stmt.bindLong(7, entity.getProvince_id());
        stmt.bindLong(8, entity.getCity_id());
        stmt.bindLong(9, entity.getFan_count());
        stmt.bindLong(10, entity.getFollower_count());

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(11, desc);
        }
        stmt.bindLong(12, entity.getLast_update_time());
        stmt.bindLong(13, entity.getCreate_time());
        stmt.bindLong(14, entity.getFeed_count());
        stmt.bindLong(15, entity.getMagazine_count());
        stmt.bindLong(16, entity.getFriendship_status());
        stmt.bindLong(17, entity.getPortal_type());

        String portal_icon = entity.getPortal_icon();
        if (portal_icon != null) {
            stmt.bindString(18, portal_icon);
        }

        String portal_url = entity.getPortal_url();
        if (portal_url != null) {
            stmt.bindString(19, portal_url);
        }
        stmt.bindLong(20, entity.getAge());

        String constellation = entity.getConstellation();
        if (constellation != null) {
            stmt.bindString(21, constellation);
        }
        stmt.bindLong(22, entity.getType());
        stmt.bindLong(23, entity.getIs_invited());
        stmt.bindLong(24, entity.getFeed_like_count());
        stmt.bindLong(25, entity.getMt_num());

        String background_url = entity.getBackground_url();
        if (background_url != null) {
            stmt.bindString(26, background_url);
        }
        stmt.bindLong(27, entity.getIs_preset());
        stmt.bindLong(28, entity.getBe_like_count());
        stmt.bindLong(29, entity.getInvite_status());
        stmt.bindLong(30, entity.getLandmark_count());

        String landmark_ranking = entity.getLandmark_ranking();
        if (landmark_ranking != null) {
            stmt.bindString(31, landmark_ranking);
        }
        stmt.bindLong(32, entity.getHave_unlock_landmark());
        stmt.bindLong(33, entity.getIdentity_type());

        String identity_desc = entity.getIdentity_desc();
        if (identity_desc != null) {
            stmt.bindString(34, identity_desc);
        }
        stmt.bindLong(35, entity.getFavorites_count());
        stmt.bindLong(36, entity.getFeed_favorites_count());
        // The boolean is stored as integer 1 for true and 0 for false, and readEntity turns it
        // back with getShort != 0.
        stmt.bindLong(37, entity.getCore() ? 1L : 0L);
    }

    /**
     * Makes the same bindings as the SQLiteStatement overload, through greenDAO's Database
     * abstraction. Both must list the same parameters in the same order, or one write path stores
     * fields in the wrong columns.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, UserBean entity) {
        stmt.clearBindings();

        stmt.bindLong(1, entity.getUid());

        String screen_name = entity.getScreen_name();
        if (screen_name != null) {
            stmt.bindString(2, screen_name);
        }

        String avatar_url = entity.getAvatar_url();
        if (avatar_url != null) {
            stmt.bindString(3, avatar_url);
        }

        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(4, gender);
        }
        stmt.bindLong(5, entity.getBirthday());
        stmt.bindLong(6, entity.getCountry_id());
        stmt.bindLong(7, entity.getProvince_id());
        stmt.bindLong(8, entity.getCity_id());
        stmt.bindLong(9, entity.getFan_count());
        stmt.bindLong(10, entity.getFollower_count());

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(11, desc);
        }
        stmt.bindLong(12, entity.getLast_update_time());
        stmt.bindLong(13, entity.getCreate_time());
        stmt.bindLong(14, entity.getFeed_count());
        stmt.bindLong(15, entity.getMagazine_count());
        stmt.bindLong(16, entity.getFriendship_status());
        stmt.bindLong(17, entity.getPortal_type());

        String portal_icon = entity.getPortal_icon();
        if (portal_icon != null) {
            stmt.bindString(18, portal_icon);
        }

        String portal_url = entity.getPortal_url();
        if (portal_url != null) {
            stmt.bindString(19, portal_url);
        }
        stmt.bindLong(20, entity.getAge());

        String constellation = entity.getConstellation();
        if (constellation != null) {
            stmt.bindString(21, constellation);
        }
        stmt.bindLong(22, entity.getType());
        stmt.bindLong(23, entity.getIs_invited());
        stmt.bindLong(24, entity.getFeed_like_count());
        stmt.bindLong(25, entity.getMt_num());

        String background_url = entity.getBackground_url();
        if (background_url != null) {
            stmt.bindString(26, background_url);
        }
        stmt.bindLong(27, entity.getIs_preset());
        stmt.bindLong(28, entity.getBe_like_count());
        stmt.bindLong(29, entity.getInvite_status());
        stmt.bindLong(30, entity.getLandmark_count());

        String landmark_ranking = entity.getLandmark_ranking();
        if (landmark_ranking != null) {
            stmt.bindString(31, landmark_ranking);
        }
        stmt.bindLong(32, entity.getHave_unlock_landmark());
        stmt.bindLong(33, entity.getIdentity_type());

        String identity_desc = entity.getIdentity_desc();
        if (identity_desc != null) {
            stmt.bindString(34, identity_desc);
        }
        stmt.bindLong(35, entity.getFavorites_count());
        stmt.bindLong(36, entity.getFeed_favorites_count());
        stmt.bindLong(37, entity.getCore() ? 1L : 0L);
    }

    /**
     * Returns the uid boxed as Long; a null entity gives null rather than an exception.
     */
    @Override
    public Long getKey(UserBean entity) {
        if (entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    /**
     * Builds a new UserBean from a cursor row, reading position n at column offset + n. The offset
     * lets the entity's columns start partway into a wider row: with offset 5 the uid comes from
     * column 5 and screen_name from column 6.
     */
    @Override
    public UserBean readEntity(Cursor cursor, int offset) {
        // The index of each nullable TEXT column is computed once because it is used twice, in the
        // isNull check and in getString.
        int screenNameIndex = offset + 1;
        int avatarUrlIndex = offset + 2;
        int genderIndex = offset + 3;
        int descIndex = offset + 10;
        int portalIconIndex = offset + 17;
        int portalUrlIndex = offset + 18;
        int constellationIndex = offset + 20;
        int backgroundUrlIndex = offset + 25;
        int landmarkRankingIndex = offset + 30;
        int identityDescIndex = offset + 33;
        // Arguments follow the constructor's parameter order, positions 0 to 36. isNull checks
        // turn SQL NULL into a Java null for strings, while NOT NULL numeric columns are read
        // directly with getLong or getInt, following each field's declared Java type.
        UserBean entity = new UserBean(
                cursor.getLong(offset + 0),
                cursor.isNull(screenNameIndex) ? null : cursor.getString(screenNameIndex),
                cursor.isNull(avatarUrlIndex) ? null : cursor.getString(avatarUrlIndex),
                cursor.isNull(genderIndex) ? null : cursor.getString(genderIndex),
                cursor.getLong(offset + 4),
                cursor.getInt(offset + 5),
                cursor.getInt(offset + 6),
                cursor.getInt(offset + 7),
                cursor.getInt(offset + 8),
                cursor.getInt(offset + 9),
                cursor.isNull(descIndex) ? null : cursor.getString(descIndex),
                cursor.getInt(offset + 11),
                cursor.getLong(offset + 12),
                cursor.getInt(offset + 13),
                cursor.getInt(offset + 14),
                cursor.getInt(offset + 15),
                cursor.getInt(offset + 16),
                cursor.isNull(portalIconIndex) ? null : cursor.getString(portalIconIndex),
                cursor.isNull(portalUrlIndex) ? null : cursor.getString(portalUrlIndex),
                cursor.getInt(offset + 19),
                cursor.isNull(constellationIndex) ? null : cursor.getString(constellationIndex),
                cursor.getInt(offset + 21),
                cursor.getInt(offset + 22),
                cursor.getInt(offset + 23),
                cursor.getLong(offset + 24),
                cursor.isNull(backgroundUrlIndex) ? null : cursor.getString(backgroundUrlIndex),
                cursor.getInt(offset + 26),
                cursor.getInt(offset + 27),
                cursor.getInt(offset + 28),
                cursor.getInt(offset + 29),
                cursor.isNull(landmarkRankingIndex) ? null : cursor.getString(landmarkRankingIndex),
                cursor.getInt(offset + 31),
                cursor.getInt(offset + 32),
                cursor.isNull(identityDescIndex) ? null : cursor.getString(identityDescIndex),
                cursor.getInt(offset + 34),
                cursor.getInt(offset + 35),
                cursor.getShort(offset + 36) != 0);
        return entity;
    }

    /**
     * Overwrites every field of an existing entity from the row, with the same offset + n rule as
     * the other readEntity, so both overloads must stay in step with the column order.
     */
    @Override
    public void readEntity(Cursor cursor, UserBean entity, int offset) {
        entity.setUid(cursor.getLong(offset + 0));

        int screenNameIndex = offset + 1;
        entity.setScreen_name(cursor.isNull(screenNameIndex) ? null : cursor.getString(screenNameIndex));

        int avatarUrlIndex = offset + 2;
        entity.setAvatar_url(cursor.isNull(avatarUrlIndex) ? null : cursor.getString(avatarUrlIndex));

        int genderIndex = offset + 3;
        entity.setGender(cursor.isNull(genderIndex) ? null : cursor.getString(genderIndex));
        entity.setBirthday(cursor.getLong(offset + 4));
        entity.setCountry_id(cursor.getInt(offset + 5));
        entity.setProvince_id(cursor.getInt(offset + 6));
        entity.setCity_id(cursor.getInt(offset + 7));
        entity.setFan_count(cursor.getInt(offset + 8));
        entity.setFollower_count(cursor.getInt(offset + 9));

        int descIndex = offset + 10;
        entity.setDesc(cursor.isNull(descIndex) ? null : cursor.getString(descIndex));
        entity.setLast_update_time(cursor.getInt(offset + 11));
        entity.setCreate_time(cursor.getLong(offset + 12));
        entity.setFeed_count(cursor.getInt(offset + 13));
        entity.setMagazine_count(cursor.getInt(offset + 14));
        entity.setFriendship_status(cursor.getInt(offset + 15));
        entity.setPortal_type(cursor.getInt(offset + 16));

        int portalIconIndex = offset + 17;
        entity.setPortal_icon(cursor.isNull(portalIconIndex) ? null : cursor.getString(portalIconIndex));

        int portalUrlIndex = offset + 18;
        entity.setPortal_url(cursor.isNull(portalUrlIndex) ? null : cursor.getString(portalUrlIndex));
        entity.setAge(cursor.getInt(offset + 19));

        int constellationIndex = offset + 20;
        entity.setConstellation(cursor.isNull(constellationIndex) ? null : cursor.getString(constellationIndex));
        entity.setType(cursor.getInt(offset + 21));
        entity.setIs_invited(cursor.getInt(offset + 22));
        entity.setFeed_like_count(cursor.getInt(offset + 23));
        entity.setMt_num(cursor.getLong(offset + 24));

        int backgroundUrlIndex = offset + 25;
        entity.setBackground_url(cursor.isNull(backgroundUrlIndex) ? null : cursor.getString(backgroundUrlIndex));
        entity.setIs_preset(cursor.getInt(offset + 26));
        entity.setBe_like_count(cursor.getInt(offset + 27));
        entity.setInvite_status(cursor.getInt(offset + 28));
        entity.setLandmark_count(cursor.getInt(offset + 29));

        int landmarkRankingIndex = offset + 30;
        entity.setLandmark_ranking(cursor.isNull(landmarkRankingIndex) ? null : cursor.getString(landmarkRankingIndex));
        entity.setHave_unlock_landmark(cursor.getInt(offset + 31));
        entity.setIdentity_type(cursor.getInt(offset + 32));

        int identityDescIndex = offset + 33;
        entity.setIdentity_desc(cursor.isNull(identityDescIndex) ? null : cursor.getString(identityDescIndex));
        entity.setFavorites_count(cursor.getInt(offset + 34));
        entity.setFeed_favorites_count(cursor.getInt(offset + 35));
        // Any non-zero stored value reads as true, so the 1 written by bindValues comes back as
        // true and 0 as false.
        entity.setCore(cursor.getShort(offset + 36) != 0);
    }

    /**
     * Runs after an insert with the SQLite row id. Because _id is INTEGER PRIMARY KEY and
     * therefore the rowid, that id equals the uid bound as parameter 1: inserting uid 42 gives
     * rowId 42, and setting it back leaves the entity's uid at 42.
     */
    @Override
    protected final Long updateKeyAfterInsert(UserBean entity, long rowId) {
        entity.setUid(rowId);
        return rowId;
    }

    /**
     * Reads only the _id from column offset + 0, so the base class can get a row's key without
     * building a whole entity.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    /**
     * Returning true lets the base class run updates on existing USER_BEAN rows as well as inserts
     * and deletes.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Properties of entity UserBean.
     * Can be used for referencing column names.
     */
    public static class Properties {

        /**
         * Each Property holds the ordinal, Java type, field name, primary-key flag and column
         * name, and the ordinal must equal the schema position and cursor offset used above. Only
         * Uid is flagged as the key, and it maps to column _id rather than a UID column.
         */
        public final static Property Uid = new Property(0, long.class, "uid", true, "_id");

        /**
         * String properties such as this one map to nullable TEXT columns, and readEntity gives
         * null for them when the column holds SQL NULL.
         */
        public final static Property Screen_name = new Property(1, String.class, "screen_name", false, "SCREEN_NAME");

        public final static Property Avatar_url = new Property(2, String.class, "avatar_url", false, "AVATAR_URL");

        public final static Property Gender = new Property(3, String.class, "gender", false, "GENDER");

        public final static Property Birthday = new Property(4, long.class, "birthday", false, "BIRTHDAY");

        public final static Property Country_id = new Property(5, int.class, "country_id", false, "COUNTRY_ID");

        public final static Property Province_id = new Property(6, int.class, "province_id", false, "PROVINCE_ID");

        public final static Property City_id = new Property(7, int.class, "city_id", false, "CITY_ID");

        public final static Property Fan_count = new Property(8, int.class, "fan_count", false, "FAN_COUNT");

        public final static Property Follower_count = new Property(9, int.class, "follower_count", false, "FOLLOWER_COUNT");

        public final static Property Desc = new Property(10, String.class, "desc", false, "DESC");

        public final static Property Last_update_time = new Property(11, int.class, "last_update_time", false, "LAST_UPDATE_TIME");

        public final static Property Create_time = new Property(12, long.class, "create_time", false, "CREATE_TIME");

        public final static Property Feed_count = new Property(13, int.class, "feed_count", false, "FEED_COUNT");

        public final static Property Magazine_count = new Property(14, int.class, "magazine_count", false, "MAGAZINE_COUNT");

        public final static Property Friendship_status = new Property(15, int.class, "friendship_status", false, "FRIENDSHIP_STATUS");

        public final static Property Portal_type = new Property(16, int.class, "portal_type", false, "PORTAL_TYPE");

        public final static Property Portal_icon = new Property(17, String.class, "portal_icon", false, "PORTAL_ICON");

        public final static Property Portal_url = new Property(18, String.class, "portal_url", false, "PORTAL_URL");

        public final static Property Age = new Property(19, int.class, "age", false, "AGE");

        public final static Property Constellation = new Property(20, String.class, "constellation", false, "CONSTELLATION");

        public final static Property Type = new Property(21, int.class, "type", false, "TYPE");

        public final static Property Is_invited = new Property(22, int.class, "is_invited", false, "IS_INVITED");

        public final static Property Feed_like_count = new Property(23, int.class, "feed_like_count", false, "FEED_LIKE_COUNT");

        public final static Property Mt_num = new Property(24, long.class, "mt_num", false, "MT_NUM");

        public final static Property Background_url = new Property(25, String.class, "background_url", false, "BACKGROUND_URL");

        public final static Property Is_preset = new Property(26, int.class, "is_preset", false, "IS_PRESET");

        public final static Property Be_like_count = new Property(27, int.class, "be_like_count", false, "BE_LIKE_COUNT");

        public final static Property Invite_status = new Property(28, int.class, "invite_status", false, "INVITE_STATUS");

        public final static Property Landmark_count = new Property(29, int.class, "landmark_count", false, "LANDMARK_COUNT");

        public final static Property Landmark_ranking = new Property(30, String.class, "landmark_ranking", false, "LANDMARK_RANKING");

        public final static Property Have_unlock_landmark = new Property(31, int.class, "have_unlock_landmark", false, "HAVE_UNLOCK_LANDMARK");

        public final static Property Identity_type = new Property(32, int.class, "identity_type", false, "IDENTITY_TYPE");

        public final static Property Identity_desc = new Property(33, String.class, "identity_desc", false, "IDENTITY_DESC");

        public final static Property Favorites_count = new Property(34, int.class, "favorites_count", false, "FAVORITES_COUNT");

        public final static Property Feed_favorites_count = new Property(35, int.class, "feed_favorites_count", false, "FEED_FAVORITES_COUNT");

        /**
         * Declared boolean.class but stored in an INTEGER column as 1 or 0, as bindValues writes
         * it.
         */
        public final static Property Core = new Property(36, boolean.class, "core", false, "CORE");
    }

    /**
     * Checks for a key through getKey, so a null entity counts as having no key.
     */
    @Override
    protected final boolean hasKey(UserBean entity) {
        return getKey(entity) != null;
    }

}
