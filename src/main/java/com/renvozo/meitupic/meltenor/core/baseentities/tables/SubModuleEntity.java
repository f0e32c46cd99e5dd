/*
 * Represents one second-level module row of the SUB_MODULE table together with its parsed JSON
 * categories, and holds the merge and lookup logic over them. getSubModuleSql turns a JSON object
 * into insert or update statements with a few column values forced. onCopy and copy merge
 * categories into this entity from another entity or from a catalog. The position lookups flatten
 * the materials of all categories into one index space, and onFillData and onSortData pass
 * straight through to each category. The trigger SQL constants keep IS_NEW and RECORD_LATEST_ID in
 * step with LATEST_ID whenever a row is updated.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.tables;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meitupic.meltenor.core.baseentities.ArtistAlbumBean;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import db.meta.ColumnMeta;
import db.meta.FieldVersion;
import db.meta.TableMeta;

import org.json.JSONObject;

import app.material.MaterialLoader;

import app.meltenor.db.MelteNorDbHelper;

import app.data.callback.JsonFieldResolver;

/**
 * 二级模块, 包含三级分类信息 是一种自定义分类的分组概念
 */

@Keep
@TableMeta(version = 10, name = "SUB_MODULE", simpleName = "SM", isMainTable = true)
public class SubModuleEntity implements MaterialLoader.CopyableData, MaterialLoader.FillableData {

    public static final String COLUMN_SUB_MODULE_ID = "SUB_MODULE_ID";
    public static final String COLUMN_MODULE_ID = "MODULE_ID";
    public static final String COLUMN_MODULE_NAME = "MODULE_NAME";
    public static final String COLUMN_DEFAULT_ORDER = "DEFAULT_ORDER";
    public static final String COLUMN_DATA_COUNT = "DATA_COUNT";
    public static final String COLUMN_LATEST_ID = "LATEST_ID";
    public static final String COLUMN_STATUS = "STATUS";
    public static final String COLUMN_IS_NEW = "IS_NEW";
    public static final String COLUMN_MODULE_PREVIEW_URL = "MODULE_PREVIEW_URL";
    public static final String COLUMN_RECORD_LATEST_ID = "RECORD_LATEST_ID";

    /**
     * Together with moduleId this forms the key, since both columns are marked primaryKey. The raw
     * value is stored here, while getSubModuleId reduces it modulo 1000.
     */
    @ColumnMeta(columnName = SubModuleEntity.COLUMN_SUB_MODULE_ID, primaryKey = true, interfaceName = "id")
    @SerializedName("id")
    private Long subModuleId;

    @ColumnMeta(columnName = SubModuleEntity.COLUMN_MODULE_ID, primaryKey = true)
    private Long moduleId;

    @ColumnMeta(columnName = SubModuleEntity.COLUMN_STATUS, defaultValue = "0")
    private Integer status;

    @ColumnMeta(columnName = SubModuleEntity.COLUMN_MODULE_NAME, interfaceName = "name", version = 44)
    @SerializedName("name")
    private String name;

    @ColumnMeta(columnName = SubModuleEntity.COLUMN_MODULE_PREVIEW_URL, interfaceName = "banner", version = 44)
    @SerializedName("banner")
    private String thumbnail;

    /**
     * The update triggers below compare LATEST_ID against its old value and against
     * RECORD_LATEST_ID to decide whether the row becomes new.
     */
    @ColumnMeta(columnName = SubModuleEntity.COLUMN_LATEST_ID, defaultValue = "0", interfaceName = "latest_id")
    @SerializedName("latest_id")
    private Long latestId;

    /**
     * Holds the last LATEST_ID the triggers recorded. The version-76 trigger treats a stored 0 as
     * never recorded and then leaves IS_NEW at 0.
     */
    @ColumnMeta(columnName = COLUMN_RECORD_LATEST_ID, defaultValue = "0", version = 32)
    private Long recordLatestId;

    @ColumnMeta(columnName = COLUMN_DATA_COUNT, interfaceName = "num")
    @SerializedName("num")
    private Integer count;

    @ColumnMeta(columnName = COLUMN_DEFAULT_ORDER, defaultValue = "0")
    private Integer defaultOrder;

    /**
     * Set by the update triggers when LATEST_ID grows, and read through isNew(), which maps null
     * to false.
     */
    @ColumnMeta(columnName = COLUMN_IS_NEW, defaultValue = "0")
    private Boolean isNew;

    /**
     * Builds the SQL that writes json into SUB_MODULE through the shared helper. The resolver
     * overrides the values of selected columns and returns null for every other column, the same
     * answer it gives for a non-positive defaultOrder.
     */
    public static String[] getSubModuleSql(final long subModuleId, final int defaultOrder, JSONObject json) {
        List<String> sqls = MelteNorDbHelper.getInstance().buildJsonInsertUpdateSql(json, SubModuleEntity.class, true, new JsonFieldResolver() {
            @Override
            public String resolveField(String columnName, String jsonField, JSONObject json, String parentTag) {
                switch (columnName) {
                    case COLUMN_SUB_MODULE_ID:
                        // The key comes from the argument, not from the JSON id, so the caller
                        // decides which sub-module row is written.
                        return "" + subModuleId;
                    case COLUMN_DEFAULT_ORDER:
                        // Only a positive order is supplied. For example, defaultOrder 3 yields
                        // "3", while 0 or a negative value yields null.
                        return defaultOrder > 0 ? "" + defaultOrder: null;
                    case COLUMN_STATUS:
                        // Status is always written as 0 for rows built here.
                        return "0";
                    default:
                        return null;
                }
            }
        });
        // An empty statement list gives a zero-length array rather than null.
        return sqls.size() > 0 ? sqls.toArray(new String[sqls.size()]) : new String[0];
    }

    /**
     * Gson fills this list from the categories key, and onCopy, copy and the position lookups all
     * read it.
     */
    @SerializedName("categories")
    @SuppressWarnings("unchecked")
    private final List<CategoryEntity> mCategories = Collections.synchronizedList(new ArrayList());

    private List<ArtistAlbumBean> artistAlbumBeanList = Collections.synchronizedList(new ArrayList<ArtistAlbumBean>());

    @SuppressWarnings("unchecked")
    private final List<SubCategoryEntity> mSubCategories = Collections.synchronizedList(new ArrayList());

    /**
     * Merges only categories from another sub-module. A match found by CategoryEntity.equals
     * receives onCopy, while an unmatched one is appended as the same object, so both entities
     * then share it. Sources of other types are ignored, and scalar fields are left as they are.
     */
    @Override
    public void onCopy(Object source) {
        if (!(source instanceof SubModuleEntity)) {
            return;
        }
        SubModuleEntity other = (SubModuleEntity) source;
        for (CategoryEntity child : other.mCategories) {
            boolean contained = false;
            for (CategoryEntity category : mCategories) {
                if (category.equals(child)) {
                    category.onCopy(child);
                    contained = true;
                    break;
                }
            }
            if (!contained) {
                mCategories.add(child);
            }
        }
    }

    public List<ArtistAlbumBean> getArtistAlbumBeanList() {
        return artistAlbumBeanList;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses the reduced id from getSubModuleId, so raw ids 2005 and 5 are equal, and
        // moduleId is not compared.
        return obj instanceof SubModuleEntity && ((SubModuleEntity) obj).getSubModuleId() == getSubModuleId();
    }

    @Override
    public int hashCode() {
        // Uses the same reduced id as equals, which keeps equal entities on equal hash codes.
        return (int) getSubModuleId();
    }

    public List<CategoryEntity> getCategories() {
        return mCategories;
    }

    public int getCount() {
        return count != null ? count : 0;
    }

    public Integer getDefaultOrder() {
        return defaultOrder;
    }

    public long getModuleId() {
        return moduleId != null ? moduleId : 0;
    }

    public String getName() {
        return name;
    }

    /**
     * Treats the shown materials of all categories as one run. With categories showing 3 and 4,
     * position 5 misses [0,3), falls in [3,7) and becomes index 2 of the second category.
     * Positions below 0 or past the total return null.
     */
    public MaterialEntity getShowSubModuleMaterialEntityByPosition(int position) {
        int temp = 0;
        int subModuleTemp = 0;
        for (CategoryEntity category : mCategories) {
            temp += category.getShowCategoryMaterialTotalCount();
            if (position >= subModuleTemp && position < temp) {
                return category.getShowCategoryMaterialEntityByPosition(position - subModuleTemp);
            }
            // subModuleTemp now holds the start of the next category's range.
            subModuleTemp = temp;
        }
        return null;
    }

    /**
     * The sum of every category's shown count, which is the upper bound for positions accepted by
     * the lookup above.
     */
    public int getShowSubModuleMaterialTotalCount() {
        int temp = 0;
        for (CategoryEntity category : mCategories) {
            temp += category.getShowCategoryMaterialTotalCount();
        }
        return temp;
    }

    public List<SubCategoryEntity> getSubCategories() {
        return mSubCategories;
    }

    public long getSubModuleId() {
        // Returns the raw id modulo 1000, so 12003 gives 3 and a missing id gives 0. Equals,
        // hashCode and copy all match on this value.
        return subModuleId != null ? (subModuleId % 1000) : 0;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean isNew() {
        return isNew != null ? isNew : false;
    }

    @Override
    public void onFillData() {
        for (CategoryEntity category: mCategories) {
            category.onFillData();
        }
    }

    public void onSortData() {
        for (CategoryEntity category : mCategories) {
            category.onSortData();
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDefaultOrder(Integer defaultOrder) {
        this.defaultOrder = defaultOrder;
    }

    public void setModuleId(long moduleId) {
        this.moduleId = moduleId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setSubModuleId(long subModuleId) {
        this.subModuleId = subModuleId;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Unlike onCopy, matching here is by category id, and a match is replaced by the catalog's
     * object instead of being merged into. Every module in the catalog is searched, stopping at
     * the first matching sub-module in each.
     */
    public void copy(@NonNull ModuleCatalog catalog) {
        for (ModuleEntry module : catalog.getModuleEntities()) {
            for (SubModuleEntity self: module.getSubModules()) {
                if (getSubModuleId() == self.getSubModuleId()) {
                    List<CategoryEntity> remoteCategories = self.getCategories();
                    for (CategoryEntity category : remoteCategories) {
                        int index = -1;
                        // A linear search. Index stays -1 when no local category has this id,
                        // which leads to an append.
                        for (int i = 0; i < mCategories.size(); i++) {
                            if (mCategories.get(i).getCategoryId() == category.getCategoryId()) {
                                index = i;
                                break;
                            }
                        }
                        if (index >= 0) {
                            mCategories.set(index, category);
                        } else {
                            mCategories.add(category);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * The trigger statements are tagged with increasing versions: 26 creates
     * UPDATE_SUB_MODULE_NEW_STATE, 32 copies LATEST_ID into RECORD_LATEST_ID, 33 and 75 drop the
     * trigger, and 34 and 76 recreate it with new rules.
     */
    @FieldVersion(version = 26)
    private static final String CREATE_TRIGGER = "CREATE TRIGGER " +
            "UPDATE_SUB_MODULE_NEW_STATE " +
            "AFTER UPDATE ON SUB_MODULE " +
            "BEGIN UPDATE SUB_MODULE SET IS_NEW=1 " +
            "WHERE NEW.LATEST_ID !=OLD.LATEST_ID" +
            " AND SUB_MODULE_ID=NEW.SUB_MODULE_ID" +
            " AND IS_NEW!=1; END;";

    @FieldVersion(version = 32)
    private static final String CREATE_TRIGGER1 =
            "UPDATE SUB_MODULE SET RECORD_LATEST_ID=LATEST_ID;";

    @FieldVersion(version = 33)
    private static final String CREATE_TRIGGER2 =
            "DROP TRIGGER UPDATE_SUB_MODULE_NEW_STATE;";

    /**
     * Marks the row new and records the id only when LATEST_ID rose above both its old value and
     * RECORD_LATEST_ID.
     */
    @FieldVersion(version = 34)
    private static final String CREATE_TRIGGER3 = "CREATE TRIGGER " +
            "UPDATE_SUB_MODULE_NEW_STATE " +
            "AFTER UPDATE ON SUB_MODULE " +
            "BEGIN UPDATE SUB_MODULE SET IS_NEW=1,RECORD_LATEST_ID=NEW.LATEST_ID " +
            "WHERE NEW.LATEST_ID>OLD.LATEST_ID" +
            " AND SUB_MODULE_ID=NEW.SUB_MODULE_ID" +
            " AND NEW.LATEST_ID>RECORD_LATEST_ID; END;";


    @FieldVersion(version = 75)
    private static final String CREATE_TRIGGER4 =
            "DROP TRIGGER UPDATE_SUB_MODULE_NEW_STATE;";

    /**
     * Adds a MODULE_ID match and leaves IS_NEW at 0 when no id was recorded before. With old
     * record 0 and latest going 0 to 7, IS_NEW becomes 0 and the record 7. With old record 5 and
     * latest going 5 to 7, IS_NEW becomes 1 and the record 7.
     */
    @FieldVersion(version = 76)
    private static final String CREATE_TRIGGER5 = "CREATE TRIGGER " +
            "UPDATE_SUB_MODULE_NEW_STATE " +
            "AFTER UPDATE ON SUB_MODULE " +
            "BEGIN UPDATE SUB_MODULE SET IS_NEW=(CASE WHEN OLD.RECORD_LATEST_ID = 0"
            + " THEN 0"
            + " ELSE 1 END)" + "," +
            "RECORD_LATEST_ID=NEW.LATEST_ID " +
            "WHERE NEW.LATEST_ID>OLD.LATEST_ID" +
            " AND SUB_MODULE_ID=NEW.SUB_MODULE_ID" +
            " AND MODULE_ID=NEW.MODULE_ID" +
            " AND NEW.LATEST_ID>RECORD_LATEST_ID; END;";
}
