/*
 * Maps ConversationBean objects to rows of the CONVERSATION_BEAN SQLite table for greenDAO, keyed
 * by a nullable Long in the "_id" column, so SQLite can assign the id on insert. Properties fixes
 * each field's column index and name. createTable and dropTable manage the schema. bindValues
 * writes six fields to parameters 1 to 6, and readEntity and readKey read columns offset+0 to
 * offset+5. Booleans are stored as 1 or 0. updateKeyAfterInsert copies the generated row id back
 * into the entity, and attachEntity passes the shared DaoSession to each managed entity.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.ConversationBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class ConversationBeanDao extends AbstractDao<ConversationBean, Long> {

    public static final String TABLENAME = "CONVERSATION_BEAN";
    /**
     * Properties of entity ConversationBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key is a boxed Long, so a new conversation can have no id until insert.
         */
        public final static Property Conversation_id = new Property(0, Long.class, "conversation_id", true, "_id");
        public final static Property Unread_count = new Property(1, Integer.class, "unread_count", false, "UNREAD_COUNT");
        /**
         * The boolean is kept in an INTEGER column as 1 or 0.
         */
        public final static Property IsUnfollowConversation = new Property(2, boolean.class, "isUnfollowConversation", false, "IS_UNFOLLOW_CONVERSATION");
        public final static Property UidChatWith = new Property(3, Long.class, "uidChatWith", false, "UID_CHAT_WITH");
        public final static Property Message_id = new Property(4, Long.class, "message_id", false, "MESSAGE_ID");
        public final static Property Last_message_time = new Property(5, Long.class, "last_message_time", false, "LAST_MESSAGE_TIME");
    }

    /**
     * Handed to every entity in attachEntity.
     */
    private DaoSession daoSession;


    public ConversationBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id lacks NOT NULL, so inserting NULL makes SQLite assign the next rowid. UID_CHAT_WITH
        // is UNIQUE, so a second row with the same non-null value fails the insert, while several
        // NULLs are allowed.
        db.execSQL("CREATE TABLE " + constraint + "\"CONVERSATION_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: conversation_id
                "\"UNREAD_COUNT\" INTEGER," + // 1: unread_count
                "\"IS_UNFOLLOW_CONVERSATION\" INTEGER NOT NULL ," + // 2: isUnfollowConversation
                "\"UID_CHAT_WITH\" INTEGER UNIQUE ," + // 3: uidChatWith
                "\"MESSAGE_ID\" INTEGER," + // 4: message_id
                "\"LAST_MESSAGE_TIME\" INTEGER);"); // 5: last_message_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONVERSATION_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ConversationBean entity) {
        // Clearing keeps values from a previously bound entity out of parameters this entity
        // leaves null. A null conversation_id thus stays NULL and gets a generated id.
        stmt.clearBindings();
 
        Long conversation_id = entity.getConversation_id();
        if (conversation_id != null) {
            stmt.bindLong(1, conversation_id);
        }
 
        Integer unread_count = entity.getUnread_count();
        if (unread_count != null) {
            // The Integer is widened to long for binding; a null count leaves parameter 2 as NULL.
            stmt.bindLong(2, unread_count);
        }
        // The boolean is written as 1L for true and 0L for false, and readEntity reverses this
        // with getShort != 0.
        stmt.bindLong(3, entity.getIsUnfollowConversation() ? 1L: 0L);
 
        Long uidChatWith = entity.getUidChatWith();
        if (uidChatWith != null) {
            stmt.bindLong(4, uidChatWith);
        }
 
        Long message_id = entity.getMessage_id();
        if (message_id != null) {
            stmt.bindLong(5, message_id);
        }
 
        Long last_message_time = entity.getLast_message_time();
        if (last_message_time != null) {
            stmt.bindLong(6, last_message_time);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ConversationBean entity) {
        // Same binding as the SQLiteStatement overload through greenDAO's DatabaseStatement
        // wrapper; the two must stay identical.
        stmt.clearBindings();
 
        Long conversation_id = entity.getConversation_id();
        if (conversation_id != null) {
            stmt.bindLong(1, conversation_id);
        }
 
        Integer unread_count = entity.getUnread_count();
        if (unread_count != null) {
            stmt.bindLong(2, unread_count);
        }
        stmt.bindLong(3, entity.getIsUnfollowConversation() ? 1L: 0L);
 
        Long uidChatWith = entity.getUidChatWith();
        if (uidChatWith != null) {
            stmt.bindLong(4, uidChatWith);
        }
 
        Long message_id = entity.getMessage_id();
        if (message_id != null) {
            stmt.bindLong(5, message_id);
        }
 
        Long last_message_time = entity.getLast_message_time();
        if (last_message_time != null) {
            stmt.bindLong(6, last_message_time);
        }
    }

    @Override
    public Long getKey(ConversationBean entity) {
        if(entity != null) {
            // Null for a conversation that has not yet been inserted, and hasKey relies on that.
            return entity.getConversation_id();
        } else {
            return null;
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column; a NULL there yields null instead of 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
    

    @Override
    public ConversationBean readEntity(Cursor cursor, int offset) {
        // Arguments follow column order; every nullable column is checked with isNull so NULL
        // becomes null rather than 0.
        ConversationBean entity = new ConversationBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // conversation_id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // unread_count
            cursor.getShort(offset + 2) != 0, // isUnfollowConversation
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // uidChatWith
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // message_id
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // last_message_time
        );
       return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ConversationBean entity, int offset) {
        // Refreshes an existing instance in place, using the same offsets as the constructing
        // overload.
        entity.setConversation_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUnread_count(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setIsUnfollowConversation(cursor.getShort(offset + 2) != 0);
        entity.setUidChatWith(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setMessage_id(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setLast_message_time(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }

    @Override
    protected final Long updateKeyAfterInsert(ConversationBean entity, long rowId) {
        // For example, inserting with a null id may give rowId 7; that is the new _id, and it is
        // stored in the entity and returned as the key.
        entity.setConversation_id(rowId);
        return rowId;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Tells greenDAO it may write to the entity after construction, as updateKeyAfterInsert
        // does.
        return true;
    }

    @Override
    protected final void attachEntity(ConversationBean entity) {
        super.attachEntity(entity);
        // The superclass attach runs first, then the entity receives the shared session.
        entity.__setDaoSession(daoSession);
    }
    

    @Override
    protected final boolean hasKey(ConversationBean entity) {
        // False for a conversation with a null id, which is the case before its first insert.
        return getKey(entity) != null;
    }

}
