/*
 * Maps PublishPhotoBean objects to rows of the PUBLISH_PHOTO_BEAN SQLite table for greenDAO's
 * AbstractDao, which calls these hooks when it inserts, loads and refreshes entities. Properties
 * lists the sixteen columns in ordinal order. createTable declares them in that same order, the
 * bindValues methods bind them at ordinal plus one, and the readEntity methods read them at offset
 * plus ordinal, so all four places must change together. The tag list is the only non-scalar
 * field, and it passes through tagListConverter as text in both directions. queryByPublishId
 * builds one parameterized query on first use, shares it among all callers and gives each thread
 * its own copy.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.PublishPhotoBean;
import com.renvozo.mtcommunity.common.bean.TagBean;
import com.renvozo.mtcommunity.common.ListConverter;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;

import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "PUBLISH_PHOTO_BEAN".
 */
public class PublishPhotoBeanDao extends AbstractDao<PublishPhotoBean, Long> {

    public static final String TABLENAME = "PUBLISH_PHOTO_BEAN";

    /**
     * Properties of entity PublishPhotoBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes its ordinal, Java type, property name, primary-key flag and column
         * name. Only id is flagged as the key, and it maps to the "_id" column.
         */
        public final static org.greenrobot.greendao.Property id = new org.greenrobot.greendao.Property(0, long.class, "id", true, "_id");
        public final static org.greenrobot.greendao.Property publishId = new org.greenrobot.greendao.Property(1, long.class, "publishId", false, "PUBLISH_ID");
        public final static org.greenrobot.greendao.Property originalPath = new org.greenrobot.greendao.Property(2, String.class, "originalPath", false, "ORIGINAL_PATH");
        public final static org.greenrobot.greendao.Property uploadPath = new org.greenrobot.greendao.Property(3, String.class, "uploadPath", false, "UPLOAD_PATH");
        public final static org.greenrobot.greendao.Property uploadResult = new org.greenrobot.greendao.Property(4, String.class, "uploadResult", false, "UPLOAD_RESULT");
        public final static org.greenrobot.greendao.Property height = new org.greenrobot.greendao.Property(5, int.class, "height", false, "HEIGHT");
        public final static org.greenrobot.greendao.Property width = new org.greenrobot.greendao.Property(6, int.class, "width", false, "WIDTH");
        public final static org.greenrobot.greendao.Property latitude = new org.greenrobot.greendao.Property(7, String.class, "latitude", false, "LATITUDE");
        public final static org.greenrobot.greendao.Property longitude = new org.greenrobot.greendao.Property(8, String.class, "longitude", false, "LONGITUDE");
        public final static org.greenrobot.greendao.Property shotTime = new org.greenrobot.greendao.Property(9, long.class, "shotTime", false, "SHOT_TIME");
        /**
         * Declared as String because the column holds the converter's text form, not the
         * List<TagBean> the entity carries.
         */
        public final static org.greenrobot.greendao.Property mTagList = new org.greenrobot.greendao.Property(10, String.class, "mTagList", false, "M_TAG_LIST");
        public final static org.greenrobot.greendao.Property effects = new org.greenrobot.greendao.Property(11, String.class, "effects", false, "EFFECTS");
        public final static org.greenrobot.greendao.Property picText = new org.greenrobot.greendao.Property(12, String.class, "picText", false, "PIC_TEXT");
        public final static org.greenrobot.greendao.Property effectsType = new org.greenrobot.greendao.Property(13, int.class, "effectsType", false, "EFFECTS_TYPE");
        public final static org.greenrobot.greendao.Property effects2 = new org.greenrobot.greendao.Property(14, String.class, "effects2", false, "EFFECTS2");
        /**
         * Stored as an INTEGER 0 or 1 by bindValues and read back by a non-zero test.
         */
        public final static org.greenrobot.greendao.Property hasUploadFlag = new org.greenrobot.greendao.Property(15, boolean.class, "hasUploadFlag", false, "HAS_UPLOAD_FLAG");
    }

    /**
     * Turns the entity's List<TagBean> into M_TAG_LIST text and back. Both bindValues methods and
     * both readEntity methods use it, so the stored format is whatever this converter produces.
     */
    private final ListConverter tagListConverter = new ListConverter<>();
    /**
     * Built on the first call to queryByPublishId and reused by every later call.
     */
    private Query<PublishPhotoBean> publishIdQuery;

    public PublishPhotoBeanDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With the flag set, createTable can run against a database that already has the table
        // without failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns backed by primitive properties are NOT NULL, while the text and list columns
        // allow NULL to match the null checks in bindValues. An "_id INTEGER PRIMARY KEY" column
        // is an alias of SQLite's rowid, and updateKeyAfterInsert relies on that.
        db.execSQL("CREATE TABLE " + constraint + "\"PUBLISH_PHOTO_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"PUBLISH_ID\" INTEGER NOT NULL ," + // 1: publishId
                "\"ORIGINAL_PATH\" TEXT," + // 2: originalPath
                "\"UPLOAD_PATH\" TEXT," + // 3: uploadPath
                "\"UPLOAD_RESULT\" TEXT," + // 4: uploadResult
                "\"HEIGHT\" INTEGER NOT NULL ," + // 5: height
                "\"WIDTH\" INTEGER NOT NULL ," + // 6: width
                "\"LATITUDE\" TEXT," + // 7: latitude
                "\"LONGITUDE\" TEXT," + // 8: longitude
                "\"SHOT_TIME\" INTEGER NOT NULL ," + // 9: shotTime
                "\"M_TAG_LIST\" TEXT," + // 10: mTagList
                "\"EFFECTS\" TEXT," + // 11: effects
                "\"PIC_TEXT\" TEXT," + // 12: picText
                "\"EFFECTS_TYPE\" INTEGER NOT NULL ," + // 13: effectsType
                "\"EFFECTS2\" TEXT," + // 14: effects2
                "\"HAS_UPLOAD_FLAG\" INTEGER NOT NULL );"); // 15: hasUploadFlag
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that is not there makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PUBLISH_PHOTO_BEAN\"";
        db.execSQL(sql);
    }

    /**
     * Returns the photos that belong to the given publish id.
     */
    public List<PublishPhotoBean> queryByPublishId(long id) {
        // The lock keeps two threads from building the query at once. After the first call the
        // block only checks the field.
        synchronized (this) {
            if (publishIdQuery == null) {
                QueryBuilder<PublishPhotoBean> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder that setParameter(0, …) fills on each call. Index
                // 0 is the only where condition.
                queryBuilder.where(Properties.publishId.eq(null));
                publishIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread hands back a copy tied to the calling thread, so setting the parameter
        // does not disturb another thread running the same query. Example: queryByPublishId(7)
        // lists every row whose PUBLISH_ID is 7.
        Query<PublishPhotoBean> query = publishIdQuery.forCurrentThread();
        query.setParameter(0, id);
        return query.list();
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PublishPhotoBean entity) {
        // The statement is reused across entities, and a null field skips its bind. Without this
        // clear, that column would keep the previous entity's value instead of getting NULL.
        stmt.clearBindings();
        // Bind positions are 1-based, one above the Properties ordinals. For example, id (ordinal
        // 0) binds at 1 and hasUploadFlag (ordinal 15) binds at 16.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getPublishId());

        String originalPath = entity.getOriginalPath();
        if (originalPath != null) {
            stmt.bindString(3, originalPath);
        }

        String uploadPath = entity.getUploadPath();
        if (uploadPath != null) {
            stmt.bindString(4, uploadPath);
        }

        String uploadResult = entity.getUploadResult();
        if (uploadResult != null) {
            stmt.bindString(5, uploadResult);
        }
        stmt.bindLong(6, entity.getHeight());
        stmt.bindLong(7, entity.getWidth());

        String latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindString(8, latitude);
        }

        String longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindString(9, longitude);
        }
        stmt.bindLong(10, entity.getShotTime());

        List<TagBean> mTagList = entity.getMTagList();
        if (mTagList != null) {
            // A null list skips this bind and leaves the column NULL. readEntity turns that NULL
            // back into null, not into an empty list.
            stmt.bindString(11, tagListConverter.convertToDatabaseValue(mTagList));
        }

        String effects = entity.getEffects();
        if (effects != null) {
            stmt.bindString(12, effects);
        }

        String picText = entity.getPicText();
        if (picText != null) {
            stmt.bindString(13, picText);
        }
        stmt.bindLong(14, entity.getEffectsType());

        String effects2 = entity.getEffects2();
        if (effects2 != null) {
            stmt.bindString(15, effects2);
        }
        // Maps true to 1 and false to 0 for the INTEGER NOT NULL column.
        stmt.bindLong(16, entity.getHasUploadFlag() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PublishPhotoBean entity) {
        // Makes the same bindings as the SQLiteStatement overload, but through greenDAO's
        // DatabaseStatement wrapper. The two overloads must stay in step.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getPublishId());

        String originalPath = entity.getOriginalPath();
        if (originalPath != null) {
            stmt.bindString(3, originalPath);
        }

        String uploadPath = entity.getUploadPath();
        if (uploadPath != null) {
            stmt.bindString(4, uploadPath);
        }

        String uploadResult = entity.getUploadResult();
        if (uploadResult != null) {
            stmt.bindString(5, uploadResult);
        }
        stmt.bindLong(6, entity.getHeight());
        stmt.bindLong(7, entity.getWidth());

        String latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindString(8, latitude);
        }

        String longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindString(9, longitude);
        }
        stmt.bindLong(10, entity.getShotTime());

        List<TagBean> mTagList = entity.getMTagList();
        if (mTagList != null) {
            stmt.bindString(11, tagListConverter.convertToDatabaseValue(mTagList));
        }

        String effects = entity.getEffects();
        if (effects != null) {
            stmt.bindString(12, effects);
        }

        String picText = entity.getPicText();
        if (picText != null) {
            stmt.bindString(13, picText);
        }
        stmt.bindLong(14, entity.getEffectsType());

        String effects2 = entity.getEffects2();
        if (effects2 != null) {
            stmt.bindString(15, effects2);
        }
        stmt.bindLong(16, entity.getHasUploadFlag() ? 1L : 0L);
    }

    @Override
    public Long getKey(PublishPhotoBean entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public PublishPhotoBean readEntity(Cursor cursor, int offset) {
        // Builds a new entity from the row's columns starting at offset, so the same code works
        // when these columns follow others in a result set. For example, with offset 3 the
        // publishId value is read from column 4. Nullable columns are checked with isNull so that
        // NULL maps to null. For M_TAG_LIST, that check also keeps the converter from being called
        // at all.
        PublishPhotoBean entity = new PublishPhotoBean(
                cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // publishId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // originalPath
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // uploadPath
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // uploadResult
                cursor.getInt(offset + 5), // height
                cursor.getInt(offset + 6), // width
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // latitude
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // longitude
                cursor.getLong(offset + 9), // shotTime
                cursor.isNull(offset + 10) ? null : tagListConverter.convertToEntityProperty(cursor.getString(offset + 10)), // mTagList
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // effects
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // picText
                cursor.getInt(offset + 13), // effectsType
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // effects2
                cursor.getShort(offset + 15) != 0 // hasUploadFlag
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PublishPhotoBean entity, int offset) {
        // Fills an existing entity in place instead of creating one, so holders of that reference
        // see the reloaded values. The column order matches the constructor-based readEntity.
        entity.setId(cursor.getLong(offset + 0));
        entity.setPublishId(cursor.getLong(offset + 1));
        entity.setOriginalPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUploadPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUploadResult(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setHeight(cursor.getInt(offset + 5));
        entity.setWidth(cursor.getInt(offset + 6));
        entity.setLatitude(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLongitude(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setShotTime(cursor.getLong(offset + 9));
        entity.setMTagList(cursor.isNull(offset + 10) ? null : tagListConverter.convertToEntityProperty(cursor.getString(offset + 10)));
        entity.setEffects(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setPicText(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setEffectsType(cursor.getInt(offset + 13));
        entity.setEffects2(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        // Any non-zero stored value reads as true.
        entity.setHasUploadFlag(cursor.getShort(offset + 15) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(PublishPhotoBean entity, long rowId) {
        // Because _id is the rowid alias, the row id SQLite returns from the insert is the new
        // primary key. Writing it into the entity lets later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, so it is read at the offset itself.
        return cursor.getLong(offset + 0);
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows greenDAO to run update statements for this entity.
        return true;
    }

    @Override
    protected final boolean hasKey(PublishPhotoBean entity) {
        // Derived from getKey, so a null entity reports having no key.
        return getKey(entity) != null;
    }

}
