/*
 * Maps MagazineBean objects to the MAGAZINE_BEAN SQLite table for greenDAO, keyed by a
 * caller-supplied text key. Properties fixes the seventeen field ordinals, which serve both as
 * cursor offsets and, plus one, as statement bind indexes, so createTable, both bindValues
 * overloads and both readEntity methods must list the columns in the same order. Insert and update
 * statements are filled by bindValues, rows become entities through readEntity, and readKey
 * extracts only the key. The DaoSession given to the constructor is kept and handed to each entity
 * the base class attaches.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.MagazineBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.DatabaseStatement;

public class MagazineBeanDao extends AbstractDao<MagazineBean, String> {

    public static final String TABLENAME = "MAGAZINE_BEAN";

    /**
     * Properties of entity MagazineBean.
     */
    public static class Properties {
        /**
         * The primary key is a String in column KEY rather than a rowid alias, so SQLite's row id
         * has no bearing on it.
         */
        public final static Property key = new Property(0, String.class, "key", true, "KEY");
        public final static Property position = new Property(1, int.class, "position", false, "POSITION");
        /**
         * dataType, magazine_id and editorId are Java longs read with getLong; the other numeric
         * fields are ints read with getInt.
         */
        public final static Property dataType = new Property(2, long.class, "dataType", false, "DATA_TYPE");
        public final static Property magazineId = new Property(3, long.class, "magazine_id", false, "MAGAZINE_ID");
        public final static Property name = new Property(4, String.class, "name", false, "NAME");
        public final static Property coverNameUrl = new Property(5, String.class, "cover_name_url", false, "COVER_NAME_URL");
        public final static Property desc = new Property(6, String.class, "desc", false, "DESC");
        public final static Property coverUrl = new Property(7, String.class, "cover_url", false, "COVER_URL");
        public final static Property followerCount = new Property(8, int.class, "follower_count", false, "FOLLOWER_COUNT");
        public final static Property followerName = new Property(9, String.class, "follower_name", false, "FOLLOWER_NAME");
        public final static Property feedCount = new Property(10, int.class, "feed_count", false, "FEED_COUNT");
        /**
         * is_followed, can_follow and can_contribute are kept as ints in INTEGER NOT NULL columns;
         * this class does not interpret their values.
         */
        public final static Property isFollowed = new Property(11, int.class, "is_followed", false, "IS_FOLLOWED");
        public final static Property canFollow = new Property(12, int.class, "can_follow", false, "CAN_FOLLOW");
        public final static Property canContribute = new Property(13, int.class, "can_contribute", false, "CAN_CONTRIBUTE");
        public final static Property editorId = new Property(14, long.class, "editorId", false, "EDITOR_ID");
        public final static Property backgroundUrl = new Property(15, String.class, "background_url", false, "BACKGROUND_URL");
        public final static Property type = new Property(16, int.class, "type", false, "TYPE");
    }

    /**
     * Held only so attachEntity can pass it to each bean; the base class receives the same session
     * through super.
     */
    private DaoSession daoSession;


    public MagazineBeanDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // KEY is TEXT PRIMARY KEY NOT NULL. Since bindValues leaves a null key unbound (NULL),
        // inserting a bean without a key fails with a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "\"MAGAZINE_BEAN\" (" +
                "\"KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "\"POSITION\" INTEGER NOT NULL ," + // 1: position
                "\"DATA_TYPE\" INTEGER NOT NULL ," + // 2: dataType
                "\"MAGAZINE_ID\" INTEGER NOT NULL ," + // 3: magazine_id
                "\"NAME\" TEXT," + // 4: name
                "\"COVER_NAME_URL\" TEXT," + // 5: cover_name_url
                "\"DESC\" TEXT," + // 6: desc
                "\"COVER_URL\" TEXT," + // 7: cover_url
                "\"FOLLOWER_COUNT\" INTEGER NOT NULL ," + // 8: follower_count
                "\"FOLLOWER_NAME\" TEXT," + // 9: follower_name
                "\"FEED_COUNT\" INTEGER NOT NULL ," + // 10: feed_count
                "\"IS_FOLLOWED\" INTEGER NOT NULL ," + // 11: is_followed
                "\"CAN_FOLLOW\" INTEGER NOT NULL ," + // 12: can_follow
                "\"CAN_CONTRIBUTE\" INTEGER NOT NULL ," + // 13: can_contribute
                "\"EDITOR_ID\" INTEGER NOT NULL ," + // 14: editorId
                "\"BACKGROUND_URL\" TEXT," + // 15: background_url
                "\"TYPE\" INTEGER NOT NULL );"); // 16: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MAGAZINE_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void attachEntity(MagazineBean entity) {
        // The base class attaches the entity first, then the stored session is handed to the bean.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MagazineBean entity) {
        // Statements can be reused across beans. Clearing first keeps a null text field from
        // inheriting the previous bean's bound value.
        stmt.clearBindings();

        // Only the six text fields are bound conditionally. Every int and long field is bound
        // unconditionally, so a default of 0 is written as 0, not NULL.
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }
        // The bind index is the ordinal plus one: position has ordinal 1 and goes to parameter 2.
        stmt.bindLong(2, entity.getPosition());
        stmt.bindLong(3, entity.getDataType());
        stmt.bindLong(4, entity.getMagazine_id());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        String cover_name_url = entity.getCover_name_url();
        if (cover_name_url != null) {
            stmt.bindString(6, cover_name_url);
        }

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(7, desc);
        }

        String cover_url = entity.getCover_url();
        if (cover_url != null) {
            stmt.bindString(8, cover_url);
        }
        stmt.bindLong(9, entity.getFollower_count());

        String follower_name = entity.getFollower_name();
        if (follower_name != null) {
            stmt.bindString(10, follower_name);
        }
        stmt.bindLong(11, entity.getFeed_count());
        stmt.bindLong(12, entity.getIs_followed());
        stmt.bindLong(13, entity.getCan_follow());
        stmt.bindLong(14, entity.getCan_contribute());
        stmt.bindLong(15, entity.getEditorId());

        String background_url = entity.getBackground_url();
        if (background_url != null) {
            stmt.bindString(16, background_url);
        }
        // type, ordinal 16, fills the last parameter, 17. Adding a column means extending this
        // list, the Properties table, createTable and both readEntity methods at the same
        // position.
        stmt.bindLong(17, entity.getType());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MagazineBean entity) {
        // Mirrors the SQLiteStatement overload for greenDAO's statement wrapper; each field's
        // index must match it exactly.
        stmt.clearBindings();

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }
        stmt.bindLong(2, entity.getPosition());
        stmt.bindLong(3, entity.getDataType());
        stmt.bindLong(4, entity.getMagazine_id());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        String cover_name_url = entity.getCover_name_url();
        if (cover_name_url != null) {
            stmt.bindString(6, cover_name_url);
        }

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(7, desc);
        }

        String cover_url = entity.getCover_url();
        if (cover_url != null) {
            stmt.bindString(8, cover_url);
        }
        stmt.bindLong(9, entity.getFollower_count());

        String follower_name = entity.getFollower_name();
        if (follower_name != null) {
            stmt.bindString(10, follower_name);
        }
        stmt.bindLong(11, entity.getFeed_count());
        stmt.bindLong(12, entity.getIs_followed());
        stmt.bindLong(13, entity.getCan_follow());
        stmt.bindLong(14, entity.getCan_contribute());
        stmt.bindLong(15, entity.getEditorId());

        String background_url = entity.getBackground_url();
        if (background_url != null) {
            stmt.bindString(16, background_url);
        }
        stmt.bindLong(17, entity.getType());
    }

    @Override
    public String getKey(MagazineBean entity) {
        // Returns the text key as stored, possibly null, so hasKey is false for a bean whose key
        // was never set.
        if (entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public MagazineBean readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow ordinal order starting at offset. With offset 2,
        // follower_count comes from column 10 and type from column 18. Text columns go through
        // isNull so that SQL NULL yields a Java null.
        MagazineBean entity = new MagazineBean(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // key
                cursor.getInt(offset + 1), // position
                cursor.getLong(offset + 2), // dataType
                cursor.getLong(offset + 3), // magazine_id
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // cover_name_url
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // desc
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // cover_url
                cursor.getInt(offset + 8), // follower_count
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // follower_name
                cursor.getInt(offset + 10), // feed_count
                cursor.getInt(offset + 11), // is_followed
                cursor.getInt(offset + 12), // can_follow
                cursor.getInt(offset + 13), // can_contribute
                cursor.getLong(offset + 14), // editorId
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // background_url
                cursor.getInt(offset + 16) // type
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MagazineBean entity, int offset) {
        // Refills an existing bean field by field, using the same column layout as the constructor
        // form.
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPosition(cursor.getInt(offset + 1));
        entity.setDataType(cursor.getLong(offset + 2));
        entity.setMagazine_id(cursor.getLong(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCover_name_url(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDesc(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCover_url(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFollower_count(cursor.getInt(offset + 8));
        entity.setFollower_name(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setFeed_count(cursor.getInt(offset + 10));
        entity.setIs_followed(cursor.getInt(offset + 11));
        entity.setCan_follow(cursor.getInt(offset + 12));
        entity.setCan_contribute(cursor.getInt(offset + 13));
        entity.setEditorId(cursor.getLong(offset + 14));
        entity.setBackground_url(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setType(cursor.getInt(offset + 16));
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset; a NULL there yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    protected final String updateKeyAfterInsert(MagazineBean entity, long rowId) {
        // The rowId from SQLite is ignored because the key is the bean's own string, which is
        // returned unchanged; the entity is not modified.
        return entity.getKey();
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final boolean hasKey(MagazineBean entity) {
        // A bean counts as keyed only when its string key is non-null; an empty string still
        // counts as a key.
        return getKey(entity) != null;
    }

}
