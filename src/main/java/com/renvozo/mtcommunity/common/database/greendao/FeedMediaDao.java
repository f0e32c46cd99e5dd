/*
 * Maps FeedMedia objects to rows of the FEED_MEDIA table for greenDAO, and maps rows back to
 * objects. Four things follow one column order: the Properties ordinals, the column order in
 * createTable, the 1-based indexes in bindValues and the cursor offsets in readEntity. FEED_ID
 * comes first and the "_id" key second, so adding or moving a column means changing all four.
 * Writes go through bindValues and reads through readEntity, and the tag list passes through the
 * shared tagListConverter as JSON text. queryByFeedId keeps one lazily built query in feedQuery
 * and gives each thread its own copy.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.FeedMedia;
import com.renvozo.mtcommunity.common.bean.TagBean;
import com.renvozo.mtcommunity.common.JsonListHelper;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

public class FeedMediaDao extends AbstractDao<FeedMedia, Long> {
    public static final String TABLENAME = "FEED_MEDIA";
    /**
     * Stays null until the first queryByFeedId call builds it under the instance lock, and is then
     * kept for the life of the DAO.
     */
    private Query<FeedMedia> feedQuery;
    // Converts the tag list to and from the TAGS column.
    private final JsonListHelper tagListConverter;

    /**
     * Column metadata used to build queries, as queryByFeedId does with FEED_ID. In each Property
     * the first argument is the ordinal, the fourth is the primary-key flag and the last is the
     * SQL column name. Only MEDIA_ID has the flag set, and its column is "_id".
     */
    public static class Properties {
        public static final org.greenrobot.greendao.Property FEED_ID;
        public static final org.greenrobot.greendao.Property MEDIA_ID;
        public static final org.greenrobot.greendao.Property TYPE;
        public static final org.greenrobot.greendao.Property URL;
        public static final org.greenrobot.greendao.Property DISPATCH_VIDEO;
        public static final org.greenrobot.greendao.Property THUMB;
        public static final org.greenrobot.greendao.Property COVER_URL;
        public static final org.greenrobot.greendao.Property TEXT;
        public static final org.greenrobot.greendao.Property WIDTH;
        public static final org.greenrobot.greendao.Property HEIGHT;
        public static final org.greenrobot.greendao.Property FILE_SIZE;
        public static final org.greenrobot.greendao.Property DURATION;
        public static final org.greenrobot.greendao.Property TAGS;
        public static final org.greenrobot.greendao.Property EXIF;
        public static final org.greenrobot.greendao.Property BT_TYPE;
        public static final org.greenrobot.greendao.Property BT_TEXT;

        static {
            Class longType = Long.TYPE;
            // Ordinal 0 matches the first column of the CREATE TABLE statement, and each later
            // ordinal is one position further on, up to 15 for BT_TEXT.
            FEED_ID = new org.greenrobot.greendao.Property(0, String.class, "feed_id", false, "FEED_ID");
            MEDIA_ID = new org.greenrobot.greendao.Property(1, longType, "media_id", true, "_id");
            Class intType = Integer.TYPE;
            TYPE = new org.greenrobot.greendao.Property(2, intType, "type", false, "TYPE");
            URL = new org.greenrobot.greendao.Property(3, String.class, "url", false, "URL");
            DISPATCH_VIDEO = new org.greenrobot.greendao.Property(4, String.class, "dispatch_video", false, "DISPATCH_VIDEO");
            THUMB = new org.greenrobot.greendao.Property(5, String.class, "thumb", false, "THUMB");
            COVER_URL = new org.greenrobot.greendao.Property(6, String.class, "cover_url", false, "COVER_URL");
            TEXT = new org.greenrobot.greendao.Property(7, String.class, "text", false, "TEXT");
            WIDTH = new org.greenrobot.greendao.Property(8, intType, "width", false, "WIDTH");
            HEIGHT = new org.greenrobot.greendao.Property(9, intType, "height", false, "HEIGHT");
            FILE_SIZE = new org.greenrobot.greendao.Property(10, longType, "file_size", false, "FILE_SIZE");
            DURATION = new org.greenrobot.greendao.Property(11, Double.TYPE, "duration", false, "DURATION");
            TAGS = new org.greenrobot.greendao.Property(12, String.class, "tags", false, "TAGS");
            EXIF = new org.greenrobot.greendao.Property(13, String.class, "exif", false, "EXIF");
            BT_TYPE = new org.greenrobot.greendao.Property(14, intType, "bt_type", false, "BT_TYPE");
            BT_TEXT = new org.greenrobot.greendao.Property(15, String.class, "bt_text", false, "BT_TEXT");
        }
    }

    public FeedMediaDao(DaoConfig daoConfig, DaoSession daoSession) {
        super(daoConfig, daoSession);
        this.tagListConverter = new JsonListHelper();
    }

    /**
     * With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on a
     * database that already has the table does nothing instead of failing.
     */
    public static void createTable(Database database, boolean ifNotExists) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ");
        sql.append(ifNotExists ? "IF NOT EXISTS " : "");
        // Columns backed by primitive fields are NOT NULL: the key, type, width, height, file
        // size, duration and bt type. The string columns and TAGS may hold NULL, and bindValues
        // and readEntity test for null only on these. Declaring _id as INTEGER PRIMARY KEY makes
        // it an alias of SQLite's rowid.
        sql.append("\"FEED_MEDIA\" (\"FEED_ID\" TEXT,\"_id\" INTEGER PRIMARY KEY NOT NULL ,\"TYPE\" INTEGER NOT NULL ,\"URL\" TEXT,\"DISPATCH_VIDEO\" TEXT,\"THUMB\" TEXT,\"COVER_URL\" TEXT,\"TEXT\" TEXT,\"WIDTH\" INTEGER NOT NULL ,\"HEIGHT\" INTEGER NOT NULL ,\"FILE_SIZE\" INTEGER NOT NULL ,\"DURATION\" REAL NOT NULL ,\"TAGS\" TEXT,\"EXIF\" TEXT,\"BT_TYPE\" INTEGER NOT NULL ,\"BT_TEXT\" TEXT);");
        database.execSQL(sql.toString());
    }

    /**
     * With ifExists true the statement adds IF EXISTS, so dropping a table that is not there
     * raises no error.
     */
    public static void dropTable(Database database, boolean ifExists) {
        StringBuilder sql = new StringBuilder("DROP TABLE ");
        sql.append(ifExists ? "IF EXISTS " : "");
        sql.append("\"FEED_MEDIA\"");
        database.execSQL(sql.toString());
    }

    /**
     * A null entity gives a null key, and hasKey then counts it as having no key.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    public Long getKey(FeedMedia feedMedia) {
        if (feedMedia != null) {
            return feedMedia.getMedia_id();
        }
        return null;
    }

    @Override // org.greenrobot.greendao.AbstractDao
    protected final boolean isEntityUpdateable() {
        return true;
    }

    // Returns the media of one feed; the query is built once and reused per thread.
    public List<FeedMedia> queryByFeedId(String feedId) {
        // The lock covers only the null check and the build, so two threads making the first call
        // at once cannot both build and assign a query. The per-thread work below runs outside the
        // lock.
        synchronized (this) {
            if (feedQuery == null) {
                QueryBuilder<FeedMedia> builder = queryBuilder();
                // The null is a placeholder for parameter 0, and each call replaces it with the
                // real feed id through setParameter below.
                builder.where(Properties.FEED_ID.eq(null));
                feedQuery = builder.build();
            }
        }
        // forCurrentThread returns a query owned by the calling thread, so setting parameter 0
        // here does not change the feed id that another thread is using.
        Query<FeedMedia> query = feedQuery.forCurrentThread();
        query.setParameter(0, feedId);
        return query.list();
    }

    /**
     * Bind indexes are 1-based, one more than the Property ordinal. For example, URL (ordinal 3)
     * is bound at 4 and BT_TEXT (ordinal 15) at 16.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    protected final void bindValues(SQLiteStatement statement, FeedMedia feedMedia) {
        // Null strings and a null tag list are skipped rather than bound, so clearing first leaves
        // those parameters NULL. Without the clear, a statement used before would keep the
        // previous entity's value at that index.
        statement.clearBindings();
        String feed_id = feedMedia.getFeed_id();
        if (feed_id != null) {
            statement.bindString(1, feed_id);
        }
        statement.bindLong(2, feedMedia.getMedia_id());
        statement.bindLong(3, feedMedia.getType());
        String url = feedMedia.getUrl();
        if (url != null) {
            statement.bindString(4, url);
        }
        String dispatch_video = feedMedia.getDispatch_video();
        if (dispatch_video != null) {
            statement.bindString(5, dispatch_video);
        }
        String thumb = feedMedia.getThumb();
        if (thumb != null) {
            statement.bindString(6, thumb);
        }
        String cover_url = feedMedia.getCover_url();
        if (cover_url != null) {
            statement.bindString(7, cover_url);
        }
        String text = feedMedia.getText();
        if (text != null) {
            statement.bindString(8, text);
        }
        statement.bindLong(9, feedMedia.getWidth());
        statement.bindLong(10, feedMedia.getHeight());
        statement.bindLong(11, feedMedia.getFile_size());
        statement.bindDouble(12, feedMedia.getDuration());
        List<TagBean> tags = feedMedia.getTags();
        if (tags != null) {
            // The list is stored as the JSON text from toJson4, and readEntity turns it back with
            // fromJson. A null list leaves the column NULL, and that reads back as a null list.
            statement.bindString(13, this.tagListConverter.toJson4(tags));
        }
        String exif = feedMedia.getExif();
        if (exif != null) {
            statement.bindString(14, exif);
        }
        statement.bindLong(15, feedMedia.getBt_type());
        String bt_text = feedMedia.getBt_text();
        if (bt_text != null) {
            statement.bindString(16, bt_text);
        }
    }

    /**
     * Binds the same values at the same indexes, with the same null handling, as the
     * SQLiteStatement version, but through greenDAO's DatabaseStatement. A change to one binder
     * has to be copied to the other.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    protected final void bindValues(DatabaseStatement databaseStatement, FeedMedia feedMedia) {
        databaseStatement.clearBindings();
        String feed_id = feedMedia.getFeed_id();
        if (feed_id != null) {
            databaseStatement.bindString(1, feed_id);
        }
        databaseStatement.bindLong(2, feedMedia.getMedia_id());
        databaseStatement.bindLong(3, feedMedia.getType());
        String url = feedMedia.getUrl();
        if (url != null) {
            databaseStatement.bindString(4, url);
        }
        String dispatch_video = feedMedia.getDispatch_video();
        if (dispatch_video != null) {
            databaseStatement.bindString(5, dispatch_video);
        }
        String thumb = feedMedia.getThumb();
        if (thumb != null) {
            databaseStatement.bindString(6, thumb);
        }
        String cover_url = feedMedia.getCover_url();
        if (cover_url != null) {
            databaseStatement.bindString(7, cover_url);
        }
        String text = feedMedia.getText();
        if (text != null) {
            databaseStatement.bindString(8, text);
        }
        databaseStatement.bindLong(9, feedMedia.getWidth());
        databaseStatement.bindLong(10, feedMedia.getHeight());
        databaseStatement.bindLong(11, feedMedia.getFile_size());
        databaseStatement.bindDouble(12, feedMedia.getDuration());
        List<TagBean> tags = feedMedia.getTags();
        if (tags != null) {
            databaseStatement.bindString(13, this.tagListConverter.toJson4(tags));
        }
        String exif = feedMedia.getExif();
        if (exif != null) {
            databaseStatement.bindString(14, exif);
        }
        databaseStatement.bindLong(15, feedMedia.getBt_type());
        String bt_text = feedMedia.getBt_text();
        if (bt_text != null) {
            databaseStatement.bindString(16, bt_text);
        }
    }

    @Override // org.greenrobot.greendao.AbstractDao
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at offset + 1. For example, if this entity's columns start at cursor
        // offset 5, "_id" is read at 6.
        return Long.valueOf(cursor.getLong(offset + 1));
    }

    @Override // org.greenrobot.greendao.AbstractDao
    public FeedMedia readEntity(Cursor cursor, int offset) {
        // Each index is offset plus the column ordinal, where offset is the cursor position of this
        // entity's first column. Only nullable columns are checked with isNull. NOT NULL columns
        // are read directly.
        List tags;
        // FEED_ID is at offset + 0, ahead of the key at offset + 1.
        int feedIdIndex = offset + 0;
        String feedId = cursor.isNull(feedIdIndex) ? null : cursor.getString(feedIdIndex);
        long mediaId = cursor.getLong(offset + 1);
        int type = cursor.getInt(offset + 2);
        String url = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        String dispatchVideo = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        String thumb = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        String coverUrl = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        String text = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        int width = cursor.getInt(offset + 8);
        int height = cursor.getInt(offset + 9);
        long fileSize = cursor.getLong(offset + 10);
        double duration = cursor.getDouble(offset + 11);
        int tagsIndex = offset + 12;
        if (cursor.isNull(tagsIndex)) {
            tags = null;
        } else {
            // Only a non-NULL TAGS value goes to fromJson, so a NULL column gives a null list
            // without any parsing.
            tags = this.tagListConverter.fromJson(cursor.getString(tagsIndex));
        }
        // Constructor arguments follow column order, so exif, bt_type and bt_text come from
        // offset + 13 to offset + 15.
        return new FeedMedia(feedId, mediaId, type, url, dispatchVideo, thumb, coverUrl, text, width, height, fileSize, duration, tags, cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), cursor.getInt(offset + 14), cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
    }

    /**
     * Fills an existing instance instead of creating one, reading the same indexes as the
     * constructing readEntity above. Every setter runs, so a NULL string or TAGS column overwrites
     * the field with null.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    public void readEntity(Cursor cursor, FeedMedia feedMedia, int offset) {
        int feedIdIndex = offset + 0;
        feedMedia.setFeed_id(cursor.isNull(feedIdIndex) ? null : cursor.getString(feedIdIndex));
        feedMedia.setMedia_id(cursor.getLong(offset + 1));
        feedMedia.setType(cursor.getInt(offset + 2));
        feedMedia.setUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        feedMedia.setDispatch_video(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        feedMedia.setThumb(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        feedMedia.setCover_url(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        feedMedia.setText(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        feedMedia.setWidth(cursor.getInt(offset + 8));
        feedMedia.setHeight(cursor.getInt(offset + 9));
        feedMedia.setFile_size(cursor.getLong(offset + 10));
        feedMedia.setDuration(cursor.getDouble(offset + 11));
        int tagsIndex = offset + 12;
        feedMedia.setTags(cursor.isNull(tagsIndex) ? null : this.tagListConverter.fromJson(cursor.getString(tagsIndex)));
        feedMedia.setExif(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        feedMedia.setBt_type(cursor.getInt(offset + 14));
        feedMedia.setBt_text(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
    }

    /**
     * Because _id is the table's INTEGER PRIMARY KEY, the rowId that SQLite returns for the insert
     * is the key, so it is written into the entity and returned. For example, an insert that
     * yields row 42 leaves media_id at 42.
     */
    @Override // org.greenrobot.greendao.AbstractDao
    protected final Long updateKeyAfterInsert(FeedMedia feedMedia, long rowId) {
        feedMedia.setMedia_id(rowId);
        return Long.valueOf(rowId);
    }

    /**
     * Delegates to getKey, so a null entity counts as having no key.
     */
    @Override
    protected final boolean hasKey(FeedMedia entity) {
        return getKey(entity) != null;
    }

}
