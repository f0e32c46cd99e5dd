/*
 * Maps FeedBean objects to rows of the SQLite table FEED_BEAN and back for greenDAO's AbstractDao,
 * which drives inserts, updates, loads and queries through the overrides here. The table has 39
 * columns, and the positions must agree across four places. Each Properties entry's ordinal is its
 * column position in createTable. Both bindValues methods bind that column at index ordinal + 1,
 * because statement parameters count from 1. Both readEntity methods read it at cursor column
 * offset + ordinal. Adding, removing or reordering a field means changing Properties, createTable,
 * both bindValues and both readEntity together, or values land in the wrong columns.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.FeedBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "FEED_BEAN".
 */
public class FeedBeanDao extends AbstractDao<FeedBean, String> {

    /**
     * Table name used both by AbstractDao's generated statements and by the literal SQL in
     * createTable and dropTable, so renaming the table means changing those literals as well.
     */
    public static final String TABLENAME = "FEED_BEAN";

    /**
     * Properties of entity FeedBean.
     */
    public static class Properties {
        /**
         * Each Property holds the ordinal, Java type, entity field name, primary-key flag and SQL
         * column name. Query builders reference these constants, for example
         * Properties.uid.eq(value), so the column name here must match the DDL. Only key has the
         * primary-key flag set, which makes the String KEY column the row identity.
         */
        public final static Property key = new Property(0, String.class, "key", true, "KEY");
        public final static Property itemType = new Property(1, int.class, "item_type", false, "ITEM_TYPE");
        public final static Property position = new Property(2, int.class, "position", false, "POSITION");
        public final static Property type = new Property(3, int.class, "type", false, "TYPE");
        public final static Property uid = new Property(4, long.class, "uid", false, "UID");
        public final static Property landmarkId = new Property(5, long.class, "landmark_id", false, "LANDMARK_ID");
        public final static Property topicName = new Property(6, String.class, "topic_name", false, "TOPIC_NAME");
        public final static Property tagName = new Property(7, String.class, "tag_name", false, "TAG_NAME");
        public final static Property collectId = new Property(8, long.class, "collect_id", false, "COLLECT_ID");
        public final static Property tabId = new Property(9, String.class, "tab_id", false, "TAB_ID");
        public final static Property feedId = new Property(10, String.class, "feed_id", false, "FEED_ID");
        public final static Property text = new Property(11, String.class, "text", false, "TEXT");
        /**
         * The field name here is feedTitle, unlike the snake_case names of most neighbours,
         * because it follows the entity's field name, while the column name is upper snake case
         * either way.
         */
        public final static Property feedTitle = new Property(12, String.class, "feedTitle", false, "FEED_TITLE");
        public final static Property lat = new Property(13, String.class, "lat", false, "LAT");
        public final static Property lng = new Property(14, String.class, "lng", false, "LNG");
        public final static Property isLiked = new Property(15, int.class, "is_liked", false, "IS_LIKED");
        public final static Property likeCount = new Property(16, long.class, "like_count", false, "LIKE_COUNT");
        public final static Property isFavorites = new Property(17, int.class, "is_favorites", false, "IS_FAVORITES");
        public final static Property favoritesCount = new Property(18, long.class, "favorites_count", false, "FAVORITES_COUNT");
        public final static Property hasMoreFavorites = new Property(19, int.class, "has_more_favorites", false, "HAS_MORE_FAVORITES");
        public final static Property commentCount = new Property(20, long.class, "comment_count", false, "COMMENT_COUNT");
        public final static Property location = new Property(21, String.class, "location", false, "LOCATION");
        public final static Property createTime = new Property(22, long.class, "create_time", false, "CREATE_TIME");
        public final static Property viewCount = new Property(23, long.class, "view_count", false, "VIEW_COUNT");
        public final static Property url = new Property(24, String.class, "url", false, "URL");
        /**
         * Declared as long but, like every non-null number here, stored in an INTEGER NOT NULL
         * column, so a row always carries a value for it.
         */
        public final static Property dbCacheKey = new Property(25, long.class, "dbCacheKey", false, "DB_CACHE_KEY");
        public final static Property code = new Property(26, int.class, "code", false, "CODE");
        public final static Property isSelfVisible = new Property(27, int.class, "is_self_visible", false, "IS_SELF_VISIBLE");
        public final static Property recommendCoverUrl = new Property(28, String.class, "recommend_cover_url", false, "RECOMMEND_COVER_URL");
        public final static Property recommendCoverWidth = new Property(29, int.class, "recommend_cover_width", false, "RECOMMEND_COVER_WIDTH");
        public final static Property recommendCoverHeight = new Property(30, int.class, "recommend_cover_height", false, "RECOMMEND_COVER_HEIGHT");
        public final static Property squareCoverUrl = new Property(31, String.class, "square_cover_url", false, "SQUARE_COVER_URL");
        public final static Property squareCoverWidth = new Property(32, int.class, "square_cover_width", false, "SQUARE_COVER_WIDTH");
        public final static Property squareCoverHeight = new Property(33, int.class, "square_cover_height", false, "SQUARE_COVER_HEIGHT");
        public final static Property source = new Property(34, int.class, "source", false, "SOURCE");
        /**
         * Java boolean properties have no SQLite boolean type; the column is INTEGER and the bind
         * and read code converts to and from 1 and 0.
         */
        public final static Property mDescBeyondMaxLines = new Property(35, boolean.class, "mDescBeyondMaxLines", false, "M_DESC_BEYOND_MAX_LINES");
        public final static Property colorNumber = new Property(36, String.class, "color_number", false, "COLOR_NUMBER");
        public final static Property coverColorNumber = new Property(37, String.class, "cover_color_number", false, "COVER_COLOR_NUMBER");
        /**
         * Last ordinal, 38, which is why binding ends at parameter 39 and reading ends at offset +
         * 38.
         */
        public final static Property hasPin = new Property(38, boolean.class, "hasPin", false, "HAS_PIN");
    }

    /**
     * Kept so attachEntity can hand the same session to every entity this DAO loads or inserts.
     */
    private DaoSession daoSession;

    /**
     * greenDAO's session normally builds this DAO with a DaoConfig describing FEED_BEAN; the
     * session is passed to the superclass and also stored for attachEntity.
     */
    public FeedBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "FEED_BEAN"
        // (...), so calling it on a database that already has the table does nothing instead of
        // throwing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Identifiers are double-quoted so names such as KEY and TEXT are read as column names
        // rather than SQL keywords or type names. Object-typed fields (the String ones) get
        // nullable TEXT columns. Primitive int, long and boolean fields get INTEGER NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"FEED_BEAN\" (" +
                "\"KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "\"ITEM_TYPE\" INTEGER NOT NULL ," + // 1: item_type
                "\"POSITION\" INTEGER NOT NULL ," + // 2: position
                "\"TYPE\" INTEGER NOT NULL ," + // 3: type
                "\"UID\" INTEGER NOT NULL ," + // 4: uid
                "\"LANDMARK_ID\" INTEGER NOT NULL ," + // 5: landmark_id
                "\"TOPIC_NAME\" TEXT," + // 6: topic_name
                "\"TAG_NAME\" TEXT," + // 7: tag_name
                "\"COLLECT_ID\" INTEGER NOT NULL ," + // 8: collect_id
                "\"TAB_ID\" TEXT," + // 9: tab_id
                "\"FEED_ID\" TEXT," + // 10: feed_id
                "\"TEXT\" TEXT," + // 11: text
                "\"FEED_TITLE\" TEXT," + // 12: feedTitle
                "\"LAT\" TEXT," + // 13: lat
                "\"LNG\" TEXT," + // 14: lng
                "\"IS_LIKED\" INTEGER NOT NULL ," + // 15: is_liked
                "\"LIKE_COUNT\" INTEGER NOT NULL ," + // 16: like_count
                "\"IS_FAVORITES\" INTEGER NOT NULL ," + // 17: is_favorites
                "\"FAVORITES_COUNT\" INTEGER NOT NULL ," + // 18: favorites_count
                "\"HAS_MORE_FAVORITES\" INTEGER NOT NULL ," + // 19: has_more_favorites
                "\"COMMENT_COUNT\" INTEGER NOT NULL ," + // 20: comment_count
                "\"LOCATION\" TEXT," + // 21: location
                "\"CREATE_TIME\" INTEGER NOT NULL ," + // 22: create_time
                "\"VIEW_COUNT\" INTEGER NOT NULL ," + // 23: view_count
                "\"URL\" TEXT," + // 24: url
                "\"DB_CACHE_KEY\" INTEGER NOT NULL ," + // 25: dbCacheKey
                "\"CODE\" INTEGER NOT NULL ," + // 26: code
                "\"IS_SELF_VISIBLE\" INTEGER NOT NULL ," + // 27: is_self_visible
                "\"RECOMMEND_COVER_URL\" TEXT," + // 28: recommend_cover_url
                "\"RECOMMEND_COVER_WIDTH\" INTEGER NOT NULL ," + // 29: recommend_cover_width
                "\"RECOMMEND_COVER_HEIGHT\" INTEGER NOT NULL ," + // 30: recommend_cover_height
                "\"SQUARE_COVER_URL\" TEXT," + // 31: square_cover_url
                "\"SQUARE_COVER_WIDTH\" INTEGER NOT NULL ," + // 32: square_cover_width
                "\"SQUARE_COVER_HEIGHT\" INTEGER NOT NULL ," + // 33: square_cover_height
                "\"SOURCE\" INTEGER NOT NULL ," + // 34: source
                "\"M_DESC_BEYOND_MAX_LINES\" INTEGER NOT NULL ," + // 35: mDescBeyondMaxLines
                "\"COLOR_NUMBER\" TEXT," + // 36: color_number
                "\"COVER_COLOR_NUMBER\" TEXT," + // 37: cover_color_number
                "\"HAS_PIN\" INTEGER NOT NULL );"); // 38: hasPin
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false and no table present, execSQL throws, so callers that may run before
        // creation should pass true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FEED_BEAN\"";
        db.execSQL(sql);
    }

    /**
     * Fills a prepared insert or update statement from one entity through greenDAO's Database
     * abstraction; the SQLiteStatement overload below must stay identical to it.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, FeedBean entity) {
        // The statement is reused between entities, so bindings are cleared first. A String field
        // that is null is then simply skipped and stays NULL, instead of keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        // KEY is declared NOT NULL, so an entity with a null key leaves parameter 1 unbound (NULL)
        // and SQLite rejects the row with a constraint error.
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }
        // Parameters 2 to 6 are primitive getters, so they are always bound, with int values
        // widened to long. For example, position 3 binds the long 3 at parameter 3, which maps to
        // Property ordinal 2.
        stmt.bindLong(2, entity.getItem_type());
        stmt.bindLong(3, entity.getPosition());
        stmt.bindLong(4, entity.getType());
        stmt.bindLong(5, entity.getUid());
        stmt.bindLong(6, entity.getLandmark_id());
 
        // Every nullable String field follows this pattern: bind only when non-null, and rely on
        // the earlier clearBindings to leave the column NULL otherwise.
        String topic_name = entity.getTopic_name();
        if (topic_name != null) {
            stmt.bindString(7, topic_name);
        }
 
        String tag_name = entity.getTag_name();
        if (tag_name != null) {
            stmt.bindString(8, tag_name);
        }
        stmt.bindLong(9, entity.getCollect_id());
 
        String tab_id = entity.getTab_id();
        if (tab_id != null) {
            stmt.bindString(10, tab_id);
        }
 
        String feed_id = entity.getFeed_id();
        if (feed_id != null) {
            stmt.bindString(11, feed_id);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(12, text);
        }
 
        String feedTitle = entity.getFeedTitle();
        if (feedTitle != null) {
            stmt.bindString(13, feedTitle);
        }
 
        String lat = entity.getLat();
        if (lat != null) {
            stmt.bindString(14, lat);
        }
 
        String lng = entity.getLng();
        if (lng != null) {
            stmt.bindString(15, lng);
        }
        stmt.bindLong(16, entity.getIs_liked());
        stmt.bindLong(17, entity.getLike_count());
        stmt.bindLong(18, entity.getIs_favorites());
        stmt.bindLong(19, entity.getFavorites_count());
        stmt.bindLong(20, entity.getHas_more_favorites());
        stmt.bindLong(21, entity.getComment_count());
 
        // Parameter 22 corresponds to Property ordinal 21, the LOCATION column. Parameter numbers
        // here are always ordinal plus one.
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(22, location);
        }
        stmt.bindLong(23, entity.getCreate_time());
        stmt.bindLong(24, entity.getView_count());
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(25, url);
        }
        // dbCacheKey is bound like the other long fields; nothing here derives or validates it.
        stmt.bindLong(26, entity.getDbCacheKey());
        stmt.bindLong(27, entity.getCode());
        stmt.bindLong(28, entity.getIs_self_visible());
 
        String recommend_cover_url = entity.getRecommend_cover_url();
        if (recommend_cover_url != null) {
            stmt.bindString(29, recommend_cover_url);
        }
        stmt.bindLong(30, entity.getRecommend_cover_width());
        stmt.bindLong(31, entity.getRecommend_cover_height());
 
        String square_cover_url = entity.getSquare_cover_url();
        if (square_cover_url != null) {
            stmt.bindString(32, square_cover_url);
        }
        stmt.bindLong(33, entity.getSquare_cover_width());
        stmt.bindLong(34, entity.getSquare_cover_height());
        stmt.bindLong(35, entity.getSource());
        // Booleans are stored as 1L for true and 0L for false, which is the form readEntity
        // decodes with getShort(...) != 0.
        stmt.bindLong(36, entity.getMDescBeyondMaxLines() ? 1L: 0L);
 
        String color_number = entity.getColor_number();
        if (color_number != null) {
            stmt.bindString(37, color_number);
        }
 
        String cover_color_number = entity.getCover_color_number();
        if (cover_color_number != null) {
            stmt.bindString(38, cover_color_number);
        }
        // The final parameter, 39, matches the 39 columns in the table definition, so the
        // statement's parameter count and this index must grow together.
        stmt.bindLong(39, entity.getHasPin() ? 1L: 0L);
    }

    /**
     * Same binding as the DatabaseStatement overload, but against a raw Android SQLiteStatement;
     * greenDAO may call either, so both must change in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, FeedBean entity) {
        // Cleared for the same reason as above, so skipped nulls don't inherit an earlier row's
        // values.
        stmt.clearBindings();
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }
        stmt.bindLong(2, entity.getItem_type());
        stmt.bindLong(3, entity.getPosition());
        stmt.bindLong(4, entity.getType());
        stmt.bindLong(5, entity.getUid());
        stmt.bindLong(6, entity.getLandmark_id());
 
        String topic_name = entity.getTopic_name();
        if (topic_name != null) {
            stmt.bindString(7, topic_name);
        }
 
        String tag_name = entity.getTag_name();
        if (tag_name != null) {
            stmt.bindString(8, tag_name);
        }
        stmt.bindLong(9, entity.getCollect_id());
 
        String tab_id = entity.getTab_id();
        if (tab_id != null) {
            stmt.bindString(10, tab_id);
        }
 
        String feed_id = entity.getFeed_id();
        if (feed_id != null) {
            stmt.bindString(11, feed_id);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(12, text);
        }
 
        String feedTitle = entity.getFeedTitle();
        if (feedTitle != null) {
            stmt.bindString(13, feedTitle);
        }
 
        String lat = entity.getLat();
        if (lat != null) {
            stmt.bindString(14, lat);
        }
 
        String lng = entity.getLng();
        if (lng != null) {
            stmt.bindString(15, lng);
        }
        stmt.bindLong(16, entity.getIs_liked());
        stmt.bindLong(17, entity.getLike_count());
        stmt.bindLong(18, entity.getIs_favorites());
        stmt.bindLong(19, entity.getFavorites_count());
        stmt.bindLong(20, entity.getHas_more_favorites());
        stmt.bindLong(21, entity.getComment_count());
 
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(22, location);
        }
        stmt.bindLong(23, entity.getCreate_time());
        stmt.bindLong(24, entity.getView_count());
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(25, url);
        }
        stmt.bindLong(26, entity.getDbCacheKey());
        stmt.bindLong(27, entity.getCode());
        stmt.bindLong(28, entity.getIs_self_visible());
 
        String recommend_cover_url = entity.getRecommend_cover_url();
        if (recommend_cover_url != null) {
            stmt.bindString(29, recommend_cover_url);
        }
        stmt.bindLong(30, entity.getRecommend_cover_width());
        stmt.bindLong(31, entity.getRecommend_cover_height());
 
        String square_cover_url = entity.getSquare_cover_url();
        if (square_cover_url != null) {
            stmt.bindString(32, square_cover_url);
        }
        stmt.bindLong(33, entity.getSquare_cover_width());
        stmt.bindLong(34, entity.getSquare_cover_height());
        stmt.bindLong(35, entity.getSource());
        stmt.bindLong(36, entity.getMDescBeyondMaxLines() ? 1L: 0L);
 
        String color_number = entity.getColor_number();
        if (color_number != null) {
            stmt.bindString(37, color_number);
        }
 
        String cover_color_number = entity.getCover_color_number();
        if (cover_color_number != null) {
            stmt.bindString(38, cover_color_number);
        }
        stmt.bindLong(39, entity.getHasPin() ? 1L: 0L);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the primary key from the column where this entity's data starts. A NULL there
        // yields null rather than the result of getString.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FeedBean readEntity(Cursor cursor, int offset) {
        // Builds a new entity from the row, reading column offset + ordinal for each field. A
        // non-zero offset lets the entity's columns start later in a wider row; with offset 5, key
        // comes from column 5 and hasPin from column 43. Nullable TEXT columns are checked with
        // isNull so they become Java null. NOT NULL numeric columns are read directly with getInt
        // or getLong to match the field widths.
        FeedBean entity = new FeedBean(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // key
            cursor.getInt(offset + 1), // item_type
            cursor.getInt(offset + 2), // position
            cursor.getInt(offset + 3), // type
            cursor.getLong(offset + 4), // uid
            cursor.getLong(offset + 5), // landmark_id
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // topic_name
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // tag_name
            cursor.getLong(offset + 8), // collect_id
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // tab_id
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // feed_id
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // text
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // feedTitle
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // lat
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // lng
            cursor.getInt(offset + 15), // is_liked
            cursor.getLong(offset + 16), // like_count
            cursor.getInt(offset + 17), // is_favorites
            cursor.getLong(offset + 18), // favorites_count
            cursor.getInt(offset + 19), // has_more_favorites
            cursor.getLong(offset + 20), // comment_count
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // location
            cursor.getLong(offset + 22), // create_time
            cursor.getLong(offset + 23), // view_count
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // url
            cursor.getLong(offset + 25), // dbCacheKey
            cursor.getInt(offset + 26), // code
            cursor.getInt(offset + 27), // is_self_visible
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // recommend_cover_url
            cursor.getInt(offset + 29), // recommend_cover_width
            cursor.getInt(offset + 30), // recommend_cover_height
            cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // square_cover_url
            cursor.getInt(offset + 32), // square_cover_width
            cursor.getInt(offset + 33), // square_cover_height
            cursor.getInt(offset + 34), // source
            cursor.getShort(offset + 35) != 0, // mDescBeyondMaxLines
            cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36), // color_number
            cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37), // cover_color_number
            cursor.getShort(offset + 38) != 0 // hasPin
        );
        // The returned entity is not yet attached to the session; AbstractDao's loading path does
        // that through attachEntity.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FeedBean entity, int offset) {
        // Overwrites every field of an existing instance from the row instead of allocating a new
        // one, keeping the same column-to-field mapping as the constructor call above.
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setItem_type(cursor.getInt(offset + 1));
        entity.setPosition(cursor.getInt(offset + 2));
        entity.setType(cursor.getInt(offset + 3));
        entity.setUid(cursor.getLong(offset + 4));
        entity.setLandmark_id(cursor.getLong(offset + 5));
        entity.setTopic_name(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTag_name(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCollect_id(cursor.getLong(offset + 8));
        entity.setTab_id(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setFeed_id(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setText(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setFeedTitle(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setLat(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setLng(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setIs_liked(cursor.getInt(offset + 15));
        entity.setLike_count(cursor.getLong(offset + 16));
        entity.setIs_favorites(cursor.getInt(offset + 17));
        entity.setFavorites_count(cursor.getLong(offset + 18));
        entity.setHas_more_favorites(cursor.getInt(offset + 19));
        entity.setComment_count(cursor.getLong(offset + 20));
        entity.setLocation(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setCreate_time(cursor.getLong(offset + 22));
        entity.setView_count(cursor.getLong(offset + 23));
        entity.setUrl(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setDbCacheKey(cursor.getLong(offset + 25));
        entity.setCode(cursor.getInt(offset + 26));
        entity.setIs_self_visible(cursor.getInt(offset + 27));
        entity.setRecommend_cover_url(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setRecommend_cover_width(cursor.getInt(offset + 29));
        entity.setRecommend_cover_height(cursor.getInt(offset + 30));
        entity.setSquare_cover_url(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        entity.setSquare_cover_width(cursor.getInt(offset + 32));
        entity.setSquare_cover_height(cursor.getInt(offset + 33));
        entity.setSource(cursor.getInt(offset + 34));
        // A stored 0 becomes false and any other value true, mirroring the 1L/0L encoding used
        // when binding.
        entity.setMDescBeyondMaxLines(cursor.getShort(offset + 35) != 0);
        entity.setColor_number(cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36));
        entity.setCover_color_number(cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37));
        // Last column at offset + 38; a row shorter than 39 columns from offset would make the
        // cursor access fail here.
        entity.setHasPin(cursor.getShort(offset + 38) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(FeedBean entity, long rowId) {
        // The key is the entity's own String rather than SQLite's row id, so rowId is ignored and
        // the key set before insert is returned unchanged.
        return entity.getKey();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(FeedBean entity) {
        // Null-safe so hasKey and AbstractDao can ask for the key of a null entity and get null
        // instead of an exception.
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that FeedBean instances may be changed in place, for
        // example by the three-argument readEntity, rather than treated as read-only.
        return true;
    }
    
    @Override
    protected final void attachEntity(FeedBean entity) {
        // The superclass step runs first so its own bookkeeping for the entity is done before the
        // session reference is attached.
        super.attachEntity(entity);
        // Gives the entity the session this DAO was built with, so each entity this DAO hands out
        // carries the same session.
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected final boolean hasKey(FeedBean entity) {
        // A non-null key counts as having a key even if no row exists yet; AbstractDao's save
        // relies on this to choose update over insert, so an entity with a new key would be
        // updated, not inserted.
        return getKey(entity) != null;
    }

}
