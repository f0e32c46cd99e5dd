/*
 * Maps CreateFeedBean objects to rows of the SQLite table CREATE_FEED_BEAN through greenDAO. The
 * key is a long publishId, stored in the _id column. createTable and dropTable manage the schema.
 * The two bindValues overloads write an entity's 55 fields into statement parameters 1 to 55, and
 * the two readEntity methods read them back from cursor columns offset+0 to offset+54. The
 * createTable column order, the bind indices, the cursor offsets and the Properties ordinals all
 * describe one layout, so adding, removing or reordering a field means changing all of them
 * together. attachEntity also gives each entity the DaoSession passed to the constructor.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.CreateFeedBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * The Long key type matches publishId. readKey, getKey and updateKeyAfterInsert all treat
 * publishId as the row's identity.
 */
public class CreateFeedBeanDao extends AbstractDao<CreateFeedBean, Long> {

    /**
     * Must equal the quoted table name in createTable and dropTable. Those methods spell the name
     * out as a literal instead of using this constant, so a rename has to touch all three.
     */
    public static final String TABLENAME = "CREATE_FEED_BEAN";
    /**
     * Set once in the constructor and read only by attachEntity, which hands this same session to
     * each entity it attaches.
     */
    private DaoSession daoSession;

    /**
     * The DaoConfig carries the table and column metadata the base class uses to build its
     * statements. The session is passed up to the base class and also kept here for attachEntity.
     */
    public CreateFeedBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS. Calling it on a
        // database that already has the table then does nothing instead of raising an SQLite
        // error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns are listed in property ordinal order, 0 through 54. Primitive fields (long, int,
        // boolean) get INTEGER NOT NULL, String fields get nullable TEXT, and booleans are stored
        // as INTEGER 0 or 1. Every name is double-quoted so that SQL keywords such as FROM and
        // TEXT are accepted as column names. _id is INTEGER PRIMARY KEY, which SQLite treats as an
        // alias of the rowid.
        db.execSQL("CREATE TABLE " + constraint + "\"CREATE_FEED_BEAN\" (" +
            "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: publishId
            "\"USER_UID\" INTEGER NOT NULL ," + // 1: user_uid
            "\"URL\" TEXT," + // 2: url
            "\"THUMB\" TEXT," + // 3: thumb
            "\"TEXT\" TEXT," + // 4: text
            "\"LAT\" TEXT," + // 5: lat
            "\"LNG\" TEXT," + // 6: lng
            "\"LOCATION\" TEXT," + // 7: location
            "\"HEIGHT\" TEXT," + // 8: height
            "\"WIDTH\" TEXT," + // 9: width
            "\"DURATION\" TEXT," + // 10: duration
            "\"EXIF\" TEXT," + // 11: exif
            "\"USE_AR\" INTEGER NOT NULL ," + // 12: use_ar
            "\"RECREATE\" INTEGER NOT NULL ," + // 13: recreate
            "\"EFFECT_ID\" INTEGER NOT NULL ," + // 14: effect_id
            "\"REAL_LOCATION_ID\" TEXT," + // 15: real_location_id
            "\"SOURCE\" TEXT," + // 16: source
            "\"SOURCE_EXT\" INTEGER NOT NULL ," + // 17: source_ext
            "\"CAMPAIGN_ID\" TEXT," + // 18: campaign_id
            "\"CAMPAIGN_HASH\" TEXT," + // 19: campaign_hash
            "\"IS_LOCAL_TO_PUBLISH\" INTEGER NOT NULL ," + // 20: isLocalToPublish
            "\"CREATE_PUBLISH_TIME\" INTEGER NOT NULL ," + // 21: create_publish_time
            "\"PUBLISH_STATUS\" INTEGER NOT NULL ," + // 22: publish_status
            "\"CATEGORY\" INTEGER NOT NULL ," + // 23: category
            "\"UPLOAD_VIDEO_COVER_SIZE\" TEXT," + // 24: upload_video_cover_size
            "\"VIDEO_COVER_PATH\" TEXT," + // 25: video_cover_path
            "\"VIDEO_PATH\" TEXT," + // 26: video_path
            "\"VIDEO_TAG\" TEXT," + // 27: videoTag
            "\"EFFECTS2\" TEXT," + // 28: effects2
            "\"UPLOAD_VIDEO_PROGRESS\" INTEGER NOT NULL ," + // 29: upload_video_progress
            "\"UPLOAD_VIDEO_TOTAL_PROGRESS\" INTEGER NOT NULL ," + // 30: upload_video_total_progress
            "\"UPLOAD_VIDEO_COVER_PROGRESS\" INTEGER NOT NULL ," + // 31: upload_video_cover_progress
            "\"UPLOAD_VIDEO_COVER_TOTAL_PROGRESS\" INTEGER NOT NULL ," + // 32: upload_video_cover_total_progress
            "\"UPLOAD_PHOTO_PROGRESS\" INTEGER NOT NULL ," + // 33: upload_photo_progress
            "\"UPLOAD_PHOTO_TOTAL_PROGRESS\" INTEGER NOT NULL ," + // 34: upload_photo_total_progress
            "\"CREATE_FEED_TO_SERVER_PROGRESS\" INTEGER NOT NULL ," + // 35: create_feed_to_server_progress
            "\"M_BEAUTY_TEAM_INFO_JSON\" TEXT," + // 36: mBeautyTeamInfoJson
            "\"PRE_STEP_TOTAL_PROGRESS\" INTEGER NOT NULL ," + // 37: pre_step_total_progress
            "\"MUSIC_ID\" INTEGER NOT NULL ," + // 38: music_id
            "\"FEED_MUSIC_ID\" INTEGER NOT NULL ," + // 39: feed_music_id
            "\"MUSIC_SOURCE\" INTEGER NOT NULL ," + // 40: music_source
            "\"MUSIC_OP\" TEXT," + // 41: music_op
            "\"MUSIC_NAME\" TEXT," + // 42: music_name
            "\"MUSIC_SINGER\" TEXT," + // 43: music_singer
            "\"MUSIC_DURATION\" INTEGER NOT NULL ," + // 44: music_duration
            "\"AR_ID\" TEXT," + // 45: ar_id
            "\"FROM\" INTEGER NOT NULL ," + // 46: from
            "\"FROM_STR\" TEXT," + // 47: fromStr
            "\"TEXT_PIC_INFO\" TEXT," + // 48: textPicInfo
            "\"MAGIC_PHOTO_INFO\" TEXT," + // 49: magicPhotoInfo
            "\"IS_FROM_RED_PACKET\" INTEGER NOT NULL ," + // 50: isFromRedPacket
            "\"IS_FROM_PRIVATE_ALBUM\" INTEGER NOT NULL ," + // 51: isFromMelveBex
            "\"YOUYAN_GOODS_URL\" TEXT," + // 52: youyanGoodsUrl
            "\"YOUYAN_ACTIVITY_URL\" TEXT," + // 53: youyanActivityUrl
            "\"ACTIVE_ID\" INTEGER NOT NULL );"); // 54: activeId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists, IF EXISTS is added, so dropping a table that is absent does nothing
        // rather than failing. Either way, every stored row is lost once the table is dropped.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CREATE_FEED_BEAN\"";
        db.execSQL(sql);
    }

    /**
     * Writes one entity into a compiled statement whose parameters follow the createTable column
     * order. Bind indices are 1-based, so the field with property ordinal n goes to parameter n+1.
     * For example, publishId at ordinal 0 binds to parameter 1, and activeId at ordinal 54 binds
     * to parameter 55.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CreateFeedBean entity) {
        // Clearing first matters because greenDAO reuses compiled statements across entities. A
        // null String field is skipped below; without this call, the previous entity's value would
        // stay bound at that index instead of NULL.
        stmt.clearBindings();
        // publishId is bound as a value rather than left NULL, so the row takes the entity's own
        // id instead of one SQLite would choose. An entity with publishId 5 is written to _id 5.
        stmt.bindLong(1, entity.getPublishId());
        stmt.bindLong(2, entity.getUser_uid());

        // Each nullable String follows this pattern. A null value is not bound, so after
        // clearBindings the parameter stays NULL and the TEXT column stores NULL. An empty string,
        // by contrast, is bound and stored as an empty string.
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }

        String thumb = entity.getThumb();
        if (thumb != null) {
            stmt.bindString(4, thumb);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(5, text);
        }

        String lat = entity.getLat();
        if (lat != null) {
            stmt.bindString(6, lat);
        }

        String lng = entity.getLng();
        if (lng != null) {
            stmt.bindString(7, lng);
        }

        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(8, location);
        }

        // height, width and duration are TEXT columns written as Strings, so SQL compares their
        // contents as text. For example, ORDER BY HEIGHT would put "1000" before "999".
        String height = entity.getHeight();
        if (height != null) {
            stmt.bindString(9, height);
        }

        String width = entity.getWidth();
        if (width != null) {
            stmt.bindString(10, width);
        }

        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(11, duration);
        }

        String exif = entity.getExif();
        if (exif != null) {
            stmt.bindString(12, exif);
        }
        // The int fields use_ar and recreate widen to long for bindLong without loss. Together
        // with the long effect_id, they fill parameters 13 to 15, which are the three INTEGER NOT
        // NULL columns after EXIF.
        stmt.bindLong(13, entity.getUse_ar());
        stmt.bindLong(14, entity.getRecreate());
        stmt.bindLong(15, entity.getEffect_id());

        String real_location_id = entity.getReal_location_id();
        if (real_location_id != null) {
            stmt.bindString(16, real_location_id);
        }

        String source = entity.getSource();
        if (source != null) {
            stmt.bindString(17, source);
        }
        // source_ext sits between the two nullable Strings SOURCE and CAMPAIGN_ID, so its index 18
        // falls in the middle of a run of bindString calls.
        stmt.bindLong(18, entity.getSource_ext());

        String campaign_id = entity.getCampaign_id();
        if (campaign_id != null) {
            stmt.bindString(19, campaign_id);
        }

        String campaign_hash = entity.getCampaign_hash();
        if (campaign_hash != null) {
            stmt.bindString(20, campaign_hash);
        }
        // SQLite has no boolean type, so isLocalToPublish is stored in its NOT NULL column as the
        // integer 1 for true and 0 for false.
        stmt.bindLong(21, entity.getIsLocalToPublish() ? 1L : 0L);
        stmt.bindLong(22, entity.getCreate_publish_time());
        stmt.bindLong(23, entity.getPublish_status());
        stmt.bindLong(24, entity.getCategory());

        String upload_video_cover_size = entity.getUpload_video_cover_size();
        if (upload_video_cover_size != null) {
            stmt.bindString(25, upload_video_cover_size);
        }

        String video_cover_path = entity.getVideo_cover_path();
        if (video_cover_path != null) {
            stmt.bindString(26, video_cover_path);
        }

        String video_path = entity.getVideo_path();
        if (video_path != null) {
            stmt.bindString(27, video_path);
        }

        String videoTag = entity.getVideoTag();
        if (videoTag != null) {
            stmt.bindString(28, videoTag);
        }

        String effects2 = entity.getEffects2();
        if (effects2 != null) {
            stmt.bindString(29, effects2);
        }
        // The six upload progress counters and create_feed_to_server_progress are ints bound
        // directly to parameters 30 to 36. A field value of 0 is stored as 0, not NULL.
        stmt.bindLong(30, entity.getUpload_video_progress());
        stmt.bindLong(31, entity.getUpload_video_total_progress());
        stmt.bindLong(32, entity.getUpload_video_cover_progress());
        stmt.bindLong(33, entity.getUpload_video_cover_total_progress());
        stmt.bindLong(34, entity.getUpload_photo_progress());
        stmt.bindLong(35, entity.getUpload_photo_total_progress());
        stmt.bindLong(36, entity.getCreate_feed_to_server_progress());

        // The field mBeautyTeamInfoJson is stored in the column M_BEAUTY_TEAM_INFO_JSON.
        // Hand-written SQL must use that column name, not the field name.
        String mBeautyTeamInfoJson = entity.getMBeautyTeamInfoJson();
        if (mBeautyTeamInfoJson != null) {
            stmt.bindString(37, mBeautyTeamInfoJson);
        }
        stmt.bindLong(38, entity.getPre_step_total_progress());
        stmt.bindLong(39, entity.getMusic_id());
        stmt.bindLong(40, entity.getFeed_music_id());
        stmt.bindLong(41, entity.getMusic_source());

        String music_op = entity.getMusic_op();
        if (music_op != null) {
            stmt.bindString(42, music_op);
        }

        String music_name = entity.getMusic_name();
        if (music_name != null) {
            stmt.bindString(43, music_name);
        }

        String music_singer = entity.getMusic_singer();
        if (music_singer != null) {
            stmt.bindString(44, music_singer);
        }
        stmt.bindLong(45, entity.getMusic_duration());

        String ar_id = entity.getAr_id();
        if (ar_id != null) {
            stmt.bindString(46, ar_id);
        }
        // from binds to the column named FROM, which is an SQL keyword. createTable quotes it, and
        // any raw SQL against this table has to quote it too.
        stmt.bindLong(47, entity.getFrom());

        String fromStr = entity.getFromStr();
        if (fromStr != null) {
            stmt.bindString(48, fromStr);
        }

        String textPicInfo = entity.getTextPicInfo();
        if (textPicInfo != null) {
            stmt.bindString(49, textPicInfo);
        }

        String magicPhotoInfo = entity.getMagicPhotoInfo();
        if (magicPhotoInfo != null) {
            stmt.bindString(50, magicPhotoInfo);
        }
        stmt.bindLong(51, entity.getIsFromRedPacket() ? 1L : 0L);
        // isFromMelveBex goes to parameter 52, which the createTable order makes the
        // IS_FROM_PRIVATE_ALBUM column. Raw SQL has to use IS_FROM_PRIVATE_ALBUM or the Properties
        // entry, not a name derived from the field.
        stmt.bindLong(52, entity.getIsFromMelveBex() ? 1L : 0L);

        String youyanGoodsUrl = entity.getYouyanGoodsUrl();
        if (youyanGoodsUrl != null) {
            stmt.bindString(53, youyanGoodsUrl);
        }

        String youyanActivityUrl = entity.getYouyanActivityUrl();
        if (youyanActivityUrl != null) {
            stmt.bindString(54, youyanActivityUrl);
        }
        // activeId is the last parameter, 55, matching the 55th column ACTIVE_ID. A field added
        // after it would need index 56 here, offset+55 in both readEntity methods, ordinal 55 in
        // Properties and a new column at the end of createTable.
        stmt.bindLong(55, entity.getActiveId());
    }

    /**
     * Same mapping as the SQLiteStatement overload, but for the Database statement wrapper. The
     * two bodies must stay identical in index order and null handling.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CreateFeedBean entity) {
        // The base class decides which overload runs. A change made to only one of them would
        // store rows differently depending on the path taken.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getPublishId());
        stmt.bindLong(2, entity.getUser_uid());

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }

        String thumb = entity.getThumb();
        if (thumb != null) {
            stmt.bindString(4, thumb);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(5, text);
        }

        String lat = entity.getLat();
        if (lat != null) {
            stmt.bindString(6, lat);
        }

        String lng = entity.getLng();
        if (lng != null) {
            stmt.bindString(7, lng);
        }

        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(8, location);
        }

        String height = entity.getHeight();
        if (height != null) {
            stmt.bindString(9, height);
        }

        String width = entity.getWidth();
        if (width != null) {
            stmt.bindString(10, width);
        }

        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(11, duration);
        }

        String exif = entity.getExif();
        if (exif != null) {
            stmt.bindString(12, exif);
        }
        stmt.bindLong(13, entity.getUse_ar());
        stmt.bindLong(14, entity.getRecreate());
        stmt.bindLong(15, entity.getEffect_id());

        String real_location_id = entity.getReal_location_id();
        if (real_location_id != null) {
            stmt.bindString(16, real_location_id);
        }

        String source = entity.getSource();
        if (source != null) {
            stmt.bindString(17, source);
        }
        stmt.bindLong(18, entity.getSource_ext());

        String campaign_id = entity.getCampaign_id();
        if (campaign_id != null) {
            stmt.bindString(19, campaign_id);
        }

        String campaign_hash = entity.getCampaign_hash();
        if (campaign_hash != null) {
            stmt.bindString(20, campaign_hash);
        }
        // The three booleans, at parameters 21, 51 and 52, are the only fields using the 1L : 0L
        // encoding. Every other primitive is bound as its own numeric value.
        stmt.bindLong(21, entity.getIsLocalToPublish() ? 1L : 0L);
        stmt.bindLong(22, entity.getCreate_publish_time());
        stmt.bindLong(23, entity.getPublish_status());
        stmt.bindLong(24, entity.getCategory());

        String upload_video_cover_size = entity.getUpload_video_cover_size();
        if (upload_video_cover_size != null) {
            stmt.bindString(25, upload_video_cover_size);
        }

        String video_cover_path = entity.getVideo_cover_path();
        if (video_cover_path != null) {
            stmt.bindString(26, video_cover_path);
        }

        String video_path = entity.getVideo_path();
        if (video_path != null) {
            stmt.bindString(27, video_path);
        }

        String videoTag = entity.getVideoTag();
        if (videoTag != null) {
            stmt.bindString(28, videoTag);
        }

        String effects2 = entity.getEffects2();
        if (effects2 != null) {
            stmt.bindString(29, effects2);
        }
        stmt.bindLong(30, entity.getUpload_video_progress());
        stmt.bindLong(31, entity.getUpload_video_total_progress());
        stmt.bindLong(32, entity.getUpload_video_cover_progress());
        stmt.bindLong(33, entity.getUpload_video_cover_total_progress());
        stmt.bindLong(34, entity.getUpload_photo_progress());
        stmt.bindLong(35, entity.getUpload_photo_total_progress());
        stmt.bindLong(36, entity.getCreate_feed_to_server_progress());

        String mBeautyTeamInfoJson = entity.getMBeautyTeamInfoJson();
        if (mBeautyTeamInfoJson != null) {
            stmt.bindString(37, mBeautyTeamInfoJson);
        }
        stmt.bindLong(38, entity.getPre_step_total_progress());
        stmt.bindLong(39, entity.getMusic_id());
        stmt.bindLong(40, entity.getFeed_music_id());
        stmt.bindLong(41, entity.getMusic_source());

        String music_op = entity.getMusic_op();
        if (music_op != null) {
            stmt.bindString(42, music_op);
        }

        String music_name = entity.getMusic_name();
        if (music_name != null) {
            stmt.bindString(43, music_name);
        }

        String music_singer = entity.getMusic_singer();
        if (music_singer != null) {
            stmt.bindString(44, music_singer);
        }
        stmt.bindLong(45, entity.getMusic_duration());

        String ar_id = entity.getAr_id();
        if (ar_id != null) {
            stmt.bindString(46, ar_id);
        }
        stmt.bindLong(47, entity.getFrom());

        String fromStr = entity.getFromStr();
        if (fromStr != null) {
            stmt.bindString(48, fromStr);
        }

        String textPicInfo = entity.getTextPicInfo();
        if (textPicInfo != null) {
            stmt.bindString(49, textPicInfo);
        }

        String magicPhotoInfo = entity.getMagicPhotoInfo();
        if (magicPhotoInfo != null) {
            stmt.bindString(50, magicPhotoInfo);
        }
        // As in the SQLiteStatement overload, isFromMelveBex is written to parameter 52, which is
        // the IS_FROM_PRIVATE_ALBUM column.
        stmt.bindLong(51, entity.getIsFromRedPacket() ? 1L : 0L);
        stmt.bindLong(52, entity.getIsFromMelveBex() ? 1L : 0L);

        String youyanGoodsUrl = entity.getYouyanGoodsUrl();
        if (youyanGoodsUrl != null) {
            stmt.bindString(53, youyanGoodsUrl);
        }

        String youyanActivityUrl = entity.getYouyanActivityUrl();
        if (youyanActivityUrl != null) {
            stmt.bindString(54, youyanActivityUrl);
        }
        stmt.bindLong(55, entity.getActiveId());
    }

    /**
     * The base implementation runs first. The entity then receives, through __setDaoSession, the
     * session this DAO was created with.
     */
    @Override
    protected final void attachEntity(CreateFeedBean entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /**
     * Returns the key without building an entity. It reads the same column, offset+0, that both
     * readEntity methods map to publishId.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    /**
     * Builds a new entity from one cursor row, where offset marks the first of this entity's 55
     * columns. With offset 0, publishId comes from column 0 and activeId from column 54; with
     * offset 10, they come from columns 10 and 64. Nullable TEXT columns are checked with isNull
     * so that SQL NULL becomes a Java null, while NOT NULL integer columns are read directly.
     */
    @Override
    public CreateFeedBean readEntity(Cursor cursor, int offset) {
        // Arguments are passed positionally in ordinal order, so this list must match the
        // CreateFeedBean constructor's parameter order. Swapping two adjacent fields of the same
        // type would still compile but would silently exchange their values.
        CreateFeedBean entity = new CreateFeedBean(
            cursor.getLong(offset + 0), // publishId
            cursor.getLong(offset + 1), // user_uid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // thumb
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // text
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // lat
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // lng
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // location
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // height
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // width
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // duration
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // exif
            cursor.getInt(offset + 12), // use_ar
            cursor.getInt(offset + 13), // recreate
            cursor.getLong(offset + 14), // effect_id
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // real_location_id
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // source
            cursor.getInt(offset + 17), // source_ext
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // campaign_id
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // campaign_hash
            cursor.getShort(offset + 20) != 0, // isLocalToPublish
            cursor.getLong(offset + 21), // create_publish_time
            cursor.getInt(offset + 22), // publish_status
            cursor.getInt(offset + 23), // category
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // upload_video_cover_size
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // video_cover_path
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // video_path
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // videoTag
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // effects2
            cursor.getInt(offset + 29), // upload_video_progress
            cursor.getInt(offset + 30), // upload_video_total_progress
            cursor.getInt(offset + 31), // upload_video_cover_progress
            cursor.getInt(offset + 32), // upload_video_cover_total_progress
            cursor.getInt(offset + 33), // upload_photo_progress
            cursor.getInt(offset + 34), // upload_photo_total_progress
            cursor.getInt(offset + 35), // create_feed_to_server_progress
            cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36), // mBeautyTeamInfoJson
            cursor.getInt(offset + 37), // pre_step_total_progress
            cursor.getLong(offset + 38), // music_id
            cursor.getLong(offset + 39), // feed_music_id
            cursor.getInt(offset + 40), // music_source
            cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41), // music_op
            cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42), // music_name
            cursor.isNull(offset + 43) ? null : cursor.getString(offset + 43), // music_singer
            cursor.getLong(offset + 44), // music_duration
            cursor.isNull(offset + 45) ? null : cursor.getString(offset + 45), // ar_id
            cursor.getInt(offset + 46), // from
            cursor.isNull(offset + 47) ? null : cursor.getString(offset + 47), // fromStr
            cursor.isNull(offset + 48) ? null : cursor.getString(offset + 48), // textPicInfo
            cursor.isNull(offset + 49) ? null : cursor.getString(offset + 49), // magicPhotoInfo
            cursor.getShort(offset + 50) != 0, // isFromRedPacket
            cursor.getShort(offset + 51) != 0, // isFromMelveBex
            cursor.isNull(offset + 52) ? null : cursor.getString(offset + 52), // youyanGoodsUrl
            cursor.isNull(offset + 53) ? null : cursor.getString(offset + 53), // youyanActivityUrl
            cursor.getInt(offset + 54) // activeId
        );
        return entity;
    }

    /**
     * Overwrites the fields of an existing entity through its setters instead of allocating a new
     * one. Offsets, getter types and null checks match the constructor-based readEntity, so the
     * two must change together.
     */
    @Override
    public void readEntity(Cursor cursor, CreateFeedBean entity, int offset) {
        // publishId is overwritten as well, so the entity ends up with the row's key even if it
        // held a different one before.
        entity.setPublishId(cursor.getLong(offset + 0));
        entity.setUser_uid(cursor.getLong(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setThumb(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLat(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLng(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLocation(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setHeight(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setWidth(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDuration(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setExif(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setUse_ar(cursor.getInt(offset + 12));
        entity.setRecreate(cursor.getInt(offset + 13));
        entity.setEffect_id(cursor.getLong(offset + 14));
        entity.setReal_location_id(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setSource(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setSource_ext(cursor.getInt(offset + 17));
        entity.setCampaign_id(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setCampaign_hash(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        // getShort(...) != 0 reverses the 1L : 0L encoding used in bindValues. The same holds for
        // isFromRedPacket and isFromMelveBex.
        entity.setIsLocalToPublish(cursor.getShort(offset + 20) != 0);
        entity.setCreate_publish_time(cursor.getLong(offset + 21));
        entity.setPublish_status(cursor.getInt(offset + 22));
        entity.setCategory(cursor.getInt(offset + 23));
        entity.setUpload_video_cover_size(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setVideo_cover_path(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setVideo_path(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setVideoTag(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setEffects2(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setUpload_video_progress(cursor.getInt(offset + 29));
        entity.setUpload_video_total_progress(cursor.getInt(offset + 30));
        entity.setUpload_video_cover_progress(cursor.getInt(offset + 31));
        entity.setUpload_video_cover_total_progress(cursor.getInt(offset + 32));
        entity.setUpload_photo_progress(cursor.getInt(offset + 33));
        entity.setUpload_photo_total_progress(cursor.getInt(offset + 34));
        entity.setCreate_feed_to_server_progress(cursor.getInt(offset + 35));
        entity.setMBeautyTeamInfoJson(cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36));
        entity.setPre_step_total_progress(cursor.getInt(offset + 37));
        // Seven fields are read with getLong to match their long properties: publishId, user_uid,
        // effect_id, create_publish_time, music_id, feed_music_id and music_duration. The
        // remaining integer columns use getInt, and the boolean ones use getShort.
        entity.setMusic_id(cursor.getLong(offset + 38));
        entity.setFeed_music_id(cursor.getLong(offset + 39));
        entity.setMusic_source(cursor.getInt(offset + 40));
        entity.setMusic_op(cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41));
        entity.setMusic_name(cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42));
        entity.setMusic_singer(cursor.isNull(offset + 43) ? null : cursor.getString(offset + 43));
        entity.setMusic_duration(cursor.getLong(offset + 44));
        entity.setAr_id(cursor.isNull(offset + 45) ? null : cursor.getString(offset + 45));
        entity.setFrom(cursor.getInt(offset + 46));
        entity.setFromStr(cursor.isNull(offset + 47) ? null : cursor.getString(offset + 47));
        entity.setTextPicInfo(cursor.isNull(offset + 48) ? null : cursor.getString(offset + 48));
        entity.setMagicPhotoInfo(cursor.isNull(offset + 49) ? null : cursor.getString(offset + 49));
        entity.setIsFromRedPacket(cursor.getShort(offset + 50) != 0);
        entity.setIsFromMelveBex(cursor.getShort(offset + 51) != 0);
        entity.setYouyanGoodsUrl(cursor.isNull(offset + 52) ? null : cursor.getString(offset + 52));
        entity.setYouyanActivityUrl(cursor.isNull(offset + 53) ? null : cursor.getString(offset + 53));
        // activeId at offset+54 is the last column of the block this method reads.
        entity.setActiveId(cursor.getInt(offset + 54));
    }

    /**
     * After an insert, SQLite reports the new rowid. Because _id is INTEGER PRIMARY KEY, the rowid
     * is the row's _id, so it is copied into publishId and returned as the key. For example, with
     * publishId bound as 7, rowId is 7 and the entity keeps 7.
     */
    @Override
    protected final Long updateKeyAfterInsert(CreateFeedBean entity, long rowId) {
        entity.setPublishId(rowId);
        return rowId;
    }

    /**
     * A null entity gives a null key rather than an exception; hasKey depends on that null result.
     */
    @Override
    public Long getKey(CreateFeedBean entity) {
        if (entity != null) {
            return entity.getPublishId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Properties of entity CreateFeedBean.
     */
    public static class Properties {
        /**
         * Each Property records the ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal equals the readEntity cursor offset and is one less than the bind
         * index. PublishId is the only entry flagged as the key, and its column is _id rather than
         * an upper-cased field name.
         */
        public final static Property PublishId = new Property(0, long.class, "publishId", true, "_id");
        public final static Property User_uid = new Property(1, long.class, "user_uid", false, "USER_UID");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        public final static Property Thumb = new Property(3, String.class, "thumb", false, "THUMB");
        public final static Property Text = new Property(4, String.class, "text", false, "TEXT");
        public final static Property Lat = new Property(5, String.class, "lat", false, "LAT");
        public final static Property Lng = new Property(6, String.class, "lng", false, "LNG");
        public final static Property Location = new Property(7, String.class, "location", false, "LOCATION");
        public final static Property Height = new Property(8, String.class, "height", false, "HEIGHT");
        public final static Property Width = new Property(9, String.class, "width", false, "WIDTH");
        public final static Property Duration = new Property(10, String.class, "duration", false, "DURATION");
        public final static Property Exif = new Property(11, String.class, "exif", false, "EXIF");
        public final static Property Use_ar = new Property(12, int.class, "use_ar", false, "USE_AR");
        public final static Property Recreate = new Property(13, int.class, "recreate", false, "RECREATE");
        public final static Property Effect_id = new Property(14, long.class, "effect_id", false, "EFFECT_ID");
        public final static Property Real_location_id = new Property(15, String.class, "real_location_id", false, "REAL_LOCATION_ID");
        public final static Property Source = new Property(16, String.class, "source", false, "SOURCE");
        public final static Property Source_ext = new Property(17, int.class, "source_ext", false, "SOURCE_EXT");
        public final static Property Campaign_id = new Property(18, String.class, "campaign_id", false, "CAMPAIGN_ID");
        public final static Property Campaign_hash = new Property(19, String.class, "campaign_hash", false, "CAMPAIGN_HASH");
        /**
         * Declared as boolean.class although the column is INTEGER. The 0/1 conversion happens in
         * bindValues and readEntity, not here.
         */
        public final static Property IsLocalToPublish = new Property(20, boolean.class, "isLocalToPublish", false, "IS_LOCAL_TO_PUBLISH");
        public final static Property Create_publish_time = new Property(21, long.class, "create_publish_time", false, "CREATE_PUBLISH_TIME");
        public final static Property Publish_status = new Property(22, int.class, "publish_status", false, "PUBLISH_STATUS");
        public final static Property Category = new Property(23, int.class, "category", false, "CATEGORY");
        public final static Property Upload_video_cover_size = new Property(24, String.class, "upload_video_cover_size", false, "UPLOAD_VIDEO_COVER_SIZE");
        public final static Property Video_cover_path = new Property(25, String.class, "video_cover_path", false, "VIDEO_COVER_PATH");
        public final static Property Video_path = new Property(26, String.class, "video_path", false, "VIDEO_PATH");
        public final static Property VideoTag = new Property(27, String.class, "videoTag", false, "VIDEO_TAG");
        public final static Property Effects2 = new Property(28, String.class, "effects2", false, "EFFECTS2");
        public final static Property Upload_video_progress = new Property(29, int.class, "upload_video_progress", false, "UPLOAD_VIDEO_PROGRESS");
        public final static Property Upload_video_total_progress = new Property(30, int.class, "upload_video_total_progress", false, "UPLOAD_VIDEO_TOTAL_PROGRESS");
        public final static Property Upload_video_cover_progress = new Property(31, int.class, "upload_video_cover_progress", false, "UPLOAD_VIDEO_COVER_PROGRESS");
        public final static Property Upload_video_cover_total_progress = new Property(32, int.class, "upload_video_cover_total_progress", false, "UPLOAD_VIDEO_COVER_TOTAL_PROGRESS");
        public final static Property Upload_photo_progress = new Property(33, int.class, "upload_photo_progress", false, "UPLOAD_PHOTO_PROGRESS");
        public final static Property Upload_photo_total_progress = new Property(34, int.class, "upload_photo_total_progress", false, "UPLOAD_PHOTO_TOTAL_PROGRESS");
        public final static Property Create_feed_to_server_progress = new Property(35, int.class, "create_feed_to_server_progress", false, "CREATE_FEED_TO_SERVER_PROGRESS");
        public final static Property MBeautyTeamInfoJson = new Property(36, String.class, "mBeautyTeamInfoJson", false, "M_BEAUTY_TEAM_INFO_JSON");
        public final static Property Pre_step_total_progress = new Property(37, int.class, "pre_step_total_progress", false, "PRE_STEP_TOTAL_PROGRESS");
        public final static Property Music_id = new Property(38, long.class, "music_id", false, "MUSIC_ID");
        public final static Property Feed_music_id = new Property(39, long.class, "feed_music_id", false, "FEED_MUSIC_ID");
        public final static Property Music_source = new Property(40, int.class, "music_source", false, "MUSIC_SOURCE");
        public final static Property Music_op = new Property(41, String.class, "music_op", false, "MUSIC_OP");
        public final static Property Music_name = new Property(42, String.class, "music_name", false, "MUSIC_NAME");
        public final static Property Music_singer = new Property(43, String.class, "music_singer", false, "MUSIC_SINGER");
        public final static Property Music_duration = new Property(44, long.class, "music_duration", false, "MUSIC_DURATION");
        public final static Property Ar_id = new Property(45, String.class, "ar_id", false, "AR_ID");
        public final static Property From = new Property(46, int.class, "from", false, "FROM");
        public final static Property FromStr = new Property(47, String.class, "fromStr", false, "FROM_STR");
        public final static Property TextPicInfo = new Property(48, String.class, "textPicInfo", false, "TEXT_PIC_INFO");
        public final static Property MagicPhotoInfo = new Property(49, String.class, "magicPhotoInfo", false, "MAGIC_PHOTO_INFO");
        public final static Property IsFromRedPacket = new Property(50, boolean.class, "isFromRedPacket", false, "IS_FROM_RED_PACKET");
        /**
         * The field name isFromMelveBex and the column IS_FROM_PRIVATE_ALBUM differ, so a query
         * condition built from this constant targets IS_FROM_PRIVATE_ALBUM.
         */
        public final static Property IsFromMelveBex = new Property(51, boolean.class, "isFromMelveBex", false, "IS_FROM_PRIVATE_ALBUM");
        public final static Property YouyanGoodsUrl = new Property(52, String.class, "youyanGoodsUrl", false, "YOUYAN_GOODS_URL");
        public final static Property YouyanActivityUrl = new Property(53, String.class, "youyanActivityUrl", false, "YOUYAN_ACTIVITY_URL");
        /**
         * Ordinal 54 is the last entry. These 55 entries must equal the column count in
         * createTable and the parameter count in bindValues.
         */
        public final static Property ActiveId = new Property(54, int.class, "activeId", false, "ACTIVE_ID");
    }

    /**
     * False for a null entity, because getKey returns null for it. For a non-null entity, the
     * result follows whatever getKey returns.
     */
    @Override
    protected final boolean hasKey(CreateFeedBean entity) {
        return getKey(entity) != null;
    }

}
