/*
 * Models one sub-category row: Gson fills it from server JSON, the @ColumnMeta annotations map it
 * to table columns, and it holds the category's materials in two synchronized lists.
 * sourceMaterials keeps the full list as received and merged, and materials is a display list that
 * reprocessMaterialData rebuilds from it each time. The overridden fill callbacks stamp the parent
 * ids onto each material and pick a localized name when none is set. The sorting screen reads a
 * SortCategory from getPrepareSortList and returns it to processSortList, which reorders the
 * source list and rebuilds the display list. getSubCategorySql turns a JSON object into insert or
 * update SQL, overriding several column values along the way.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.tables;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.renvozo.framework.R;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SortCategory;
import com.renvozo.meitupic.meltenor.core.baseentities.TouchItem;
import com.renvozo.mtxx.global.config.LocaleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import db.meta.ColumnMeta;
import db.meta.FieldVersion;
import db.meta.TableMeta;

import org.json.JSONObject;

import app.material.MaterialDataControl;
import app.material.MaterialLoader;
import app.material.MaterialLocation;

import app.data.callback.DataFillListener;
import app.data.callback.JsonFieldResolver;

import app.meltenor.db.MelteNorDbHelper;
import app.net.params.NumberFormatter;

import logging.Logger2;

/**
 * 二级分类 id唯一，作逻辑主键
 */
@Keep
@TableMeta(name = "SUBCATEGORY", simpleName = "SC", isMainTable = true)
public class SubCategoryEntity implements
        DataFillListener, MaterialLoader.FillableData, MaterialLoader.CopyableData {
    public static final int ALBUM_HOT = 2;
    public static final int ALBUM_LIMIT = 3;
    public static final int ALBUM_NEW = 1;
    /**
     * 以独立的分类类型进行推荐，此类型的分类不会在导航栏文件目录名中出现
     */
    public static final int TYPE_RECOMMEND = 0;
    /**
     * 系统默认分类类型
     */
    public static final int TYPE_DEFAULT = 1;
    /**
     * 限时免费
     */
    public static final int TYPE_TIME_LIMIT = 2;
    /**
     * 内联分类类型，此类型只会在默认分类下以内联形式出现
     */
    public static final int TYPE_INLINE = 3;
    /**
     * 相册分类类型
     */
    public static final int TYPE_ALBUM = 4;
    /**
     * 未被占用的、并没有特殊状态的类型。
     */
    public static final int TYPE_NORMAL = 5;
    /**
     * Equals 128. The switch in reprocessMaterialData tests for exactly this value, so a type that
     * combines this bit with another value falls into its default branch.
     */
    public static final int TYPE_VIP = 1 << 7;// 用于特殊的VIP分类

    /* 表中SQL语句中用到的所有列名，定义为静态常量方便复用引用 */
    public static final String COLUMN_ALBUM_TAB = "ALBUM_TAB";
    public static final String COLUMN_ALBUM_USE_COUNT = "ALBUM_USE_COUNT";
    public static final String COLUMN_CATEGORY_ID = "CATEGORY_ID";
    public static final String COLUMN_CATEGORY_NAME = "CATEGORY_NAME";
    public static final String COLUMN_CATEGORY_NAME_EN = "CATEGORY_NAME_EN";
    public static final String COLUMN_CATEGORY_NAME_TW = "CATEGORY_NAME_TW";
    public static final String COLUMN_CATEGORY_NAME_ZH = "CATEGORY_NAME_ZH";
    public static final String COLUMN_CATEGORY_PREVIEW_URL = "CATEGORY_PREVIEW_URL";
    public static final String COLUMN_CATEGORY_RGB = "CATEGORY_RGB";
    public static final String COLUMN_CATEGORY_TAG = "CATEGORY_TAG";
    public static final String COLUMN_DATA_COUNT = "DATA_COUNT";
    public static final String COLUMN_DEFAULT_ORDER = "DEFAULT_ORDER";
    public static final String COLUMN_DETAIL_DESCRIPTION = "DETAIL_DESCRIPTION";
    public static final String COLUMN_DETAIL_LABEL = "DETAIL_LABEL";
    public static final String COLUMN_DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
    public static final String COLUMN_DOWNLOAD_STATUS = "DOWNLOAD_STATUS";
    public static final String COLUMN_DOWNLOAD_TIME = "DOWNLOAD_TIME";
    public static final String COLUMN_END_TIME = "END_TIME";
    public static final String COLUMN_HAS_INTRO = "HAS_INTRO";
    public static final String COLUMN_INTRO_URL = "INTRO_URL";
    public static final String COLUMN_IS_MATERIAL_CENTER_NEW = "IS_MATERIAL_CENTER_NEW";
    public static final String COLUMN_IS_NEW = "IS_NEW";
    public static final String COLUMN_IS_THRESHOLD_PASS = "IS_THRESHOLD_PASS";
    public static final String COLUMN_IS_TOP = "IS_TOP";
    public static final String COLUMN_LIST_IMAGE_HEIGHT = "LIST_IMAGE_HEIGHT";
    public static final String COLUMN_LIST_IMAGE_URL = "LIST_IMAGE_URL";
    public static final String COLUMN_LIST_IMAGE_WIDTH = "LIST_IMAGE_WIDTH";
    public static final String COLUMN_MAX_VERSION = "MAX_VERSION";
    public static final String COLUMN_MIN_VERSION = "MIN_VERSION";
    public static final String COLUMN_NEED_LOGIN = "NEED_LOGIN";
    public static final String COLUMN_PACKAGE_URL = "PACKAGE_URL";
    public static final String COLUMN_RECOMMEND_TYPE = "RECOMMEND_TYPE";
    public static final String COLUMN_RECORD_UPDATED_AT = "RECORD_UPDATED_AT";
    public static final String COLUMN_START_TIME = "START_TIME";
    public static final String COLUMN_STATUS = "STATUS";
    public static final String COLUMN_SUB_CATEGORY_ID = "SUB_CATEGORY_ID";
    public static final String COLUMN_SUB_CATEGORY_SORT = "SUB_CATEGORY_SORT";
    private static final String COLUMN_THRESHOLD = "THRESHOLD";
    public static final String COLUMN_TOPIC_ID = "TOPIC_ID";
    public static final String COLUMN_UPDATED_AT = "UPDATED_AT";

    /**
     * Both ids carry primaryKey = true, so the annotated key has two columns. equals and hashCode
     * in this class look only at this id, and read it as 0 when it is null.
     */
    @ColumnMeta(columnName = "SUB_CATEGORY_ID", primaryKey = true, interfaceName = "sub_category_id")
    @SerializedName("sub_category_id")
    private Long subCategoryId;
    /**
     * getRelativeFilePath turns this id into a folder name. onFillData copies it onto every source
     * material.
     */
    @ColumnMeta(columnName = "CATEGORY_ID", primaryKey = true, interfaceName = "category_id")
    @SerializedName("category_id")
    private Long categoryId;
    /**
     * 名称
     */
    @ColumnMeta(columnName = "CATEGORY_NAME", interfaceName = "name", version = 44)
    @SerializedName("name")
    private String name;
    /**
     * onDataFillFinished uses the localized names below only when name is empty after filling.
     */
    @ColumnMeta(columnName = "CATEGORY_NAME_EN", interfaceName = "enname")
    @SerializedName("enname")
    private String nameEN;
    @ColumnMeta(columnName = "CATEGORY_NAME_ZH", interfaceName = "cnname")
    @SerializedName("cnname")
    private String nameZH;
    @ColumnMeta(columnName = "CATEGORY_NAME_TW", interfaceName = "twname")
    @SerializedName("twname")
    private String nameTW;
    /**
     * When the value comes through getSubCategorySql, the JSON colour string is parsed with
     * Color.parseColor, and 0 is stored when the string is empty or cannot be parsed.
     */
    @ColumnMeta(columnName = "CATEGORY_RGB", defaultValue = "0", interfaceName = "rgb", version = 3)
    @SerializedName("rgb")
    private Integer textBackgroundColor;
    /**
     * Selects the branch in both getPrepareSortList and reprocessMaterialData. The getter returns
     * 1 (TYPE_DEFAULT) when this is null, matching the column default.
     */
    @ColumnMeta(columnName = "CATEGORY_TAG", defaultValue = "1", interfaceName = "type", version = 3)
    @SerializedName("type")
    private Integer categoryType;
    @ColumnMeta(columnName = "INTRO_URL", interfaceName = "intro_url", version = 4)
    @SerializedName("intro_url")
    private String introUrl;
    @ColumnMeta(columnName = "CATEGORY_PREVIEW_URL", interfaceName = "ori_pic", version = 5)
    @SerializedName("ori_pic")
    private String previewUrl;
    @ColumnMeta(columnName = "IS_NEW", version = 7)
    private Boolean isNew;
    // 是否有新的素材
    private Boolean hasNewMaterial;
    @ColumnMeta(columnName = "HAS_INTRO", interfaceName = "is_intro", version = 7)
    @SerializedName("is_intro")
    private Boolean hasIntro;
    /**
     * getSubCategorySql writes null to this column when the topic id is 0 or negative.
     */
    @ColumnMeta(columnName = "TOPIC_ID", interfaceName = "district", defaultValue = "0", version = 12)
    @SerializedName("district")
    private Long specialTopicId;
    /**
     * getStartTime and getEndTime unbox these fields directly, so both must be set before those
     * getters are called.
     */
    @ColumnMeta(columnName = "START_TIME", interfaceName = "start_time", defaultValue = "0", version = 15)
    @SerializedName("start_time")
    private Long startTime;
    @ColumnMeta(columnName = "END_TIME", interfaceName = "end_time", defaultValue = "0", version = 15)
    @SerializedName("end_time")
    private Long endTime;
    @ColumnMeta(columnName = "IS_TOP", interfaceName = "is_top", defaultValue = "0", version = 18)
    @SerializedName("is_top")
    private Boolean isTop;
    /**
     * 排序字段
     */
    @ColumnMeta(columnName = "SUB_CATEGORY_SORT", interfaceName = "sort", defaultValue = "0", version = 24)
    @SerializedName("sort")
    private Integer onlineSort;
    /**
     * 默认排序，针对同一分类塞入的多个分类之间的排序
     */
    @ColumnMeta(columnName = "DEFAULT_ORDER", defaultValue = "0")
    private Integer defaultOrder;
    /**
     * 分类数据类型。
     */
    @ColumnMeta(columnName = "STATUS", defaultValue = "0")
    private Integer status;
    /**
     * 分类列表入口页显示的背景图片 URL
     */
    @ColumnMeta(columnName = "LIST_IMAGE_URL", interfaceName = "pre_pic", version = 37)
    @SerializedName("pre_pic")
    private String listImageUrl;
    @ColumnMeta(columnName = "LIST_IMAGE_WIDTH", interfaceName = "pre_width", defaultValue = "0", version = 47)
    @SerializedName("pre_width")
    private Integer listImageWidth;
    @ColumnMeta(columnName = "LIST_IMAGE_HEIGHT", interfaceName = "pre_height", defaultValue = "0", version = 47)
    @SerializedName("pre_height")
    private Integer listImageHeight;
    /**
     * The getter turns a null value into 0.
     */
    @ColumnMeta(columnName = "RECOMMEND_TYPE", interfaceName = "recommend_type", defaultValue = "0", version = 47)
    @SerializedName("recommend_type")
    private Integer recommendType;
    // 相册导航标签
    @ColumnMeta(columnName = "ALBUM_TAB", interfaceName = "tab", defaultValue = "0", version = 47)
    @SerializedName("tab")
    private Integer albumTab;
    /**
     * 素材包下载地址
     */
    @ColumnMeta(columnName = "PACKAGE_URL", interfaceName = "zip_url", version = 47)
    @SerializedName("zip_url")
    private String packageUrl;
    /**
     * 使用次数
     */
    @ColumnMeta(columnName = "ALBUM_USE_COUNT", interfaceName = "used", defaultValue = "0", version = 47)
    @SerializedName("used")
    private Integer useCount;
    /**
     * 下载时间
     */
    @ColumnMeta(columnName = "DOWNLOAD_TIME", defaultValue = "0", version = 47)
    private Long downloadedTime;
    /**
     * Neither the download status nor the progress has an interfaceName, so
     * updateDownloadEntity(SubCategoryEntity) is what copies them between instances.
     */
    @ColumnMeta(columnName = "DOWNLOAD_STATUS", defaultValue = "0", version = 37)
    private Integer downloadStatus;
    @ColumnMeta(columnName = "DOWNLOAD_PROGRESS", defaultValue = "0", version = 47)
    private Integer downloadProgress;
    /**
     * Marked transient, so Java serialization and Gson's default settings both skip it.
     */
    protected transient HttpRequest2 httpRequest;
    /**
     * getCount returns 0 when this is null.
     */
    @ColumnMeta(columnName = "DATA_COUNT", interfaceName = "num", defaultValue = "0", version = 37)
    @SerializedName("num")
    private Integer count;
    /**
     * 该分类最新素材更新的时间戳
     */
    @ColumnMeta(columnName = "UPDATED_AT", defaultValue = "0", interfaceName = "updated_at", version = 37)
    @SerializedName("updated_at")
    private Long latestId;
    /**
     * 是否来自素材中心的分类，素材中心分类有 new 小红点
     */
    @ColumnMeta(columnName = "IS_MATERIAL_CENTER_NEW", defaultValue = "1", version = 37)
    private Boolean isMelteNorNew;
    /**
     * 最近一次更新过的最新素材的时间
     */
    @ColumnMeta(columnName = "RECORD_UPDATED_AT", defaultValue = "0", version = 37)
    private Long recordLatestId;
    /**
     * 最小版本限制，标识该分类下的所有素材的最小版本，即该分类下的素材都需遵循此限制
     */
    @ColumnMeta(columnName = "MIN_VERSION", interfaceName = "min_version", defaultValue = "0", version = 59)
    @SerializedName(value = "min_version", alternate = {"minVersion"})
    private Integer minVersion;

    /**
     * 是否需要登录
     */
    @ColumnMeta(columnName = "NEED_LOGIN", interfaceName = "need_login", defaultValue = "0", version = 60)
    @SerializedName(value = "need_login", alternate = {"needLogin"})
    private Integer needLogin;

    /**
     * 此分类对应的素材应该落地到哪个位置，如果 threshold 为0则无影响
     */
    @ColumnMeta(columnName = "THRESHOLD", interfaceName = "threshold", defaultValue = "0", version = 79)
    @SerializedName("threshold")
    private Integer threshold;

    /**
     * Read together with threshold in isUnloadStatus. It starts as false, so a freshly built
     * instance counts as not passed.
     */
    @ColumnMeta(columnName = "IS_THRESHOLD_PASS", interfaceName = "isThresholdPass", defaultValue = "0", version = 79)
    private Boolean isThresholdPass = false;

    /**
     * 详情页标题
     */
    @ColumnMeta(columnName = "DETAIL_LABEL", interfaceName = "scene", version = 44)
    @SerializedName("scene")
    private String detailLabel;
    /**
     * 详情页描述 支持HTML标签
     */
    @ColumnMeta(columnName = "DETAIL_DESCRIPTION", interfaceName = "descr", version = 44)
    @SerializedName("descr")
    private String detailDescription;

    private String jump_buy_icon;
    /**
     * No COLUMN_ constant exists for USER_ID, so the resolver in getSubCategorySql never overrides
     * this column.
     */
    @ColumnMeta(columnName = "USER_ID", defaultValue = "0", version = 47)
    private Long userID;
    /**
     * 最大版本限制，标识该分类下的所有素材的最大版本，即该分类下的素材都需遵循此限制
     */
    @ColumnMeta(columnName = "MAX_VERSION", interfaceName = "max_version", defaultValue = "0", version = 59)
    @SerializedName(value = "max_version", alternate = {"maxVersion"})
    private Integer maxVersion = Integer.MAX_VALUE;
    @SerializedName("user")
    private UserEntity userEntity;
    /**
     * 来自服务器的素材列表
     */
    @SerializedName("items")
    protected final List<MaterialEntity> sourceMaterials = Collections.synchronizedList(new ArrayList<MaterialEntity>());
    /**
     * 经过处理的素材列表
     */
    protected final List<MaterialEntity> materials = Collections.synchronizedList(new ArrayList<MaterialEntity>());
    /**
     * 内置素材的真实插入位置
     */
    protected int mRealInsertBuildInLocation = 0;

    /**
     * Boxed fields start as null and the getters supply their defaults, except maxVersion, which
     * starts at Integer.MAX_VALUE, and isThresholdPass, which starts as false.
     */
    public SubCategoryEntity() {}

    /**
     * 获取二级分类的插入更新SQL语句
     *
     * @return 返回二级分类的插入更新SQL语句
     */
    public static String[] getSubCategorySql(final Class<? extends SubCategoryEntity> subCategoryClass, final boolean isNormalType,
                                             final long specialTopicId, final long categoryId, final long subCategoryId,
                                             final int defaultOrder, final JSONObject json) {
        // MelteNorDbHelper calls the resolver once per column, passing the raw JSON value. Any
        // column not named in the switch gets null back, and the helper decides what that means.
        final List<String> sql = MelteNorDbHelper.getInstance().getJsonInsertUpdateSql(json, subCategoryClass, new JsonFieldResolver() {

            @Override
            public String resolveField(String column, String jsonFieldName, JSONObject json, String valueFromJson) {
                String value = null;

                switch (column) {
                    case COLUMN_CATEGORY_ID:
                        // Both ids come from the parameters rather than the JSON, so the
                        // statements always target the row the caller names. For example, a
                        // categoryId of 101 is written as "101".
                        value = categoryId + "";
                        break;
                    case COLUMN_SUB_CATEGORY_ID:
                        value = subCategoryId + "";
                        break;
                    case COLUMN_TOPIC_ID:
                        // A topic id of 0 or less becomes null, not "0".
                        value = specialTopicId > 0 ? specialTopicId + "" : null;
                        break;
                    case COLUMN_DEFAULT_ORDER:
                        value = defaultOrder + "";
                        break;
                    // For example, "#FF0000" parses to 0xFFFF0000, which is written as "-65536".
                    // An empty or unparsable string prints a stack trace and writes "0".
                    case COLUMN_CATEGORY_RGB: {
                        int color = 0;
                        if (!TextUtils.isEmpty(valueFromJson)) {
                            try {
                                color = Color.parseColor(valueFromJson);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        value = color + "";
                        break;
                    }
                    case COLUMN_CATEGORY_TAG:
                        // A normal type returns null here. Otherwise the category is stored as
                        // TYPE_INLINE, written as "3".
                        value = isNormalType ? null : SubCategoryEntity.TYPE_INLINE + "";
                        break;
                    case COLUMN_STATUS:
                        // The status column is always reset to "0", whatever the JSON contains.
                        value = "0";
                        break;
                    case "COLUMN_ICON":
                        // A null or empty JSON value is written as an empty string rather than
                        // null.
                        value = TextUtils.isEmpty(valueFromJson) ? "" : valueFromJson;
                        break;
                }
                return value;
            }
        });
        // Returns an empty array, never null, when the helper produced no statements.
        return sql.size() > 0 ? sql.toArray(new String[sql.size()]) : new String[0];
    }

    /**
     * @param materialEntity 素材实体
     */
    public void addSourceMaterial(MaterialEntity materialEntity) {
        // Appends without a duplicate check. The display list sees the new material only after
        // reprocessMaterialData runs.
        sourceMaterials.add(materialEntity);
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of the id, so 4294967297L hashes to 1. This stays
        // consistent with equals, which compares the same id.
        return (int) getSubCategoryId();
    }

    @Override
    public boolean equals(Object o) {
        // A null id reads as 0, so two instances that both lack an id are equal.
        return o instanceof SubCategoryEntity && ((SubCategoryEntity) o).getSubCategoryId() == getSubCategoryId();
    }

    public Integer getAlbumTab() {
        return albumTab;
    }

    public long getCategoryId() {
        return categoryId != null ? categoryId : 0;
    }

    public int getCategoryType() {
        // 1 is TYPE_DEFAULT, which is also the column default.
        return categoryType != null ? categoryType : 1;
    }

    public int getCount() {
        return count != null ? count : 0;
    }

    public int getDefaultOrder() {
        // Unboxes directly, so defaultOrder must be non-null before this is called.
        return defaultOrder;
    }

    public String getDetailDescription() {
        return detailDescription;
    }

    public String getDetailLabel() {
        return detailLabel;
    }

    public int getDownloadProgress() {
        return downloadProgress != null ? downloadProgress : 0;
    }

    public Integer getDownloadStatus() {
        // Returns a boxed value that is never null.
        return downloadStatus != null ? downloadStatus : 0;
    }

    public Long getDownloadedTime() {
        return downloadedTime != null ? downloadedTime : 0;
    }

    public long getEndTime() {
        return endTime;
    }

    public HttpRequest2 getHttpRequest() {
        return httpRequest;
    }

    public String getIntroUrl() {
        return introUrl;
    }

    public String getJump_buy_icon() {
        return jump_buy_icon;
    }

    public Integer getListImageHeight() {
        return listImageHeight;
    }

    public String getListImageUrl() {
        return listImageUrl;
    }

    public Integer getListImageWidth() {
        return listImageWidth;
    }

    public Boolean getMelteNorNew() {
        return isMelteNorNew != null ? isMelteNorNew : false;
    }

    /**
     * Scans the chosen list linearly while holding this object's lock. It returns the first
     * material whose id matches, or null if none does.
     */
    public synchronized MaterialEntity getMaterialEntity(long materialId, boolean fromSource) {
        List<MaterialEntity> materialList = fromSource ? sourceMaterials : materials;
        for (MaterialEntity entity : materialList) {
            if (entity.getMaterialId() == materialId) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Returns the live display list, which reprocessMaterialData clears and refills. Because the
     * list comes from Collections.synchronizedList, callers that iterate it must synchronize on
     * the list themselves.
     */
    public List<MaterialEntity> getMaterials() {
        return materials;
    }

    public int getMaxVersion() {
        // Null or non-positive means there is no upper limit. For example, the column default "0"
        // reads as Integer.MAX_VALUE.
        return maxVersion != null && maxVersion > 0 ? maxVersion : Integer.MAX_VALUE;
    }

    public int getMinVersion() {
        return minVersion != null ? minVersion : 0;
    }

    public String getName() {
        return name;
    }

    public String getNameZH() {
        return nameZH;
    }

    public Integer getNeedLogin() {
        return needLogin;
    }

    public int getOnlineSort() {
        return onlineSort != null ? onlineSort : 0;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    /**
     * 获取用来排序的列表
     */
    public synchronized SortCategory getPrepareSortList() {
        // The SortCategory carries this category's id, online sort and name. Items are added to
        // its items list in place.
        SortCategory categoryItem = new SortCategory(getSubCategoryId(), getOnlineSort(), name);
        ArrayList<TouchItem> itemList = categoryItem.items;
        switch (getCategoryType()) {
            // Recommend categories list every source material except those with download status
            // -1.
            case SubCategoryEntity.TYPE_RECOMMEND:
                for (MaterialEntity materialEntity : sourceMaterials) {
                    if (materialEntity.getDownloadStatus() != -1) {
                        // The first flag is the checked state and is true unless the user
                        // dismissed the material. The second flag is true when the material is not
                        // online.
                        itemList.add(new TouchItem(materialEntity.getMaterialId(), materialEntity.getMaterialName(),
                                !materialEntity.isUserDismiss(), !materialEntity.isOnline(), materialEntity.getSupportScope()));
                    }
                }
                break;

            // Inline categories list only materials that are not online or that have download
            // status 2.
            case SubCategoryEntity.TYPE_INLINE:
                for (MaterialEntity materialEntity : sourceMaterials) {
                    if (!materialEntity.isOnline() || materialEntity.getDownloadStatus() == 2) {
                        itemList.add(new TouchItem(materialEntity.getMaterialId(), materialEntity.getMaterialName(),
                                !materialEntity.isUserDismiss(), !materialEntity.isOnline(), materialEntity.getSupportScope()));
                    }
                }
                break;

            // Default, time-limited and any other type list nothing unless at least one material
            // has status 2. For example, statuses [0, 1] give an empty list, while [2, 0, -1] give
            // two items.
            case SubCategoryEntity.TYPE_DEFAULT:
            case SubCategoryEntity.TYPE_TIME_LIMIT:
            default:
                // 只有存在已下载的素材时才列出
                boolean hasDownloaded = false;
                for (MaterialEntity caption : sourceMaterials) {
                    if (caption.getDownloadStatus() == 2) {
                        hasDownloaded = true;
                        break;
                    }
                }
                if (hasDownloaded) {
                    for (MaterialEntity materialEntity : sourceMaterials) {
                        if (materialEntity.getDownloadStatus() != -1) {
                            itemList.add(new TouchItem(materialEntity.getMaterialId(), materialEntity.getMaterialName(),
                                    !materialEntity.isUserDismiss(), !materialEntity.isOnline(), materialEntity.getSupportScope()));
                        }
                    }
                }
                break;
        }
        return categoryItem;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public int getRealInsertBuildInLocation() {
        return mRealInsertBuildInLocation;
    }

    public Integer getRecommendType() {
        return recommendType != null ? recommendType : 0;
    }

    public String getRelativeFilePath() {
        // The AR-operate sticker category shares the camera sticker folder. The result is the id
        // followed by the platform separator, for example "5/".
        long categoryId = getCategoryId();
        if (categoryId == Category.CAMERA_AR_OPERATE_STICKER.getCategoryId()) {
            categoryId = Category.CAMERA_STICKER.getCategoryId();
        }
        return categoryId + File.separator;
    }

    public List<MaterialEntity> getSourceMaterials() {
        return sourceMaterials;
    }

    public long getSpecialTopicId() {
        return specialTopicId != null ? specialTopicId : 0;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getStatus() {
        // Unboxes directly, so status must be non-null here.
        return status;
    }

    public long getSubCategoryId() {
        // A null id reads as 0.
        return subCategoryId != null ? subCategoryId : 0;
    }

    /**
     * 返回该文字类型的分类卡片背景色值
     *
     * @return int类型
     */
    public int getTextBackgroundColor() {
        return textBackgroundColor != null ? textBackgroundColor.intValue() : 0x00000000;
    }

    public int getThreshold() {
        return threshold != null ? threshold.intValue() : 0;
    }

    public Boolean getThresholdPass() {
        return isThresholdPass;
    }

    public String getUseCount() {
        // A null count gives "". Otherwise the count is formatted by NumberFormatter and inserted
        // into the material_sub_category_use_count string resource.
        if (useCount == null) {
            return "";
        }
        String formatCount = NumberFormatter.formatCount(useCount);
        return BaseApplication.getApplication().getString(R.string.material_sub_category_use_count, formatCount);
    }

    public UserEntity getUserEntity() {
        return userEntity;
    }

    public Long getUserID() {
        return userID != null ? userID : 0;
    }

    public boolean hasNewMaterial() {
        return hasNewMaterial != null && hasNewMaterial;
    }

    public boolean isHasIntro() {
        return hasIntro != null && hasIntro;
    }

    public boolean isNew() {
        return isNew != null && isNew;
    }

    public boolean isTop() {
        return isTop != null ? isTop.booleanValue() : false;
    }

    public boolean isUnloadStatus() {
        // True only when the threshold is 3 and the threshold has not been passed. threshold is
        // unboxed directly, so it must be non-null here.
        return !isThresholdPass && threshold.intValue() == 3;
    }

    @Override
    public void onCopy(Object oldData) {
        if (!(oldData instanceof SubCategoryEntity)) {
            return;
        }
        SubCategoryEntity old = (SubCategoryEntity) oldData;
        for (MaterialEntity entity : old.sourceMaterials) {
            boolean hasEntity = false;
            for (MaterialEntity temp : sourceMaterials) {
                if (temp.equals(entity)) {
                    hasEntity = true;
                    break;
                }
            }
            if (!hasEntity) {
                sourceMaterials.add(entity);
            }
        }
    }

    @Override
    public void onDataFillFinished() {
        // Falls back on a localized name only when name is empty. The comparison uses
        // Locale.equals, so the country must match exactly: zh_CN picks nameZH, zh_TW picks
        // nameTW, and zh_HK or any other locale picks nameEN.
        if (TextUtils.isEmpty(getName())) {
            Locale currLocale = LocaleUtils.getLocale();
            if (Locale.SIMPLIFIED_CHINESE.equals(currLocale)) {
                setName(nameZH);
            } else if (Locale.TRADITIONAL_CHINESE.equals(currLocale)) {
                setName(nameTW);
            } else {
                setName(nameEN);
            }
        }
    }

    @Override
    public void onFillData() {
        // Loads the download status of every source material first, then stamps each material with
        // this category's ids. materialStatusId and id2 both receive the material's own id.
        MaterialDataControl.loadMaterialDownloadStatus(sourceMaterials);
        for (MaterialEntity material : sourceMaterials) {
            material.setCategoryId(getCategoryId());
            material.setSubCategoryId(getSubCategoryId());
            material.materialStatusId = material.getMaterialId();
            material.id2 = material.getMaterialId();
            // A single-recommend material takes this category's online sort as its own sort value.
            if (material.getSingleRecommend() == 1) {
                material.setMaterialSort(getOnlineSort());
            }
        }
    }

    public void onSortData() {
        reprocessMaterialData();
    }

    /**
     * Updates only the first material with a matching id, setting dismissed to the inverse of
     * newStatus. The display list is rebuilt even when no material matches.
     */
    public synchronized void processSingleMaterialEnableStatus(final long materialId, final boolean newStatus) {
        for (int i = 0; i < sourceMaterials.size(); i++) {
            final MaterialEntity entity = sourceMaterials.get(i);
            if (entity.getMaterialId() == materialId) {
                entity.setUserDismiss(!newStatus);
                break;
            }
        }
        reprocessMaterialData();
    }

    /**
     * 处理排序变更后的逻辑
     */
    public synchronized void processSortList(SortCategory categoryItem) {
        // Walks the sort items from last to first and moves each matched material to index 0, so
        // the sorted items end up at the front in list order. For example, items [A, B, C] and
        // source [C, X, A, B] become [A, B, C, X]. Unmatched materials such as X keep their
        // relative order behind them.
        for (int i = categoryItem.items.size() - 1; i >= 0; i--) {
            TouchItem item = categoryItem.items.get(i);
            for (int j = 0; j < sourceMaterials.size(); j++) {
                MaterialEntity material = sourceMaterials.get(j);
                if (material.getMaterialId() == item.id) {
                    // The inner loop breaks right after this remove-and-insert, so the index shift
                    // it causes never affects the scan.
                    sourceMaterials.remove(j);
                    sourceMaterials.add(0, material);
                    // 设置素材是否启用
                    material.setUserDismiss(!item.isChecked);
                    break;
                }
            }
        }
        reprocessMaterialData();
    }

    /**
     * 原始素材列表更新后，重新处理本地显示的素材列表
     */
    public synchronized void reprocessMaterialData() {
        // 64 is the value that turns on type-based filtering in the overload below.
        reprocessMaterialData(64);
    }

    public void setAlbumTab(Integer albumTab) {
        this.albumTab = albumTab;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public void setDetailDescription(String detailDescription) {
        this.detailDescription = detailDescription;
    }

    public void setDetailLabel(String detailLabel) {
        this.detailLabel = detailLabel;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setDownloadStatus(Integer downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setDownloadedTime(Long downloadedTime) {
        this.downloadedTime = downloadedTime;
    }

    public void setHasIntro(boolean hasIntro) {
        this.hasIntro = hasIntro;
    }

    public void setHasNewMaterial(boolean hasNewMaterial) {
        this.hasNewMaterial = hasNewMaterial;
    }

    public void setHttpRequest(HttpRequest2 httpRequest) {
        this.httpRequest = httpRequest;
    }

    public void setIntroUrl(String introUrl) {
        this.introUrl = introUrl;
    }

    public void setListImageHeight(Integer listImageHeight) {
        this.listImageHeight = listImageHeight;
    }

    public void setListImageUrl(String listImageUrl) {
        this.listImageUrl = listImageUrl;
    }

    public void setListImageWidth(Integer listImageWidth) {
        this.listImageWidth = listImageWidth;
    }

    public void setMelteNorNew(boolean melteNorNew) {
        isMelteNorNew = melteNorNew;
    }

    public void setMaxVersion(int maxVersion) {
        // Logs at error level on every call. A value of 0 or less still reads back as
        // Integer.MAX_VALUE through getMaxVersion.
        Logger2.e("UpdateVersion", "SET MAX: " + maxVersion);
        this.maxVersion = maxVersion;
    }

    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNeedLogin(Integer needLogin) {
        this.needLogin = needLogin;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setOnlineSort(int onlineSort) {
        this.onlineSort = onlineSort;
    }

    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setRecommendType(Integer recommendType) {
        this.recommendType = recommendType;
    }

    public void setSpecialTopicId(long specialTopicId) {
        this.specialTopicId = specialTopicId;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setSubCategoryId(long subCategoryId) {
        this.subCategoryId = subCategoryId;
    }

    public void setTextBackgroundColor(int textBackgroundColor) {
        this.textBackgroundColor = textBackgroundColor;
    }

    public void setThresholdPass(boolean thresholdPass) {
        this.isThresholdPass = thresholdPass;
    }

    public void setTop(boolean top) {
        this.isTop = top;
    }

    public void setUseCount(Integer useCount) {
        this.useCount = useCount;
    }

    public void setUserEntity(UserEntity userEntity) {
        this.userEntity = userEntity;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    /**
     * Returning 0 skips the step in reprocessMaterialData that moves built-in materials forward. A
     * subclass can override this to return a positive count.
     */
    protected int getInsertBuildInLocation() {
        return 0;
    }

    public MaterialLocation updateDownloadEntity(boolean fromSource, MaterialEntity entity) {
        return updateDownloadEntity(fromSource ? sourceMaterials : materials, entity);
    }

    /**
     * Returns a location for the first material whose updateDownloadEntity accepts the given
     * entity, with -1 as the first argument and the material's index as the second. Returns null
     * if no material accepts it.
     */
    private MaterialLocation updateDownloadEntity(final List<MaterialEntity> list, MaterialEntity entity) {
        MaterialLocation location;
        for (int i = 0; i < list.size(); i++) {
            MaterialEntity result = list.get(i);
            if (result.updateDownloadEntity(entity)) {
                location = new MaterialLocation(-1, i, result);
                return location;
            }
        }
        return null;
    }

    /**
     * 原始素材列表更新后，重新处理本地显示的素材列表
     *
     * @param materialTypeLimit : 素材类型筛选，如果不想让重新处理素材时把素材类型计算在内，
     *                          可以指定不等于 64 的数值
     */
    public synchronized void reprocessMaterialData(final int materialTypeLimit) {
        // Any value other than 64 copies the source list unfiltered. That also skips the removal
        // of status -1 and dismissed materials, because that removal sits inside the else branch.
        final boolean ifLimitTypeData = materialTypeLimit != 64;
        // Clearing first makes each call a full rebuild rather than an append.
        materials.clear();
        /* 把不同类型的分类数据加工到素材的显示列表中 */
        if (ifLimitTypeData || !shouldReprocessMaterialsAccordingToMaterialType()) {
            materials.addAll(sourceMaterials);
        } else {
            switch (getCategoryType()) {
                // Recommend and any type without its own case, such as TYPE_ALBUM or TYPE_NORMAL,
                // copy the whole source list.
                case TYPE_RECOMMEND:
                default:
                    materials.addAll(sourceMaterials);
                    break;
                case TYPE_DEFAULT:
                // Uses the same all-or-nothing rule as getPrepareSortList: every material is shown
                // once any one of them has status 2.
                case TYPE_TIME_LIMIT: {
                    boolean hasDownloaded = false;
                    for (MaterialEntity caption : sourceMaterials) {
                        if (caption.getDownloadStatus() == 2) {
                            hasDownloaded = true;
                            break;
                        }
                    }
                    if (hasDownloaded) {
                        materials.addAll(sourceMaterials);
                    }
                    break;
                }
                // Unlike the inline branch of getPrepareSortList, this also keeps materials whose
                // material type is 0.
                case TYPE_INLINE:
                    for (MaterialEntity material : sourceMaterials) {
                        if (!material.isOnline() || material.getMaterialType() == 0
                                || material.getDownloadStatus() == 2) {
                            materials.add(material);
                        }
                    }
                    break;
                // Keeps only materials that are not online or that have status 2.
                case TYPE_VIP:// VIP分类只加载内置或已下载的素材
                    for (MaterialEntity material : sourceMaterials) {
                        if (!material.isOnline() || material.getDownloadStatus() == 2) {
                            materials.add(material);
                        }
                    }
                    break;
            }
            /* 去除未知素材，同时校验素材是否由用户隐藏 */
            Iterator<MaterialEntity> it = materials.iterator();
            // Uses Iterator.remove so entries can be dropped during the traversal.
            while (it.hasNext()) {
                MaterialEntity entity = it.next();
                // Drops materials with status -1 as well as those the user dismissed. For example,
                // statuses [2, -1, 0] with the last one dismissed leave only the first.
                if (entity.getDownloadStatus() == -1 || entity.isUserDismiss()) {
                    it.remove();
                }
            }
        }
        /* 手动插入内置素材 */
        if (materials.size() > 0) {
            // Reset only when the list is non-empty. An empty list leaves the count from the
            // previous run in place.
            mRealInsertBuildInLocation = 0;
            final int expectedInsertBuildInLocation = getInsertBuildInLocation();
            // Moves the earliest materials that are not online to the front until the expected
            // count is reached. For example, with an expected count of 2, [O1, B1, O2, B2, B3]
            // becomes [B1, B2, O1, O2, B3] and the method returns with the count at 2. If fewer
            // built-ins exist, the count stays lower and getRealInsertBuildInLocation reports that
            // lower number.
            if (expectedInsertBuildInLocation > 0) {
                for (int i = 0; i < materials.size(); i++) {
                    final MaterialEntity material = materials.get(i);
                    if (!material.isOnline()) {
                        // Removing at i and inserting at an earlier index only shifts entries that
                        // have already been visited, so the scan misses nothing.
                        materials.remove(i);
                        materials.add(mRealInsertBuildInLocation++, material);
                        if (mRealInsertBuildInLocation >= expectedInsertBuildInLocation) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * 指定素材类型进行处理
     *
     * @return true:按素材类型处理（并且处理素材类型分类可用性）,false:不按照素材类型处理
     */
    protected boolean shouldReprocessMaterialsAccordingToMaterialType() {
        // Subclasses can return false to make reprocessMaterialData copy the source list as it is.
        return true;
    }

    /**
     * 拷贝素材下载信息等动态下载数据到当前对象，使用时需确保入参与当前对象是同一个分类（同一分类id）
     *
     * @param entity 待拷贝的对象
     */
    public boolean updateDownloadEntity(SubCategoryEntity entity) {
        // Passing the same instance returns true without copying anything.
        if (this == entity) {
            return true;
        }
        // When the ids match, the download time, status and progress are copied through the
        // getters, so null values arrive as 0. Any other id returns false and leaves this instance
        // unchanged.
        if (getSubCategoryId() == entity.getSubCategoryId()) {
            setDownloadedTime(entity.getDownloadedTime());
            setDownloadStatus(entity.getDownloadStatus());
            setDownloadProgress(entity.getDownloadProgress());
            return true;
        }
        return false;
    }

    /**
     * 拷贝构造，复制分类的基本信息
     *
     * @param entity 被拷贝的实体
     */
    public SubCategoryEntity(@NonNull SubCategoryEntity entity) {
        // Copies basic fields through the getters, so nulls become defaults: for example, a null
        // categoryType becomes 1 and a null topic id becomes 0. getDefaultOrder, getStatus,
        // getStartTime and getEndTime unbox directly, so the source must have those fields set.
        // Material lists, localized names, URLs and version limits are not copied, so the lists
        // start empty and maxVersion starts at Integer.MAX_VALUE.
        categoryId = entity.getCategoryId();
        subCategoryId = entity.getSubCategoryId();
        name = entity.getName();
        textBackgroundColor = entity.getTextBackgroundColor();
        categoryType = entity.getCategoryType();
        introUrl = entity.getIntroUrl();
        previewUrl = entity.getPreviewUrl();
        isNew = entity.isNew();
        hasNewMaterial = entity.hasNewMaterial();
        hasIntro = entity.isHasIntro();
        specialTopicId = entity.getSpecialTopicId();
        startTime = entity.getStartTime();
        endTime = entity.getEndTime();
        isTop = entity.isTop();
        onlineSort = entity.getOnlineSort();
        defaultOrder = entity.getDefaultOrder();
        status = entity.getStatus();
    }

    /**
     * 在数据库版本变更至37时，增加该字段功能
     */
    @FieldVersion(version = 37)
    private static final String CREATE_TRIGGER = new StringBuilder("CREATE TRIGGER")
            .append(" UPDATE_SUB_CATEGORY_MATERIAL_CENTER_NEW_STATE AFTER UPDATE")
            .append(" ON ").append("SUBCATEGORY")
            .append(" BEGIN UPDATE ").append("SUBCATEGORY")
            .append(" SET ").append(SubCategoryEntity.COLUMN_IS_MATERIAL_CENTER_NEW).append("=1,")
            .append(SubCategoryEntity.COLUMN_RECORD_UPDATED_AT).append("=NEW.").append(SubCategoryEntity.COLUMN_UPDATED_AT)
            .append(" WHERE NEW.").append(SubCategoryEntity.COLUMN_UPDATED_AT).append(">OLD.").append(SubCategoryEntity.COLUMN_UPDATED_AT)
            .append(" AND ").append(SubCategoryEntity.COLUMN_SUB_CATEGORY_ID).append("=NEW.").append(SubCategoryEntity.COLUMN_SUB_CATEGORY_ID)
            .append(" AND NEW.").append(SubCategoryEntity.COLUMN_UPDATED_AT).append(">").append(SubCategoryEntity.COLUMN_RECORD_UPDATED_AT)
            .append("; END;").toString();
}
