/*
 * greenDAO DAO that stores ChatMsgBean rows in CHAT_MSG_BEAN, keyed by localId rather than
 * message_id. bindValues writes each entity into a reused statement by 1-based parameter position,
 * and readEntity and readKey read rows back by 0-based cursor offset. Because the key sits in the
 * middle at ordinal 12, the Property ordinals, the column order in createTable, the bind positions
 * (column + 1) and the cursor offsets must stay in step. ext_info goes through one shared
 * ChatMsgExtraConverter to and from a text column, and attachEntity hands the DaoSession to each
 * entity the DAO manages.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.ChatMsgBean;
import com.renvozo.mtcommunity.common.bean.ChatMsgExtraBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.DatabaseStatement;

public class ChatMsgBeanDao extends AbstractDao<ChatMsgBean, Long> {

    public static final String TABLENAME = "CHAT_MSG_BEAN";

    /**
     * Properties of entity ChatMsgBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Boxed types (Long, Integer) mark nullable columns that are bound only when non-null and
         * read back through isNull, while the primitive int properties flow_type, type and
         * message_code map to NOT NULL columns and are always bound.
         */
        public final static Property message_id = new Property(0, Long.class, "message_id", false, "MESSAGE_ID");
        public final static Property receiver_id = new Property(1, Long.class, "receiver_id", false, "RECEIVER_ID");
        public final static Property sender_id = new Property(2, Long.class, "sender_id", false, "SENDER_ID");
        public final static Property flow_type = new Property(3, int.class, "flow_type", false, "FLOW_TYPE");
        public final static Property type = new Property(4, int.class, "type", false, "TYPE");
        public final static Property text = new Property(5, String.class, "text", false, "TEXT");
        public final static Property pic_url = new Property(6, String.class, "pic_url", false, "PIC_URL");
        public final static Property width = new Property(7, String.class, "width", false, "WIDTH");
        public final static Property height = new Property(8, String.class, "height", false, "HEIGHT");
        public final static Property scheme = new Property(9, String.class, "scheme", false, "SCHEME");
        public final static Property create_time = new Property(10, Long.class, "create_time", false, "CREATE_TIME");
        public final static Property status = new Property(11, Integer.class, "status", false, "STATUS");
        /**
         * localId is the only property flagged as primary key, and getKey, readKey and
         * updateKeyAfterInsert all follow it.
         */
        public final static Property localId = new Property(12, Long.class, "localId", true, "_id");
        public final static Property message_code = new Property(13, int.class, "message_code", false, "MESSAGE_CODE");
        public final static Property ext_info = new Property(14, String.class, "ext_info", false, "EXT_INFO");
    }


    /**
     * A separate copy of the session is kept because attachEntity passes it to each entity.
     */
    private DaoSession daoSession;

    /**
     * A single converter instance serves both the bind and the read paths for every row.
     */
    private final ChatMsgExtraBean.ChatMsgExtraConverter extraConverter = new ChatMsgExtraBean.ChatMsgExtraConverter();

    public ChatMsgBeanDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, creating the table when it already exists does nothing instead of
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // MESSAGE_ID is UNIQUE, so inserting a second row with the same non-null message_id fails,
        // while SQLite lets any number of rows hold NULL there. _id is INTEGER PRIMARY KEY
        // AUTOINCREMENT, so a row inserted with NULL gets an id larger than any the table has used
        // before.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT_MSG_BEAN\" (" + //
                "\"MESSAGE_ID\" INTEGER UNIQUE ," + // 0: message_id
                "\"RECEIVER_ID\" INTEGER," + // 1: receiver_id
                "\"SENDER_ID\" INTEGER," + // 2: sender_id
                "\"FLOW_TYPE\" INTEGER NOT NULL ," + // 3: flow_type
                "\"TYPE\" INTEGER NOT NULL ," + // 4: type
                "\"TEXT\" TEXT," + // 5: text
                "\"PIC_URL\" TEXT," + // 6: pic_url
                "\"WIDTH\" TEXT," + // 7: width
                "\"HEIGHT\" TEXT," + // 8: height
                "\"SCHEME\" TEXT," + // 9: scheme
                "\"CREATE_TIME\" INTEGER," + // 10: create_time
                "\"STATUS\" INTEGER," + // 11: status
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 12: localId
                "\"MESSAGE_CODE\" INTEGER NOT NULL ," + // 13: message_code
                "\"EXT_INFO\" TEXT);"); // 14: ext_info
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists true, dropping a table that is absent does nothing instead of failing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT_MSG_BEAN\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void attachEntity(ChatMsgBean entity) {
        // The base class attaches the entity first, and only then is the session handed to the
        // entity.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatMsgBean entity) {
        // The statement is reused across entities, and clearBindings resets every parameter to
        // NULL; without it a null field would keep the previous entity's value.
        stmt.clearBindings();

        Long message_id = entity.getMessage_id();
        // Example: a message with a null message_id binds nothing at position 1, so the row stores
        // NULL, which the UNIQUE constraint allows more than once.
        if (message_id != null) {
            stmt.bindLong(1, message_id);
        }

        Long receiver_id = entity.getReceiver_id();
        if (receiver_id != null) {
            stmt.bindLong(2, receiver_id);
        }

        Long sender_id = entity.getSender_id();
        if (sender_id != null) {
            stmt.bindLong(3, sender_id);
        }
        // These getters return int, so the value is bound without a null check and fills a NOT
        // NULL column.
        stmt.bindLong(4, entity.getFlow_type());
        stmt.bindLong(5, entity.getType());

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(6, text);
        }

        String pic_url = entity.getPic_url();
        if (pic_url != null) {
            stmt.bindString(7, pic_url);
        }

        // width and height are strings and are stored as TEXT, not as numbers.
        String width = entity.getWidth();
        if (width != null) {
            stmt.bindString(8, width);
        }

        String height = entity.getHeight();
        if (height != null) {
            stmt.bindString(9, height);
        }

        String scheme = entity.getScheme();
        if (scheme != null) {
            stmt.bindString(10, scheme);
        }

        Long create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(11, create_time);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(12, status);
        }

        // localId binds at position 13, column 12. When it is null, NULL reaches the AUTOINCREMENT
        // key and SQLite picks the id: if it picks 58, updateKeyAfterInsert sets localId to 58.
        Long localId = entity.getLocalId();
        if (localId != null) {
            stmt.bindLong(13, localId);
        }
        // message_code is bound at position 14 even though it comes after the key in the column
        // order, because the position follows the Property ordinal, 13.
        stmt.bindLong(14, entity.getMessage_code());

        ChatMsgExtraBean ext_info = entity.getExt_info();
        // The converter is called only for a non-null ext_info, so it never receives null here,
        // and a null ext_info leaves EXT_INFO NULL.
        if (ext_info != null) {
            stmt.bindString(15, extraConverter.convertToDatabaseValue(ext_info));
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatMsgBean entity) {
        // This overload does the same binding through greenDAO's DatabaseStatement wrapper, so any
        // change to one overload must be made to both.
        stmt.clearBindings();

        Long message_id = entity.getMessage_id();
        if (message_id != null) {
            stmt.bindLong(1, message_id);
        }

        Long receiver_id = entity.getReceiver_id();
        if (receiver_id != null) {
            stmt.bindLong(2, receiver_id);
        }

        Long sender_id = entity.getSender_id();
        if (sender_id != null) {
            stmt.bindLong(3, sender_id);
        }
        stmt.bindLong(4, entity.getFlow_type());
        stmt.bindLong(5, entity.getType());

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(6, text);
        }

        String pic_url = entity.getPic_url();
        if (pic_url != null) {
            stmt.bindString(7, pic_url);
        }

        String width = entity.getWidth();
        if (width != null) {
            stmt.bindString(8, width);
        }

        String height = entity.getHeight();
        if (height != null) {
            stmt.bindString(9, height);
        }

        String scheme = entity.getScheme();
        if (scheme != null) {
            stmt.bindString(10, scheme);
        }

        Long create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(11, create_time);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(12, status);
        }

        Long localId = entity.getLocalId();
        if (localId != null) {
            stmt.bindLong(13, localId);
        }
        stmt.bindLong(14, entity.getMessage_code());

        ChatMsgExtraBean ext_info = entity.getExt_info();
        if (ext_info != null) {
            stmt.bindString(15, extraConverter.convertToDatabaseValue(ext_info));
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(ChatMsgBean entity) {
        if (entity != null) {
            // localId stays null until the row is inserted, so getKey returns null for an unsaved
            // message and hasKey is false for it.
            return entity.getLocalId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public ChatMsgBean readEntity(Cursor cursor, int offset) {
        // The arguments follow the column order, so the constructor's parameter order must match
        // the Property ordinals, 0 to 14.
        ChatMsgBean entity = new ChatMsgBean( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // message_id
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // receiver_id
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // sender_id
                cursor.getInt(offset + 3), // flow_type
                cursor.getInt(offset + 4), // type
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // text
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // pic_url
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // width
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // height
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // scheme
                cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // create_time
                cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // status
                cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // localId
                cursor.getInt(offset + 13), // message_code
                cursor.isNull(offset + 14) ? null : extraConverter.convertToEntityProperty(cursor.getString(offset + 14)) // ext_info
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, ChatMsgBean entity, int offset) {
        // This variant refills an existing entity and sets every field, nulls included, so no
        // value from its earlier state survives the read.
        entity.setMessage_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setReceiver_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setSender_id(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setFlow_type(cursor.getInt(offset + 3));
        entity.setType(cursor.getInt(offset + 4));
        entity.setText(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPic_url(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setWidth(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setHeight(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setScheme(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCreate_time(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setStatus(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setLocalId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        // message_code is read from offset 13 as a plain int with no isNull check, because its
        // column is NOT NULL.
        entity.setMessage_code(cursor.getInt(offset + 13));
        entity.setExt_info(cursor.isNull(offset + 14) ? null : extraConverter.convertToEntityProperty(cursor.getString(offset + 14)));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(ChatMsgBean entity, long rowId) {
        // Writes back the rowid SQLite assigned, which for this table is the _id column that backs
        // localId.
        entity.setLocalId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read at offset 12, not 0, because localId is the thirteenth column, and the
        // isNull check is needed because localId is boxed.
        return cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final boolean hasKey(ChatMsgBean entity) {
        // The answer comes from getKey, so it is false exactly when localId is null.
        return getKey(entity) != null;
    }

}
