/*
 * Maps EditorBean objects to rows of a three-column SQLite table keyed by uid. createTable and
 * dropTable manage the table, the bindValues pair writes an entity's fields into a statement, and
 * the readEntity pair and readKey read them back from a cursor. All of these share one column
 * layout: property ordinal n is cursor column offset + n and statement parameter n + 1.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.EditorBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "EDITOR_BEAN".
*/
public class EditorBeanDao extends AbstractDao<EditorBean, Long> {

    public static final String TABLENAME = "EDITOR_BEAN";

    /**
     * Properties of entity EditorBean.
     */
    public static class Properties {
        /**
         * The uid column is stored as "_id", declared INTEGER PRIMARY KEY, so SQLite treats it as
         * the rowid.
         */
        public final static Property uid = new Property(0, long.class, "uid", true, "_id");
        public final static Property screenName = new Property(1, String.class, "screen_name", false, "SCREEN_NAME");
        public final static Property avatarUrl = new Property(2, String.class, "avatar_url", false, "AVATAR_URL");
    }

    public EditorBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"EDITOR_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: uid
                "\"SCREEN_NAME\" TEXT," + // 1: screen_name
                "\"AVATAR_URL\" TEXT);"); // 2: avatar_url
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EDITOR_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, EditorBean entity) {
        // Clearing first matters because a null name or URL is skipped below. The unbound
        // parameter then binds as NULL instead of keeping a previous entity's value.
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
    }

    /**
     * Same binding for greenDAO's Database wrapper; both overloads must stay in step with the
     * column order.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, EditorBean entity) {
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
    }

    @Override
    public Long getKey(EditorBean entity) {
        // With uid typed long, any non-null entity yields a key, including uid 0, so hasKey is
        // true for every non-null entity.
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    @Override
    public EditorBean readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor. With offset 3, uid comes from
        // column 3, screen_name from 4 and avatar_url from 5.
        EditorBean entity = new EditorBean( //
            cursor.getLong(offset + 0), // uid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // screen_name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // avatar_url
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, EditorBean entity, int offset) {
        entity.setUid(cursor.getLong(offset + 0));
        entity.setScreen_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAvatar_url(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(EditorBean entity, long rowId) {
        // The rowid returned by the insert is the _id value, so copying it back keeps the object's
        // uid equal to its row.
        entity.setUid(rowId);
        return rowId;
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    

    @Override
    protected final boolean hasKey(EditorBean entity) {
        return getKey(entity) != null;
    }

}
