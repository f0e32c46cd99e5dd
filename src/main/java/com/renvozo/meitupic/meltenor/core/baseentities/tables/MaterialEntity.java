/*
 * Holds one material record and moves it between server JSON, the MATERIAL table and the places
 * that use it. Each annotated field is one column, and its SerializedName lets Gson read both
 * snake_case server keys and camelCase keys. getMaterialSql turns a server JSON object into
 * insert/update SQL, overriding several columns with values supplied by the caller. After the
 * fields are filled, onDataFillFinished picks a name for the current locale and marks built-in
 * materials as downloaded. getContentDir derives the local folder from the category and material
 * id and caches the material root in a static field shared by all instances.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.tables;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.mtxx.global.config.LocaleUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

import app.meltenor.db.MelteNorDbHelper;
import app.data.callback.DataFillListener;
import app.data.callback.JsonFieldResolver;
import db.meta.ColumnMeta;
import db.meta.FieldVersion;
import db.meta.TableMeta;
import app.callback5.ValueListener;
import app.material.MaterialDataControl;

import org.json.JSONObject;

/**
 * Main table MATERIAL; the trigger statements further down fire on inserts into this same table
 * and update SUBCATEGORY and CATEGORY rows.
 */
@TableMeta(isMainTable = true, name = "MATERIAL", simpleName = "M")
@Keep
public class MaterialEntity extends MaterialStatusEntity implements DataFillListener {
    /**
     * Primary key. equals and hashCode compare only this id, and a null id reads as 0 through
     * getMaterialId.
     */
    @ColumnMeta(columnName = COLUMN_MATERIAL_ID, interfaceName = "material_id", primaryKey = true)
    @SerializedName(value = "material_id", alternate = {"materialId"})
    private Long materialId;
    @ColumnMeta(columnName = COLUMN_CATEGORY_ID, interfaceName = "category_id")
    @SerializedName(value = "category_id", alternate = {"categoryId"})
    private Long categoryId;
    @ColumnMeta(columnName = COLUMN_SUB_CATEGORY_ID, interfaceName = "sub_category_id")
    @SerializedName(value = "sub_category_id", alternate = {"subCategoryId"})
    private Long subCategoryId;
    /**
     * Has no JSON key; getMaterialSql fills this column from its defaultOrder argument instead of
     * the JSON.
     */
    @ColumnMeta(columnName = COLUMN_DEFAULT_ORDER, defaultValue = "0")
    private Integer defaultOrder;

    @ColumnMeta(columnName = COLUMN_TOPIC_SCHEME, interfaceName = "topic")
    @SerializedName(value = "topic", alternate = {"topicScheme"})
    private String topicScheme;

    @ColumnMeta(columnName = COLUMN_START_TIME, defaultValue = "0", interfaceName = "start_time", version = 15)
    @SerializedName(value = "start_time", alternate = {"startTime"})
    private Long startTime;

    @ColumnMeta(columnName = COLUMN_END_TIME, defaultValue = "0", interfaceName = "end_time", version = 15)
    @SerializedName(value = "end_time", alternate = {"endTime"})
    private Long endTime;

    /**
     * 素材的状态
     */
    @ColumnMeta(columnName = COLUMN_STATUS, defaultValue = "0")
    private Integer status;

    /**
     * 素材发生状态修改的时间
     */
    @ColumnMeta(columnName = COLUMN_STATUS_TIME, defaultValue = "0", version = 51)
    private Long statusTime;
    /**
     * 素材名称
     */
    @ColumnMeta(columnName = COLUMN_MATERIAL_NAME, interfaceName = "name", version = 44)
    @SerializedName(value = "name", alternate = {"materialName"})
    private String materialName;
    @ColumnMeta(columnName = COLUMN_MATERIAL_NAME_EN, interfaceName = "enname")
    @SerializedName(value = "enname", alternate = "materialNameEN")
    private String materialNameEN;
    @ColumnMeta(columnName = COLUMN_MATERIAL_NAME_ZH, interfaceName = "cnname")
    @SerializedName(value = "cnname", alternate = {"materialNameZH"})
    private String materialNameZH;
    @ColumnMeta(columnName = COLUMN_MATERIAL_NAME_TW, interfaceName = "twname")
    @SerializedName(value = "twname", alternate = {"materialNameTW"})
    private String materialNameTW;
    //是否为新素材
    @ColumnMeta(columnName = COLUMN_MATERIAL_IS_NEW, defaultValue = "1", version = 14)
    private Boolean isMelteNorNew = false;
    @ColumnMeta(columnName = COLUMN_MATERIAL_TAG, defaultValue = "1", interfaceName = "type", version = 11)
    @SerializedName(value = "type", alternate = {"materialType"})
    private Integer materialType;
    //是否来自线上
    @ColumnMeta(columnName = COLUMN_IS_ONLINE)
    private Boolean isOnline = true;
    @ColumnMeta(columnName = COLUMN_MATERIAL_RGB, defaultValue = "0", interfaceName = "rgb", version = 3)
    @SerializedName(value = "rgb", alternate = {"textBackgroundColor"})
    private Integer textBackgroundColor;
    /**
     * Raw color string with no setter; it is kept apart from textBackgroundColor, which
     * getMaterialSql stores as a parsed int.
     */
    @ColumnMeta(columnName = "MATERIAL_COLOR", interfaceName = "color", version = 81)
    @SerializedName(value = "color", alternate = {"mMaterialColor"})
    private String mMaterialColor = null;

    @ColumnMeta(columnName = COLUMN_MATERIAL_SORT, defaultValue = "0", interfaceName = "sort", version = 20)
    @SerializedName(value = "sort", alternate = {"materialSort"})
    private Integer materialSort;
    @ColumnMeta(columnName = COLUMN_THRESHOLD, defaultValue = "0", interfaceName = "threshold", version = 64)
    @SerializedName(value = "threshold")
    private Integer threshold;
    /**
     * 开放策略
     */
    @ColumnMeta(columnName = COLUMN_STRATEGY, extraInfo = true, interfaceName = "strategy", version = 56)
    private String strategy;
    @ColumnMeta(columnName = COLUMN_FONTS, extraInfo = true, interfaceName = "fonts", version = 56)
    private String fonts;
    /**
     * Has no column annotation, so it lives only in memory and is set through setWifi.
     */
    private boolean isWifi;

    /**
     * Bitwise OR of FEATURE_* flags; hasFeature tests it, and a null value means no features.
     */
    @ColumnMeta(columnName = "MATERIAL_FEATURE", defaultValue = "0", interfaceName = "material_feature", version = 30)
    @SerializedName(value = "material_feature", alternate = {"materialFeature"})
    private Integer materialFeature;//FEATURE_* 位或
    @ColumnMeta(columnName = COLUMN_IS_DYNAMIC, defaultValue = "0", interfaceName = "is_dynamic", version = 67)
    @SerializedName(value = "is_dynamic", alternate = {"isDynamic"})
    private Integer isDynamic;
    @ColumnMeta(columnName = COLUMN_PACKAGE_URL, interfaceName = "zip_url")
    @SerializedName(value = "zip_url", alternate = {"packageUrl"})
    private String packageUrl;
    //素材支持的业务范围，见 SCOPE_*
    @ColumnMeta(columnName = COLUMN_SUPPORT_SCOPE, defaultValue = "0", interfaceName = "support_scope", version = 58)
    @SerializedName(value = "support_scope", alternate = {"supportScope"})
    private Integer supportScope;
    @ColumnMeta(columnName = COLUMN_MODEL_NAME, interfaceName = "model_name", version = 58)
    @SerializedName("model_name")
    private String modelName;
    @ColumnMeta(columnName = COLUMN_COPYRIGHT, interfaceName = "copyright", version = 58)
    @SerializedName("copyright")
    private String copyright;
    /**
     * The Java default is Integer.MAX_VALUE but the column default is 0; getMaxVersion turns 0 or
     * any negative value back into Integer.MAX_VALUE, so 0 means no upper bound.
     */
    @ColumnMeta(columnName = COLUMN_MAX_VERSION, defaultValue = "0", interfaceName = "max_version")
    @SerializedName(value = "max_version", alternate = {"maxVersion"})
    private Integer maxVersion = Integer.MAX_VALUE;
    @ColumnMeta(columnName = COLUMN_MIN_VERSION, defaultValue = "0", interfaceName = "min_version")
    @SerializedName(value = "min_version", alternate = {"minVersion"})
    private Integer minVersion;
    //预览图信息
    @ColumnMeta(columnName = COLUMN_PREVIEW_URL, interfaceName = "thumbnail_url")
    @SerializedName(value = "thumbnail_url", alternate = {"previewUrl"})
    private String previewUrl;
    @ColumnMeta(columnName = COLUMN_PREVIEW_PIC_WIDTH, interfaceName = "width", version = 11)
    @SerializedName(value = "width", alternate = {"previewWidth"})
    private Integer previewWidth;
    @ColumnMeta(columnName = COLUMN_PREVIEW_PIC_HEIGHT, interfaceName = "height", version = 11)
    @SerializedName(value = "height", alternate = {"previewHeight"})
    private Integer previewHeight;
    @ColumnMeta(columnName = COLUMN_LARGE_PREVIEW_URL, interfaceName = "preview", version = 17)
    @SerializedName(value = "preview", alternate = {"largePreviewUrl"})
    private String largePreviewUrl;
    @ColumnMeta(columnName = COLUMN_PACKAGE_VERSION, defaultValue = "0", interfaceName = "zip_ver", version = 29)
    @SerializedName(value = "zip_ver", alternate = {"onlinePackageVersion"})
    private Integer onlinePackageVersion;
    @ColumnMeta(columnName = "HOT_NESS", defaultValue = "0", interfaceName = "hotness", version = 59)
    @SerializedName(value = "hotness", alternate = {"hotNess"})
    private Integer hotNess;

    //创建时间
    @ColumnMeta(columnName = "CREATE_TIME", defaultValue = "0", interfaceName = "created_at", version = 59)
    @SerializedName(value = "created_at", alternate = {"createAt"})
    private Integer createAt;
    @ColumnMeta(columnName = "AR_SORT", defaultValue = "0", interfaceName = "ar_sort", version = 59)
    @SerializedName(value = "ar_sort", alternate = {"arSort"})
    private Integer arSort;

    @ColumnMeta(columnName = REGION_TYPE, defaultValue = "0", interfaceName = "region_type", version = 59)
    @SerializedName(value = "region_type", alternate = {"regionType"})
    private Integer regionType;

    @ColumnMeta(columnName = PRICE, interfaceName = "price", version = 78)
    private int price;

    @ColumnMeta(columnName = JUMP_BUY_ICON, interfaceName = "jump_buy_icon", version = 76)
    @SerializedName(value = "jump_buy_icon", alternate = {"jumpBuyIcon"})
    private String jumpBuyIcon;

    @ColumnMeta(columnName = JUMP_BUY_ADDR, interfaceName = "jump_buy_addr", version = 76)
    @SerializedName(value = "jump_buy_addr", alternate = {"jumpBuyAddr"})
    private String jumpBuyAddr;
    @ColumnMeta(columnName = COLUMN_MUSIC_ID, defaultValue = "0", interfaceName = "music_id", version = 69)
    @SerializedName(value = "music_id", alternate = {"musicId"})
    private Integer musicId;

    @ColumnMeta(columnName = COLUMN_HAS_MUSIC, defaultValue = "0", interfaceName = "has_music", version = 69)
    @SerializedName(value = "has_music", alternate = {"hasMusic"})
    private Integer hasMusic;

    @ColumnMeta(columnName = COLUMN_MUSIC_START_AT, defaultValue = "0", interfaceName = "music_start_at", version = 70)
    @SerializedName(value = "music_start_at", alternate = {"musicStartAt"})
    private Integer musicStartAt;

    /**
     * Has no JSON key; getMaterialSql writes the topicId argument here only when it is above 0.
     */
    @ColumnMeta(columnName = COLUMN_TOPIC_ID, defaultValue = "0", version = 47)
    private Long specialTopicId;
    /**
     * 是否单品推荐
     */
    @ColumnMeta(columnName = COLUMN_SINGLE_RECOMMEND, defaultValue = "0", interfaceName = "single_recommend", version = 47)
    @SerializedName(value = "single_recommend", alternate = {"singleRecommend"})
    private Integer singleRecommend;

    /**
     * Both file names are appended straight to getContentDir(), which ends in a separator when it
     * is derived.
     */
    private static final String DEFAULT_THUMBNAIL_NAME = "thumbnail";
    private static final String DEFAULT_NEW_THUMBNAIL_NAME = "newThumbnail";
    //素材根路径缓存
    private static String sMaterialPath;
    //数据库不存的字段
    protected transient ValueListener moduleDownloadListener;
    /**
     * Not annotated as a column, so it is kept only in memory.
     */
    protected long subModuleId;
    /**
     * When non-empty, this overrides the derived path in getContentDir and is returned unchanged.
     */
    private String contentDir;

    //数据库升级时执行的触发器语句
    @FieldVersion(version = 23)
    private static final String CREATE_TRIGGER = "CREATE TRIGGER UPDATE_SUB_CATEGORY_NEW_STATE AFTER INSERT ON MATERIAL FOR EACH ROW WHEN (NEW.IS_ONLINE=1) BEGIN UPDATE SUBCATEGORY SET IS_NEW=1 WHERE SUB_CATEGORY_ID=NEW.SUB_CATEGORY_ID AND CATEGORY_TAG!=3; UPDATE CATEGORY SET NEW_COUNT=NEW_COUNT+1 WHERE CATEGORY_ID=NEW.CATEGORY_ID; END;";
    /**
     * With the version-23 statement above, these form an ordered sequence keyed by FieldVersion.
     * The trigger that marks the subcategory new and bumps the category NEW_COUNT on every online
     * insert is dropped at 75 and recreated at 76 with the extra condition MATERIAL_IS_NEW=1.
     * Recreating it without the drop would collide with the existing trigger of the same name.
     */
    @FieldVersion(version = 75)
    private static final String CREATE_TRIGGER1 = "DROP TRIGGER UPDATE_SUB_CATEGORY_NEW_STATE;";
    @FieldVersion(version = 76)
    private static final String CREATE_TRIGGER2 = "CREATE TRIGGER UPDATE_SUB_CATEGORY_NEW_STATE AFTER INSERT ON MATERIAL FOR EACH ROW WHEN (NEW.IS_ONLINE=1 AND NEW.MATERIAL_IS_NEW=1) BEGIN UPDATE SUBCATEGORY SET IS_NEW=1 WHERE SUB_CATEGORY_ID=NEW.SUB_CATEGORY_ID AND CATEGORY_TAG!=3; UPDATE CATEGORY SET NEW_COUNT=NEW_COUNT+1 WHERE CATEGORY_ID=NEW.CATEGORY_ID; END;";

    /**
     * Powers of two so they combine with OR; for example materialFeature 5 (1|4) gives
     * hasFeature(FEATURE_AR_SEGMENT) true and hasFeature(FEATURE_FILTER_SEGMENT) false.
     * FEATURE_NONE can never match, since anything & 0 is 0.
     */
    public final static int FEATURE_NONE = 0;
    public final static int FEATURE_AR_SEGMENT = 1;
    public final static int FEATURE_FILTER_SEGMENT = 2;
    public final static int FEATURE_MULTI_GRID_SEGMENT = 4;
    public final static int FEATURE_NEED_SUPPORT_GL_MAX_EXT = 16;
    public final static int FEATURE_3D_SEGMENT = 8;

    public final static int FEATURE_FACE_MASK = 64;
    public final static int FEATURE_HAIR_SEGMENT = 1 << 7;//发色素材
    public final static int FEATURE_AR_CAT_DOG = 1 << 8;//AR特效猫狗
    public final static int FEATURE_AR_SKY = 1 << 9;
    public final static int FEATURE_PIC_SKY = 1 << 10;
    public final static int FEATURE_AR_GESTURE = 1 << 12;
    public final static int FEATURE_AR_SKELETON = 1 << 11;

    /**
     * Values stored in materialType; getMaterialSql writes an explicit type only for the filter
     * category.
     */
    public final static int TYPE_RECOMMEND = 0;
    public final static int TYPE_DEFAULT = 1;
    public final static int TYPE_TIME_LIMIT = 2;
    public final static int TYPE_INLINE = 3;
    public final static int TYPE_VIP = 128;

    public final static int MATERIAL_MUSIC_ID_NONE = 0;

    /**
     * Return values of getMaterialStrategy: the first for online materials without a strategy, the
     * second for every offline material.
     */
    public final static String MATERIAL_STRATEGY_NONE = "无";
    public final static String MATERIAL_STRATEGY_INLINE = "99";
    public final static String COLUMN_STRATEGY = "COLUMN_STRATEGY";
    public final static String COLUMN_MATERIAL_ID = "MATERIAL_ID";
    public final static String COLUMN_CATEGORY_ID = "CATEGORY_ID";
    public final static String COLUMN_SUB_CATEGORY_ID = "SUB_CATEGORY_ID";
    public final static String COLUMN_MATERIAL_NAME_EN = "MATERIAL_NAME_EN";
    public final static String COLUMN_MATERIAL_NAME_ZH = "MATERIAL_NAME_ZH";
    public final static String COLUMN_MATERIAL_NAME_TW = "MATERIAL_NAME_TW";
    public final static String COLUMN_MATERIAL_NAME = "MATERIAL_NAME";
    public final static String COLUMN_TOPIC_ID = "TOPIC_ID";
    public final static String COLUMN_TOPIC_SCHEME = "TOPIC_SCHEME";
    public final static String COLUMN_START_TIME = "START_TIME";
    public final static String COLUMN_END_TIME = "END_TIME";
    public final static String COLUMN_MATERIAL_TAG = "MATERIAL_TAG";
    public final static String COLUMN_DEFAULT_ORDER = "DEFAULT_ORDER";
    public final static String COLUMN_IS_ONLINE = "IS_ONLINE";
    public final static String COLUMN_MATERIAL_RGB = "MATERIAL_RGB";
    public final static String COLUMN_PACKAGE_URL = "PACKAGE_URL";
    public final static String COLUMN_PREVIEW_URL = "PREVIEW_URL";
    public final static String COLUMN_MATERIAL_IS_NEW = "MATERIAL_IS_NEW";

    public final static String COLUMN_PACKAGE_VERSION = "PACKAGE_VERSION";
    public final static String COLUMN_PREVIEW_PIC_WIDTH = "PREVIEW_PIC_WIDTH";
    public final static String COLUMN_PREVIEW_PIC_HEIGHT = "PREVIEW_PIC_HEIGHT";
    public final static String COLUMN_LARGE_PREVIEW_URL = "LARGE_PREVIEW_URL";
    public final static String REGION_TYPE = "REGION_TYPE";

    public final static String COLUMN_MATERIAL_SORT = "MATERIAL_SORT";

    public final static String COLUMN_MAX_VERSION = "MAX_VERSION";
    public final static String COLUMN_MIN_VERSION = "MIN_VERSION";

    public final static String COLUMN_FONTS = "FONTS";
    public final static String COLUMN_IS_DYNAMIC = "IS_DYNAMIC";
    private final static String COLUMN_SUPPORT_SCOPE = "SUPPORT_SCOPE";
    private final static String COLUMN_MODEL_NAME = "MODEL_NAME";
    private final static String COLUMN_COPYRIGHT = "COPYRIGHT";
    public final static String COLUMN_STATUS = "STATUS";
    public final static String COLUMN_STATUS_TIME = "STATUS_TIME";

    /**
     * Values for supportScope; a null scope reads as SCOPE_ALL through getSupportScope.
     */
    public final static int SCOPE_ALL = 0;
    public final static int SCOPE_FILTER = 1;
    public final static int SCOPE_CAMERA_FILTER = 2;
    public final static int SCOPE_PUZZLE_FILTER = 3;


    //是否为单品推荐
    public final static String COLUMN_SINGLE_RECOMMEND = "SINGLE_RECOMMEND";
    private final static String COLUMN_THRESHOLD = "THRESHOLD";
    //音乐信息
    public final static String COLUMN_MUSIC_ID = "MUSIC_ID";
    public final static String COLUMN_HAS_MUSIC = "HAS_MUSIC";
    public final static String COLUMN_MUSIC_START_AT = "MUSIC_START_AT";
    //直接购买信息
    public final static String JUMP_BUY_ICON = "JUMP_BUY_ICON";
    public final static String JUMP_BUY_ADDR = "JUMP_BUY_ADDR";
    public final static String PRICE = "PRICE";
    private final static String TAG = "MaterialEntity";

    /**
     * No-arg constructor used when fields are filled by Gson or from a database row.
     */
    public MaterialEntity() {
    }

    /**
     * The download status, progress and time are kept by the inherited setters, not by fields of
     * this class.
     */
    public MaterialEntity(long materialId, long subCategoryId, int downloadStatus, int downloadProgress,
            long downloadedTime) {
        this.materialId = materialId;
        this.subCategoryId = subCategoryId;
        setDownloadStatus(downloadStatus);
        setDownloadProgress(downloadProgress);
        setDownloadedTime(downloadedTime);
    }

    /**
     * Returns the SQL statements for one material JSON object, or an empty array. The caller's
     * context (category, subcategory, topic, order, region, online and new flags) overrides the
     * matching columns, and the clazz argument selects which annotated columns are read.
     */
    public static String[] getMaterialSql(Class<? extends MaterialEntity> clazz, final boolean isOnline,
            final long topicId, final long categoryId, final long subCategoryId, final int defaultOrder,
            final int regionType, JSONObject json, final int materialType, final boolean isNew) {

        // The resolver is consulted per column with the value already taken from the JSON
        // (determinedValue), and its return replaces that value.
        List<String> list = MelteNorDbHelper.getInstance().getJsonInsertUpdateSql(json, clazz,
                new JsonFieldResolver() {
                    @Override
                    public String resolveField(String columnName, String interfaceName, JSONObject json,
                            String determinedValue) {
                        // Cases that return directly ignore the JSON. Cases that break fall
                        // through to the final return, which keeps the JSON value.
                        switch (columnName) {
                            case COLUMN_CATEGORY_ID:
                                return "" + categoryId;
                            case COLUMN_SUB_CATEGORY_ID:
                                return "" + subCategoryId;
                            case COLUMN_TOPIC_ID:
                                // A topicId of 0 or below yields null instead of "0".
                                return topicId > 0 ? "" + topicId : null;
                            case COLUMN_DEFAULT_ORDER:
                                return "" + defaultOrder;
                            case COLUMN_IS_ONLINE:
                                return isOnline ? "1" : "0";
                            // Breaks so the JSON value from the "topic" key is kept, with empty
                            // turned into "".
                            case COLUMN_TOPIC_SCHEME:
                                break;
                            case COLUMN_MATERIAL_TAG: {
                                // An explicit type is written only for the filter category and
                                // only when materialType is not negative; for example,
                                // materialType -1 yields null.
                                if (categoryId == Category.FILTER.getCategoryId() && materialType >= 0) {
                                    return "" + materialType;
                                }
                                return null;
                            }
                            case COLUMN_MATERIAL_RGB: {
                                // Turns a color string into its ARGB int: "#FF0000" becomes
                                // -65536. An empty or unparseable string leaves it at 0, and the
                                // exception from Color.parseColor is only printed.
                                int color = 0;
                                if (!TextUtils.isEmpty(determinedValue)) {
                                    try {
                                        color = Color.parseColor(determinedValue);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                return "" + color;
                            }
                            // Every row written through this path gets status 0, whatever the JSON
                            // holds.
                            case COLUMN_STATUS:
                                return "0";
                            // Online plus isNew yields "0". Any other combination breaks and keeps
                            // the JSON value, or "" if it is empty.
                            case COLUMN_MATERIAL_IS_NEW:
                                if (isOnline && isNew) {
                                    return "0";
                                }
                                break;
                            case REGION_TYPE:
                                return "" + regionType;
                            // Fonts shares the default branch, so fonts and any unlisted column
                            // return null.
                            case COLUMN_FONTS:
                            default:
                                return null;
                        }
                        // Reached only from the cases that break; an empty or null JSON value
                        // becomes "".
                        return TextUtils.isEmpty(determinedValue) ? "" : determinedValue;
                    }
                });

        // For an online material with at least two statements, the last one gets an extra
        // condition so it matches only rows with IS_ONLINE=1. The last statement must end in a
        // condition for the appended text to stay valid SQL; a single statement is left as is.
        if (isOnline && list.size() > 1) {
            int lastIndex = list.size() - 1;
            list.set(lastIndex, list.get(lastIndex) + " AND IS_ONLINE=1");
        }

        return list.size() > 0 ? list.toArray(new String[list.size()]) : new String[0];
    }

    /**
     * On CloneNotSupportedException the trace is printed and null is returned, so callers can
     * receive null.
     */
    @Override
    public Object clone() {
        Object copy = null;
        try {
            copy = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * Identity is the material id alone, so two entities with null ids compare equal, both reading
     * as 0.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof MaterialEntity && ((MaterialEntity) obj).getMaterialId() == this.getMaterialId();
    }

    /**
     * Casts the long id to int and keeps only the low 32 bits: id 4294967297 hashes to 1. Equal
     * ids still give equal hashes, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return (int) getMaterialId();
    }

    public Integer getArSort() {
        return arSort;
    }

    public long getCategoryId() {
        return categoryId != null ? categoryId : 0;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * A contentDir that was set explicitly always wins. Built-in materials that need no unpacking
     * get a path relative to "MelteNor". Every other material is placed under the material
     * root directory.
     */
    public String getContentDir() {
        // Example for an offline material with category 1 and id 42 that needs no unpacking:
        // "MelteNor/1/42/". An online material gets "<material root>1/42/".
        if (TextUtils.isEmpty(contentDir)) {
            if (!isOnline() && !Category.isInnerMaterialNeedUncompressedToSD(getCategoryId())) {
                return "MelteNor" + File.separator + getRelativeFilePath();
            } else {
                // The root is looked up once and then cached statically for every instance; an
                // empty result is fetched again on the next call.
                if (TextUtils.isEmpty(sMaterialPath)) {
                    sMaterialPath = MaterialDataControl.getMaterialDir(BaseApplication.getApplication());
                }
                return sMaterialPath + getRelativeFilePath();
            }
        } else {
            return contentDir;
        }
    }

    public void setContentDir(String contentDir) {
        this.contentDir = contentDir;
    }

    public Integer getHotNess() {
        return hotNess;
    }

    public void setHotNess(Integer hotNess) {
        this.hotNess = hotNess;
    }

    public long getSpecialTopicId() {
        return specialTopicId != null ? specialTopicId : 0;
    }

    public void setSpecialTopicId(long specialTopicId) {
        this.specialTopicId = specialTopicId;
    }

    public String getTopicScheme() {
        return topicScheme;
    }

    public void setTopicScheme(String topicScheme) {
        this.topicScheme = topicScheme;
    }

    /**
     * Both getters unbox the field directly, so a null startTime or endTime throws here instead of
     * reading as 0; the column default is 0.
     */
    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * True only when threshold is exactly 3 and the inherited getThresholdPass() is false; a null
     * threshold gives false.
     */
    public boolean isUnlockStatus() {
        if (null == threshold) {
            return false;
        }
        return !getThresholdPass() && threshold == 3;
    }

    public ValueListener getModuleDownloadListener() {
        return moduleDownloadListener;
    }

    public void setModuleDownloadListener(ValueListener listener) {
        this.moduleDownloadListener = listener;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    /**
     * Null-safe: a null flag reads as false.
     */
    public boolean isMelteNorNew() {
        return isMelteNorNew != null &&
                isMelteNorNew;
    }

    public void setMelteNorNew(boolean value) {
        this.isMelteNorNew = value;
    }

    /**
     * A material counts as new only while online; offline materials never do, whatever their flag
     * says.
     */
    public boolean isNew() {
        return isOnline() && isMelteNorNew();
    }

    public int getMaterialType() {
        return materialType != null ? materialType : 0;
    }

    public void setMaterialType(int value) {
        this.materialType = value;
    }

    /**
     * Null-safe. getMaterialStrategy reads the field directly and does not use this method.
     */
    public boolean isOnline() {
        return isOnline != null &&
                isOnline;
    }

    public void setOnline(boolean value) {
        this.isOnline = value;
    }

    public int getTextBackgroundColor() {
        return textBackgroundColor != null ? textBackgroundColor : 0;
    }

    public void setTextBackgroundColor(int textBackgroundColor) {
        this.textBackgroundColor = textBackgroundColor;
    }
    public String getMaterialColor() {
        return mMaterialColor;
    }

    public long getSubCategoryId() {
        return subCategoryId != null ? subCategoryId : 0;
    }

    public void setSubCategoryId(long value) {
        this.subCategoryId = value;
    }

    public long getSubModuleId() {
        return subModuleId;
    }

    public void setSubModuleId(long downModuleId) {
        this.subModuleId = downModuleId;
    }

    /**
     * True if any bit of the argument is set, so a combined mask such as
     * FEATURE_AR_SKY|FEATURE_PIC_SKY matches when either bit is present.
     */
    public boolean hasFeature(int feature) {
        return materialFeature != null && (feature & materialFeature) != 0;
    }

    public Integer getMaterialSort() {
        return materialSort == null
                ? 0
                : materialSort;
    }

    public void setMaterialSort(Integer materialSort) {
        this.materialSort = materialSort;
    }

    /**
     * Example: stored 0 or -5 returns Integer.MAX_VALUE; stored 300 returns 300.
     */
    public int getMaxVersion() {
        return maxVersion != null && maxVersion > 0 ? maxVersion : Integer.MAX_VALUE;
    }

    public void setMaxVersion(int maxVersion) {
        this.maxVersion = maxVersion;
    }

    public int getMinVersion() {
        return minVersion != null ? minVersion : 0;
    }

    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    public int getMaterialFeature() {
        return materialFeature != null ? materialFeature : 0;
    }

    public void setMaterialFeature(int materialFeature) {
        this.materialFeature = materialFeature;
    }

    /**
     * 获取素材支持的业务场景，0支持所有场景，1代表滤镜使用，2代表相机滤镜使用，3拼图滤镜使用
     *
     * @return
     */
    public int getSupportScope() {
        return supportScope != null ? supportScope : SCOPE_ALL;
    }

    public void setSupportScope(int supportScope) {
        this.supportScope = supportScope;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    /**
     * A null status reads as 0, the same value getMaterialSql always writes.
     */
    public int getStatus() {
        if (null == status) {
            return 0;
        }
        return status;
    }

    /**
     * 素材的网络路径
     */
    public String getPackageUrl() {
        return packageUrl;
    }

    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }

    /**
     * Online with an empty or null strategy returns MATERIAL_STRATEGY_NONE; online with a strategy
     * returns it; offline always returns MATERIAL_STRATEGY_INLINE. The field is unboxed directly
     * here, so a null isOnline throws instead of counting as offline.
     */
    public String getMaterialStrategy() {
        if (isOnline) {
            if (!TextUtils.isEmpty(strategy)) {
                return strategy;
            } else {
                return MATERIAL_STRATEGY_NONE;
            }
        } else {
            return MATERIAL_STRATEGY_INLINE;
        }
    }

    public String getFonts() {
        return fonts;
    }

    public String getLargePreviewUrl() {
        return largePreviewUrl;
    }

    public void setLargePreviewUrl(String largePreviewUrl) {
        this.largePreviewUrl = largePreviewUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    /**
     * A null id reads as 0, which is also what equals and hashCode use.
     */
    public long getMaterialId() {
        return materialId != null ? materialId : 0;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public int getOnlinePackageVersion() {
        return onlinePackageVersion != null ? onlinePackageVersion : 0;
    }

    public int getPreviewWidth() {
        return previewWidth != null ? previewWidth : 0;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight != null ? previewHeight : 0;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    /**
     * 本地缩略图的路径
     */
    public String getThumbnailPath() {
        // An explicit contentDir must end in a separator as well, otherwise the file name is glued
        // onto the last folder name.
        return getContentDir() + DEFAULT_THUMBNAIL_NAME;
    }

    public String getNewThumbnailPath() {
        return getContentDir() + DEFAULT_NEW_THUMBNAIL_NAME;
    }

    public String getJumpBuyIcon() {
        return jumpBuyIcon;
    }

    public String getJumpBuyAddr() {
        return jumpBuyAddr;
    }

    public int getPrice() {
        return price;
    }

    //素材的相对路径：类目ID/素材ID/
    public String getRelativeFilePath() {
        long categoryId = getCategoryId();
        if (categoryId == Category.CAMERA_AR_OPERATE_STICKER.getCategoryId()) {
            categoryId = Category.CAMERA_STICKER.getCategoryId();
        }
        return categoryId + File.separator + getMaterialId() + File.separator;
    }

    /**
     * The music getters return 0 for null, matching the column default and MATERIAL_MUSIC_ID_NONE.
     */
    public Integer getMusicId() {
        return null == musicId ? 0 : musicId;
    }

    public Integer getHasMusic() {
        return null == hasMusic ? 0 : hasMusic;
    }

    public Integer getMusicStartAt() {
        return null != musicStartAt ? musicStartAt : 0;
    }

    public boolean isWifi() {
        return isWifi;
    }

    public void setWifi(boolean wifi) {
        this.isWifi = wifi;
    }

    public Integer getIsDynamic() {
        return isDynamic != null
                ? isDynamic
                : 0;
    }

    public void setIsDynamic(Integer isDynamic) {
        this.isDynamic = isDynamic;
    }

    public int getThreshold() {
        return threshold == null
                ? 0
                : threshold;
    }

    public Integer getRegionType() {
        return regionType;
    }

    public void setRegionType(Integer regionType) {
        this.regionType = regionType;
    }

    public Integer getSingleRecommend() {
        return singleRecommend == null
                ? 0
                : singleRecommend;
    }

    public void setSingleRecommend(Integer singleRecommend) {
        this.singleRecommend = singleRecommend;
    }

    /**
     * Runs once the fields are filled. An explicit name wins; otherwise the name follows the
     * locale, where only an exact match with Locale.SIMPLIFIED_CHINESE or
     * Locale.TRADITIONAL_CHINESE picks the Chinese names and every other locale, plain "zh"
     * included, falls back to English. The picked name can itself be null.
     */
    @Override
    public void onDataFillFinished() {
        if (TextUtils.isEmpty(materialName)) {
            Locale currentLocale = LocaleUtils.getLocale();
            if (Locale.SIMPLIFIED_CHINESE.equals(currentLocale)) {
                materialName = materialNameZH;
            } else if (Locale.TRADITIONAL_CHINESE.equals(currentLocale)) {
                materialName = materialNameTW;
            } else {
                materialName = materialNameEN;
            }
        }
        // Built-in materials are forced to status 2 and progress 100 so they are treated as
        // downloaded without a download.
        if (!isOnline()) {//内置素材视为已下载
            setDownloadStatus(2);
            setDownloadProgress(100);
        }
    }

    public Integer getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Integer createAt) {
        this.createAt = createAt;
    }

    public void setMusicStartAt(Integer musicStartAt) {
        this.musicStartAt = musicStartAt;
    }

    public void setMusicId(Integer musicId) {
        this.musicId = musicId;
    }

    public void setHasMusic(Integer hasMusic) {
        this.hasMusic = hasMusic;
    }

    public void setArSort(Integer arSort) {
        this.arSort = arSort;
    }

    /**
     * Copies only the three download fields, and only when the material ids match; the same
     * instance returns true without copying. The argument must be non-null, because its id is read
     * before any check.
     */
    public boolean updateDownloadEntity(MaterialEntity entity) {
        if (this == entity) {
            return true;
        }
        if (getMaterialId() == entity.getMaterialId()) {
            setDownloadedTime(entity.getDownloadedTime());
            setDownloadStatus(entity.getDownloadStatus());
            setDownloadProgress(entity.getDownloadProgress());
            return true;
        }
        return false;
    }

    /**
     * Always returns true here; the same holds for initExtraFieldsIfNeed below.
     */
    public boolean isFullyInitialized() {
        return true;
    }

    public boolean initExtraFieldsIfNeed() {
        return true;
    }

}
