/*
 * greenDAO DAO that maps AtUserBean to the AT_USER_BEAN table, with uid as the row key. bindValues
 * copies an entity into a statement by 1-based parameter position, and readEntity rebuilds it from
 * 0-based cursor columns counted from an offset. The column order in createTable, the Property
 * ordinals, the bind positions and the cursor offsets must all line up, or values land in the
 * wrong fields.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.AtUserBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.DatabaseStatement;

public class AtUserBeanDao extends AbstractDao<AtUserBean, Long> {

    public static final String TABLENAME = "AT_USER_BEAN";

    public static class Properties {
        /**
         * The Property arguments are ordinal, Java type, property name, primary-key flag and
         * column name, and each ordinal equals that column's offset in readEntity.
         */
        public final static Property uid = new Property(0, long.class, "uid", true, "_id");
        public final static Property atTime = new Property(1, long.class, "atTime", false, "AT_TIME");
        public final static Property avatarUrl = new Property(2, String.class, "avatarUrl", false, "AVATAR_URL");
        public final static Property name = new Property(3, String.class, "name", false, "NAME");
    }


    public AtUserBeanDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, creating the table when it already exists does nothing instead of
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // An INTEGER PRIMARY KEY column aliases SQLite's rowid, so the uid stored here is the
        // row's id.
        db.execSQL("CREATE TABLE " + constraint + "\"AT_USER_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: uid
                "\"AT_TIME\" INTEGER NOT NULL ," + // 1: atTime
                "\"AVATAR_URL\" TEXT," + // 2: avatarUrl
                "\"NAME\" TEXT);"); // 3: name
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AT_USER_BEAN\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AtUserBean entity) {
        // The statement is reused across entities, and clearBindings resets every parameter to
        // NULL; without it a null avatarUrl or name would keep the previous entity's string.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUid());
        stmt.bindLong(2, entity.getAtTime());

        String avatarUrl = entity.getAvatarUrl();
        // Skipping the bind leaves the column NULL, which readEntity turns back into a null field
        // through its isNull check.
        if (avatarUrl != null) {
            stmt.bindString(3, avatarUrl);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, AtUserBean entity) {
        // This overload does the same binding through greenDAO's DatabaseStatement wrapper, so any
        // change to one overload must be made to both.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUid());
        stmt.bindLong(2, entity.getAtTime());

        String avatarUrl = entity.getAvatarUrl();
        if (avatarUrl != null) {
            stmt.bindString(3, avatarUrl);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(AtUserBean entity) {
        if (entity != null) {
            // uid is a primitive long, so any non-null entity has a non-null key, even one never
            // saved, whose uid is 0, and hasKey is therefore true for it.
            return entity.getUid();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public AtUserBean readEntity(Cursor cursor, int offset) {
        // Example: with offset 0 the entity is built from columns 0 to 3, and with offset 4 from
        // columns 4 to 7.
        AtUserBean entity = new AtUserBean( //
                cursor.getLong(offset + 0), // uid
                cursor.getLong(offset + 1), // atTime
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // avatarUrl
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // name
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, AtUserBean entity, int offset) {
        entity.setUid(cursor.getLong(offset + 0));
        entity.setAtTime(cursor.getLong(offset + 1));
        entity.setAvatarUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(AtUserBean entity, long rowId) {
        // Writes back the rowid SQLite used for the insert, which for this table is the uid column
        // itself.
        entity.setUid(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // No isNull check is needed because _id is declared NOT NULL.
        return cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final boolean hasKey(AtUserBean entity) {
        return getKey(entity) != null;
    }

}
