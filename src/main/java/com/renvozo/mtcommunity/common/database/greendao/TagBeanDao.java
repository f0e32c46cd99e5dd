/*
 * Maps TagBean objects to the TAG_BEAN table through greenDAO's AbstractDao, keyed by the text tag
 * name. Schema creation, statement binding and cursor reading all follow the column order of the
 * Properties ordinals: ordinal n binds at parameter n+1 and reads at offset+n. It also keeps the
 * DaoSession it was created with. It hands that session to each entity the base DAO attaches, so
 * loaded or inserted tags carry it.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.TagBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "TAG_BEAN".
*/
public class TagBeanDao extends AbstractDao<TagBean, String> {

    /**
     * Same quoted name as the one createTable and dropTable put into their SQL.
     */
    public static final String TABLENAME = "TAG_BEAN";

    /**
     * Properties of entity TagBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * TagName is the primary key, so each tag name has at most one row and the DAO's key
         * lookups go by name, not by TagId.
         */
        public final static Property TagName = new Property(0, String.class, "tagName", true, "TAG_NAME");
        public final static Property TagId = new Property(1, long.class, "tagId", false, "TAG_ID");
        public final static Property FeedCount = new Property(2, int.class, "feedCount", false, "FEED_COUNT");
        public final static Property SelectTime = new Property(3, long.class, "selectTime", false, "SELECT_TIME");
        public final static Property Desc = new Property(4, String.class, "desc", false, "DESC");
        public final static Property Background_url = new Property(5, String.class, "background_url", false, "BACKGROUND_URL");
        public final static Property Cover_url = new Property(6, String.class, "cover_url", false, "COVER_URL");
        /**
         * Allow_background_jump is stored as an int column rather than a boolean.
         */
        public final static Property Allow_background_jump = new Property(7, int.class, "allow_background_jump", false, "ALLOW_BACKGROUND_JUMP");
        public final static Property Jump_scheme = new Property(8, String.class, "jump_scheme", false, "JUMP_SCHEME");
        public final static Property Join_button_text = new Property(9, String.class, "join_button_text", false, "JOIN_BUTTON_TEXT");
        public final static Property Background_color = new Property(10, String.class, "background_color", false, "BACKGROUND_COLOR");
    }

    /**
     * The same session also given to the superclass, kept here so attachEntity can pass it on.
     */
    private DaoSession daoSession;

    public TagBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // Must be set in the constructor, because attachEntity reads it for every entity attached
        // later.
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The trailing space separates the clause from the quoted table name; with false, creating
        // an existing table raises an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TAG_NAME is the only string column declared NOT NULL, and the four numeric columns are
        // NOT NULL too. The other six string columns may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"TAG_BEAN\" (" +
                "\"TAG_NAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: tagName
                "\"TAG_ID\" INTEGER NOT NULL ," + // 1: tagId
                "\"FEED_COUNT\" INTEGER NOT NULL ," + // 2: feedCount
                "\"SELECT_TIME\" INTEGER NOT NULL ," + // 3: selectTime
                "\"DESC\" TEXT," + // 4: desc
                "\"BACKGROUND_URL\" TEXT," + // 5: background_url
                "\"COVER_URL\" TEXT," + // 6: cover_url
                "\"ALLOW_BACKGROUND_JUMP\" INTEGER NOT NULL ," + // 7: allow_background_jump
                "\"JUMP_SCHEME\" TEXT," + // 8: jump_scheme
                "\"JOIN_BUTTON_TEXT\" TEXT," + // 9: join_button_text
                "\"BACKGROUND_COLOR\" TEXT);"); // 10: background_color
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAG_BEAN\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void attachEntity(TagBean entity) {
        // The base attach runs first, and then the entity gets the session, so every entity
        // passing through here holds daoSession.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TagBean entity) {
        // Statements can be reused, so clearing first makes every skipped null string bind as NULL
        // instead of an earlier entity's value.
        stmt.clearBindings();
 
        String tagName = entity.getTagName();
        // A null tag name leaves parameter 1 as NULL, which the NOT NULL primary key rejects, so a
        // tag needs a name before insert.
        if (tagName != null) {
            stmt.bindString(1, tagName);
        }
        stmt.bindLong(2, entity.getTagId());
        stmt.bindLong(3, entity.getFeedCount());
        stmt.bindLong(4, entity.getSelectTime());
 
        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(5, desc);
        }
 
        String background_url = entity.getBackground_url();
        if (background_url != null) {
            stmt.bindString(6, background_url);
        }
 
        String cover_url = entity.getCover_url();
        if (cover_url != null) {
            stmt.bindString(7, cover_url);
        }
        // allow_background_jump has ordinal 7 and is bound as a long at parameter 8.
        stmt.bindLong(8, entity.getAllow_background_jump());
 
        String jump_scheme = entity.getJump_scheme();
        if (jump_scheme != null) {
            stmt.bindString(9, jump_scheme);
        }
 
        String join_button_text = entity.getJoin_button_text();
        if (join_button_text != null) {
            stmt.bindString(10, join_button_text);
        }
 
        String background_color = entity.getBackground_color();
        if (background_color != null) {
            // background_color has ordinal 10, so it takes the last parameter, 11.
            stmt.bindString(11, background_color);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, TagBean entity) {
        // Mirror of the SQLiteStatement overload for greenDAO's Database wrapper; a column change
        // must be made in both.
        stmt.clearBindings();
 
        String tagName = entity.getTagName();
        if (tagName != null) {
            stmt.bindString(1, tagName);
        }
        stmt.bindLong(2, entity.getTagId());
        stmt.bindLong(3, entity.getFeedCount());
        stmt.bindLong(4, entity.getSelectTime());
 
        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(5, desc);
        }
 
        String background_url = entity.getBackground_url();
        if (background_url != null) {
            stmt.bindString(6, background_url);
        }
 
        String cover_url = entity.getCover_url();
        if (cover_url != null) {
            stmt.bindString(7, cover_url);
        }
        stmt.bindLong(8, entity.getAllow_background_jump());
 
        String jump_scheme = entity.getJump_scheme();
        if (jump_scheme != null) {
            stmt.bindString(9, jump_scheme);
        }
 
        String join_button_text = entity.getJoin_button_text();
        if (join_button_text != null) {
            stmt.bindString(10, join_button_text);
        }
 
        String background_color = entity.getBackground_color();
        if (background_color != null) {
            stmt.bindString(11, background_color);
        }
    }

    /** @inheritdoc */
    @Override
    public String getKey(TagBean entity) {
        // A null entity gives a null key, which makes hasKey false.
        if(entity != null) {
            return entity.getTagName();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public TagBean readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; with offset 0, tagName is
        // column 0 and background_color is column 10. The four numeric columns are read without
        // isNull because the schema makes them NOT NULL.
        TagBean entity = new TagBean(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // tagName
            cursor.getLong(offset + 1), // tagId
            cursor.getInt(offset + 2), // feedCount
            cursor.getLong(offset + 3), // selectTime
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // desc
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // background_url
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // cover_url
            cursor.getInt(offset + 7), // allow_background_jump
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // jump_scheme
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // join_button_text
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // background_color
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TagBean entity, int offset) {
        // Refills an existing entity through its setters, in the same column order as the
        // constructor-based readEntity.
        entity.setTagName(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTagId(cursor.getLong(offset + 1));
        entity.setFeedCount(cursor.getInt(offset + 2));
        entity.setSelectTime(cursor.getLong(offset + 3));
        entity.setDesc(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBackground_url(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCover_url(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAllow_background_jump(cursor.getInt(offset + 7));
        entity.setJump_scheme(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setJoin_button_text(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setBackground_color(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column, at the same offset as tagName in readEntity.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(TagBean entity, long rowId) {
        // The SQLite rowId is ignored, because the tag name the caller supplied is the key; it is
        // returned unchanged.
        return entity.getTagName();
    }
    
    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Reports that entities of this type can be changed in place through their setters, as the
        // refilling readEntity does.
        return true;
    }
    

    @Override
    protected final boolean hasKey(TagBean entity) {
        // True only when the entity is non-null and has a non-null tag name.
        return getKey(entity) != null;
    }

}
