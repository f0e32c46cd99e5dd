/*
 * Maps TopicBean objects to rows of the TOPIC_BEAN SQLite table through greenDAO's AbstractDao,
 * keyed by the topic name text rather than by a numeric id. bindValues writes the twelve columns
 * in Properties order for inserts and updates. The two readEntity methods read them back at the
 * same positions from a cursor offset, so these, createTable and the Properties list must change
 * together. The DAO keeps the DaoSession it was built with and gives it to each entity passed
 * through attachEntity. Because the key is a text column, the SQLite row id returned by an insert
 * is not used as the key.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.TopicBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "TOPIC_BEAN".
*/
public class TopicBeanDao extends AbstractDao<TopicBean, String> {

    /**
     * Must match the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "TOPIC_BEAN";

    /**
     * Properties of entity TopicBean.<br/>
     * Can be used for queries and for referencing column names.
    */
    public static class Properties {
        /**
         * topic_id sits at ordinal 0 but is not the key. It is NOT NULL and is always bound as a
         * long.
         */
        public final static Property topicId = new Property(0, long.class, "topic_id", false, "TOPIC_ID");
        /**
         * The primary key is the topic name at ordinal 1, so readKey reads offset+1. A second row
         * with the same name conflicts on this key.
         */
        public final static Property topicName = new Property(1, String.class, "topic_name", true, "TOPIC_NAME");
        public final static Property desc = new Property(2, String.class, "desc", false, "DESC");
        public final static Property backgroundUrl = new Property(3, String.class, "background_url", false, "BACKGROUND_URL");
        public final static Property coverUrl = new Property(4, String.class, "cover_url", false, "COVER_URL");
        public final static Property feedCount = new Property(5, int.class, "feed_count", false, "FEED_COUNT");
        public final static Property allowBackgroundJump = new Property(6, int.class, "allow_background_jump", false, "ALLOW_BACKGROUND_JUMP");
        public final static Property jumpScheme = new Property(7, String.class, "jump_scheme", false, "JUMP_SCHEME");
        public final static Property joinButtonText = new Property(8, String.class, "join_button_text", false, "JOIN_BUTTON_TEXT");
        public final static Property backgroundColor = new Property(9, String.class, "background_color", false, "BACKGROUND_COLOR");
        public final static Property selectTime = new Property(10, long.class, "selectTime", false, "SELECT_TIME");
        /**
         * Stored as INTEGER 1 or 0, because SQLite has no boolean column type.
         */
        public final static Property isHistorySelectTopic = new Property(11, boolean.class, "isHistorySelectTopic", false, "IS_HISTORY_SELECT_TOPIC");
    }

    /**
     * Kept so attachEntity can set it on each entity. The superclass receives the same session in
     * the constructor.
     */
    private DaoSession daoSession;


    public TopicBeanDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns backed by Java primitives are declared NOT NULL, while the other string columns
        // are nullable. TOPIC_NAME is TEXT PRIMARY KEY NOT NULL, so a bean without a name cannot
        // be inserted.
        db.execSQL("CREATE TABLE " + constraint + "\"TOPIC_BEAN\" (" +
                "\"TOPIC_ID\" INTEGER NOT NULL ," + // 0: topic_id
                "\"TOPIC_NAME\" TEXT PRIMARY KEY NOT NULL ," + // 1: topic_name
                "\"DESC\" TEXT," + // 2: desc
                "\"BACKGROUND_URL\" TEXT," + // 3: background_url
                "\"COVER_URL\" TEXT," + // 4: cover_url
                "\"FEED_COUNT\" INTEGER NOT NULL ," + // 5: feed_count
                "\"ALLOW_BACKGROUND_JUMP\" INTEGER NOT NULL ," + // 6: allow_background_jump
                "\"JUMP_SCHEME\" TEXT," + // 7: jump_scheme
                "\"JOIN_BUTTON_TEXT\" TEXT," + // 8: join_button_text
                "\"BACKGROUND_COLOR\" TEXT," + // 9: background_color
                "\"SELECT_TIME\" INTEGER NOT NULL ," + // 10: selectTime
                "\"IS_HISTORY_SELECT_TOPIC\" INTEGER NOT NULL );"); // 11: isHistorySelectTopic
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TOPIC_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TopicBean entity) {
        // The statement is reused, and a null string below skips its bind. Clearing first makes
        // that index go in as SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getTopic_id());
 
        String topic_name = entity.getTopic_name();
        // A null name stays unbound and so becomes NULL, which the NOT NULL key column rejects.
        if (topic_name != null) {
            stmt.bindString(2, topic_name);
        }
 
        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(3, desc);
        }
 
        String background_url = entity.getBackground_url();
        if (background_url != null) {
            stmt.bindString(4, background_url);
        }
 
        String cover_url = entity.getCover_url();
        if (cover_url != null) {
            stmt.bindString(5, cover_url);
        }
        // feed_count and allow_background_jump are ints widened to long for binding.
        stmt.bindLong(6, entity.getFeed_count());
        stmt.bindLong(7, entity.getAllow_background_jump());
 
        String jump_scheme = entity.getJump_scheme();
        if (jump_scheme != null) {
            stmt.bindString(8, jump_scheme);
        }
 
        String join_button_text = entity.getJoin_button_text();
        if (join_button_text != null) {
            stmt.bindString(9, join_button_text);
        }
 
        String background_color = entity.getBackground_color();
        if (background_color != null) {
            stmt.bindString(10, background_color);
        }
        stmt.bindLong(11, entity.getSelectTime());
        // Written as 1 or 0, which matches the getShort(...) != 0 read in readEntity.
        stmt.bindLong(12, entity.getIsHistorySelectTopic() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TopicBean entity) {
        // Same binding as the SQLiteStatement overload, but for greenDAO's database abstraction.
        // Keep both overloads in step.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getTopic_id());
 
        String topic_name = entity.getTopic_name();
        if (topic_name != null) {
            stmt.bindString(2, topic_name);
        }
 
        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(3, desc);
        }
 
        String background_url = entity.getBackground_url();
        if (background_url != null) {
            stmt.bindString(4, background_url);
        }
 
        String cover_url = entity.getCover_url();
        if (cover_url != null) {
            stmt.bindString(5, cover_url);
        }
        stmt.bindLong(6, entity.getFeed_count());
        stmt.bindLong(7, entity.getAllow_background_jump());
 
        String jump_scheme = entity.getJump_scheme();
        if (jump_scheme != null) {
            stmt.bindString(8, jump_scheme);
        }
 
        String join_button_text = entity.getJoin_button_text();
        if (join_button_text != null) {
            stmt.bindString(9, join_button_text);
        }
 
        String background_color = entity.getBackground_color();
        if (background_color != null) {
            stmt.bindString(10, background_color);
        }
        stmt.bindLong(11, entity.getSelectTime());
        stmt.bindLong(12, entity.getIsHistorySelectTopic() ? 1L: 0L);
    }

    @Override
    protected final void attachEntity(TopicBean entity) {
        // After the superclass attaches the entity, the entity is given the same session this DAO
        // belongs to.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String getKey(TopicBean entity) {
        // Returns the topic name as the key. It is null for a null entity or a bean with no name
        // yet, and in both cases hasKey is false.
        if(entity != null) {
            return entity.getTopic_name();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO refresh a cached bean in place through the three-argument
        // readEntity.
        return true;
    }

    @Override
    public TopicBean readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal. With offset 0, the name comes from
        // column 1 and the history flag from column 11, where any non-zero value reads as true.
        TopicBean entity = new TopicBean(
            cursor.getLong(offset + 0), // topic_id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // topic_name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // desc
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // background_url
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // cover_url
            cursor.getInt(offset + 5), // feed_count
            cursor.getInt(offset + 6), // allow_background_jump
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // jump_scheme
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // join_button_text
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // background_color
            cursor.getLong(offset + 10), // selectTime
            cursor.getShort(offset + 11) != 0 // isHistorySelectTopic
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TopicBean entity, int offset) {
        // Refreshes an existing bean in place, overwriting its key field with the stored name as
        // well.
        entity.setTopic_id(cursor.getLong(offset + 0));
        entity.setTopic_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDesc(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBackground_url(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCover_url(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFeed_count(cursor.getInt(offset + 5));
        entity.setAllow_background_jump(cursor.getInt(offset + 6));
        entity.setJump_scheme(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setJoin_button_text(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setBackground_color(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSelectTime(cursor.getLong(offset + 10));
        entity.setIsHistorySelectTopic(cursor.getShort(offset + 11) != 0);
     }
    
    @Override
    protected final String updateKeyAfterInsert(TopicBean entity, long rowId) {
        // The key is the topic name already on the entity, so the rowId argument is not used and
        // the name is returned unchanged.
        return entity.getTopic_name();
    }
    
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key lives in column 1, and a NULL there produces a null key.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }
    

    @Override
    protected final boolean hasKey(TopicBean entity) {
        // Delegates to getKey, so the result is false for a null entity or a null topic name.
        return getKey(entity) != null;
    }

}
