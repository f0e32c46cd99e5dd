package app.material;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import app.async.BackgroundExecutor;
import files.FileUtils;
import prefs.PrefsHelper;
import app.data.loader.CursorMapper;
import events.EventDispatcher;
import app.meltenor.db.MelteNorDbHelper;
import app.orm.OrmHelper;
import app.shared.AppVersion;
import app.xml.JsonUtils;
import app.xml.RegionHelper;
import material.config.MaterialUrls;

import com.renvozo.framework.R;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.meitupic.meltenor.core.baseentities.ArtistAlbumBean;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.HomeCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.Module;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.SortCategory;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.TouchItem;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.BannerEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.DownloadEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialStatusEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.RecommendEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SpecialTopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.UserEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.RequestRegistry;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryAdvancedCameraFilter;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryCameraGaltaRen;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.AssetCopier;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers never create an instance; the class holds no per-call state
 * besides the needsDownloadReset flag, and all other state lives in the database and preferences.
 */
public class MaterialDataControl {
    private static final String innerZipPath = "MelteNor" + File.separator + "localMaterials.zip";
    /**
     * Asset path read by checkInnerMaterialVersion; its text is stored through
     * updateInnerMaterials as bundled, non-topic data.
     */
    private static final String innerJsonPath = "MelteNor" + File.separator + "localMaterials_all.json";
    /**
     * Process-wide flag for resetDownloadingStatus; it turns false only after the rewrite
     * succeeds, so a failed rewrite is tried again on the next call.
     */
    private static boolean needsDownloadReset = true;

    /**
     * Turns the home-list response into one SQL batch. Each section is first hidden in bulk with
     * STATUS=1, and the statements for entries present in the JSON are appended after it, so the
     * batch runs them in that order. Returns 2 for empty input, for an empty statement list or for
     * a failed batch, and 0 otherwise.
     */
    private static int saveServerJsonData(String data) {
        if (TextUtils.isEmpty(data)) {
            return 2;
        }
        List<String> sqls = new ArrayList<>();
        try {
            JSONObject resultObj = new JSONObject(data);

            // 首页-新Banner
            sqls.add("UPDATE BANNER SET STATUS=1");
            // Banner index i is passed as the order position, so the JSON order becomes the
            // display order; entries that are not objects or lack a positive id are skipped and
            // keep the bulk STATUS=1.
            JSONArray bannerJsonArr = resultObj.optJSONArray("banner");
            if (bannerJsonArr != null) {
                for (int i = 0; i < bannerJsonArr.length(); i++) {
                    JSONObject bannerJsonObj = bannerJsonArr.optJSONObject(i);
                    if (bannerJsonObj != null) {
                        long bannerId = bannerJsonObj.optLong("id");
                        if (bannerId > 0) {
                            Collections.addAll(sqls, BannerEntity.getBannerSql(bannerId, i, bannerJsonObj));
                        }
                    }
                }
            }
            //为你推荐
            sqls.add("UPDATE RECOMMEND SET STATUS=1");
            JSONArray recommendJsonArr = resultObj.optJSONArray("recommend");
            if (recommendJsonArr != null) {
                for (int i = 0; i < recommendJsonArr.length(); i++) {
                    JSONObject recommendJsonObj = recommendJsonArr.optJSONObject(i);
                    if (recommendJsonObj != null) {
                        long recommendId = recommendJsonObj.optLong("id");
                        if (recommendId > 0) {
                            Collections.addAll(sqls, RecommendEntity.getRecommendSql(recommendId, i, recommendJsonObj));
                        }
                    }
                }
            }

            // Hides every subcategory whose CATEGORY_TAG is 128; this statement is added on every
            // channel, while the charge packages below are read only when
            // AppConfig.isGoogleChannel() is true.
            sqls.add("UPDATE SUBCATEGORY SET STATUS=1 WHERE CATEGORY_TAG=128");

            // Charge packages nest three levels deep: package, then its categories, then their
            // sub_categories, and each level contributes its own statements to the same batch.
            if (AppConfig.isGoogleChannel()) {
                //收费包
                JSONArray specialTopicJsonArr = resultObj.optJSONArray("charge_packages");
                if (specialTopicJsonArr != null) {
                    for (int i = 0; i < specialTopicJsonArr.length(); i++) {
                        JSONObject specialTopicJsonObj = specialTopicJsonArr.optJSONObject(i);
                        if (specialTopicJsonObj != null) {
                            long topicId = specialTopicJsonObj.optLong("id");
                            Collections.addAll(sqls, SpecialTopicEntity.getSpecialTopicSql(topicId, i, specialTopicJsonObj));
                            JSONArray topicCategoryJsonArr = specialTopicJsonObj.optJSONArray("categories");
                            if (topicCategoryJsonArr != null) {
                                for (int j = 0; j < topicCategoryJsonArr.length(); j++) {
                                    JSONObject categoryJsonObj = topicCategoryJsonArr.optJSONObject(j);
                                    long categoryId = categoryJsonObj.optLong("category_id");
                                    Category category = Category.getCategory(categoryId);
                                    // Category ids that Category does not know map to NON_EXIST,
                                    // and all subcategories of such a category are skipped.
                                    if (category != Category.NON_EXIST) {
                                        JSONArray categoryJsonArr = categoryJsonObj.optJSONArray("sub_categories");
                                        if (categoryJsonArr != null) {
                                            for (int k = 0; k < categoryJsonArr.length(); k++) {
                                                JSONObject subCategoryJsonObj = categoryJsonArr.optJSONObject(k);
                                                if (subCategoryJsonObj != null) {
                                                    final long subCategoryId = subCategoryJsonObj.optLong("sub_category_id");
                                                    if (subCategoryId > 0) {
                                                        // k is the sort position inside the package's
                                                        // category, true marks the row as special-topic data
                                                        // and topicId ties the subcategory to its package.
                                                        Collections.addAll(sqls,
                                                                SubCategoryEntity.getSubCategorySql(category.getSubCategoryClass(), true, topicId, categoryId,
                                                                        subCategoryId, k, subCategoryJsonObj));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            //模块
            JSONArray allModulesJsonArr = resultObj.optJSONArray("all");
            // Module ids are gathered as a comma list while their statements are added, e.g. ids 3
            // and 7 build "3,7," before the trailing comma is cut.
            if (allModulesJsonArr != null) {
                StringBuilder subModuleIdsStr = new StringBuilder();
                for (int i = 0; i < allModulesJsonArr.length(); i++) {
                    JSONObject subModuleJsonObj = allModulesJsonArr.optJSONObject(i);
                    if (subModuleJsonObj != null) {
                        long subModuleId = subModuleJsonObj.optLong("id");
                        if (subModuleId > 0) {
                            subModuleIdsStr.append(subModuleId).append(",");
                            Collections.addAll(sqls, SubModuleEntity.getSubModuleSql(subModuleId, i, subModuleJsonObj));
                        }
                    }
                }
                // 对于不更新的模块，将它的预览图url置为null
                if (!TextUtils.isEmpty(subModuleIdsStr)) {
                    // Removes the trailing comma so the text fits inside the IN list, e.g. "3,7,"
                    // becomes "3,7".
                    subModuleIdsStr.delete(subModuleIdsStr.length() - 1, subModuleIdsStr.length());
                    // Modules absent from this response keep their rows but lose their preview
                    // URL; the statement is only added when at least one module had a positive id.
                    sqls.add("UPDATE SUB_MODULE SET MODULE_PREVIEW_URL=null WHERE SUB_MODULE_ID NOT IN (" + subModuleIdsStr + ")");
                }
            }
        } catch (JSONException e) {
            // A malformed body is only logged; statements gathered before the failure are still
            // executed below, and an unparsable body leaves the list empty.
            e.printStackTrace();
        }
        int errorCode = 0;
        // An empty list counts as failure, so a body that could not be parsed at all returns 2
        // without touching the database.
        if (sqls.size() <= 0 ||
                !MelteNorDbHelper.getInstance().executeStatements(sqls.toArray(new String[sqls.size()]))) {
            errorCode = 2;
        }
        // Expiry cleanup runs whether the batch succeeded or not, so materials that fall outside
        // their window are removed even when the new data failed.
        deleteExpiredMaterials();
        return errorCode;
    }

    /**
     * Rewrites every DOWNLOAD_STATUS row holding 1 to 3. queryMaterialData calls this before each
     * read, and the flag limits the rewrite to the first successful call in the process.
     */
    public static void resetDownloadingStatus() {
        if (needsDownloadReset) {
            if (MelteNorDbHelper.getInstance().executeStatements(
                    "UPDATE DOWNLOAD_STATUS SET DOWNLOAD_STATUS=3 WHERE DOWNLOAD_STATUS=1")) {
                needsDownloadReset = false;
            }
        }
    }

    /**
     * Upsert in two statements: INSERT OR IGNORE creates a MATERIAL_STATUS row with USED_STATUS 1
     * and USER_ORDER Integer.MAX_VALUE when none exists, and the UPDATE sets USED_STATUS on a row
     * that already existed without touching its order. For id 42 the batch is INSERT OR IGNORE
     * INTO MATERIAL_STATUS (MATERIAL_ID,USED_STATUS,USER_ORDER) VALUES (42,1,2147483647) then
     * UPDATE MATERIAL_STATUS SET USED_STATUS=1 WHERE MATERIAL_ID=42. Non-positive ids return false
     * with no SQL.
     */
    public static boolean markMaterialUsed(long materialId) {
        if (materialId <= 0) {
            return false;
        }
        String strColumn = "";
        String strColumnValue = "";
        //保存USED_STATUS
        strColumn += "MATERIAL_ID";
        strColumnValue += materialId;
        strColumn += ",USED_STATUS";
        strColumnValue += "," + 1;
        String insertSql = "INSERT OR IGNORE INTO MATERIAL_STATUS (" + strColumn + ",USER_ORDER) VALUES (" + strColumnValue + "," + Integer.MAX_VALUE + ")";
        String updateSql = "UPDATE MATERIAL_STATUS SET " + "" + "USED_STATUS" + "=" + 1 + " WHERE MATERIAL_ID=" + materialId;
        return MelteNorDbHelper.getInstance().executeStatements(insertSql, updateSql);
    }


    /**
     * Same insert-then-update pattern as markMaterialUsed. A new row starts with IS_THRESHOLD_PASS
     * 1 and the UPDATE then writes thresholdStatus, so when both statements run the stored value
     * ends as thresholdStatus; e.g. passing 0 first inserts 1 and then overwrites it with 0.
     */
    public static boolean updateThresholdStatus(long materialId, int thresholdStatus) {
        if (materialId <= 0) {
            return false;
        }
        String strColumn = "";
        String strColumnValue = "";
        strColumn += "MATERIAL_ID";
        strColumnValue += materialId;
        strColumn += ",IS_THRESHOLD_PASS";
        strColumnValue += "," + 1;
        String insertSql = "INSERT OR IGNORE INTO MATERIAL_STATUS (" + strColumn + ",USER_ORDER) VALUES (" + strColumnValue + "," + Integer.MAX_VALUE + ")";
        String updateSql = "UPDATE MATERIAL_STATUS SET " + "" + "IS_THRESHOLD_PASS" + "=" + thresholdStatus + " WHERE MATERIAL_ID=" + materialId;
        return MelteNorDbHelper.getInstance().executeStatements(insertSql, updateSql);
    }

    /**
     * Cancels the registry entry for the selected id together with a fixed second key;
     * asyncFetchData calls it before every network refetch so an earlier request for the same id
     * does not linger.
     */
    public static void clearDownloadState(long lastSelectedModuleId) {
        RequestRegistry.cancel(lastSelectedModuleId, 100100001L);
    }

    /**
     * Callbacks from asyncFetchData, called from inside the task that asyncFetch queues:
     * onProcessing(true) first, onPreFetched with cached rows for types 2 and 8, then onSuccess
     * and/or onFailure, and onProcessing(false) last. onSuccess and onFailure can both fire in one
     * run.
     */
    public interface FetchDataListener {
        void onPreFetched(ModuleCatalog moduleCatalog);

        void onSuccess(ModuleCatalog moduleCatalog);

        void onFailure(int errorCode);

        void onProcessing(boolean processing);
    }

    /**
     * Called by deleteMaterials once per removed material, after its files are deleted and its
     * entity event is posted; both ids arrive as decimal strings.
     */
    public interface MaterialRemovedListener {
        void onMaterialRemoved(String categoryId, String materialId);
    }

    /**
     * ids is a comma list matched at four levels at once: category id, subcategory id, material
     * id, and subcategories whose TOPIC_ID is in the list. A single call such as "12,55" therefore
     * clears MATERIAL_IS_NEW for every material hit at any of those levels.
     */
    private static void clearNewFlags(String ids) {
        String sql = "UPDATE MATERIAL SET MATERIAL_IS_NEW=0 WHERE CATEGORY_ID IN (" + ids + ")"
                + " OR SUB_CATEGORY_ID IN (" + ids + ")"
                + " OR MATERIAL_ID IN (" + ids + ")"
                + " OR SUB_CATEGORY_ID IN (SELECT SUB_CATEGORY_ID FROM SUBCATEGORY WHERE TOPIC_ID IN (" + ids + "))";
        MelteNorDbHelper.getInstance().executeStatements(sql);
    }

    /**
     * Joins the ids with commas, e.g. [4, 9] gives "4,9"; an empty list builds nothing and runs no
     * SQL.
     */
    public static void markMaterialsNotNewByList(List<Long> ids) {
        StringBuilder idStr = null;
        for (Long id : ids) {
            if (idStr == null) {
                idStr = new StringBuilder("" + id);
            } else {
                idStr.append(",").append(id);
            }
        }
        if (idStr != null) {
            clearNewFlags(idStr.toString());
        }
    }

    /**
     * Same joining as markMaterialsNotNewByList for a primitive array; a call with no ids runs no
     * SQL.
     */
    public static void markMaterialsNotNew(@NonNull long... ids) {
        StringBuilder idStr = null;
        for (long id : ids) {
            if (idStr == null) {
                idStr = new StringBuilder("" + id);
            } else {
                idStr.append(",").append(id);
            }
        }
        if (idStr != null) {
            clearNewFlags(idStr.toString());
        }
    }

    /**
     * One markMaterialUsed call per id, so each id is its own two-statement batch and a failure
     * for one id does not stop the others; a null list does nothing.
     */
    public static void markMaterialsUsed(List<Long> ids) {
        if (ids != null) {
            for (long materialId : ids) {
                markMaterialUsed(materialId);
            }
        }
    }

    /**
     * Reads the FONT_ENTITY row for fontId into a FontEntity and then adds its download status
     * from a second query. Returns null when no row exists or the first query throws; the first
     * cursor is closed before the second query opens.
     */
    public static FontEntity queryFontEntity(long fontId) {
        String sql = "SELECT FONT_NAME,TTF_NAME,URL,IS_ONLINE FROM FONT_ENTITY WHERE FONT_ID=" + fontId;
        Cursor cursor = null;
        FontEntity fontEntity = null;
        try {
            cursor = MelteNorDbHelper.getInstance().query(sql);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int fontNameIdx = cursor.getColumnIndex("FONT_NAME");
                    int urlIdx = cursor.getColumnIndex("URL");
                    int isOnlineIdx = cursor.getColumnIndex("IS_ONLINE");
                    int TTFName = cursor.getColumnIndex("TTF_NAME");

                    fontEntity = new FontEntity();
                    fontEntity.setUrl(cursor.getString(urlIdx));
                    if (!TextUtils.isEmpty(fontEntity.getUrl())) {
                        // id2 is derived from the URL with CursorMapper.md5Long, and
                        // loadFontDownloadStatus looks up DOWNLOAD_STATUS with it as MATERIAL_ID;
                        // with an empty URL id2 is left as it was.
                        fontEntity.id2 = CursorMapper.md5Long(fontEntity.getUrl());
                    }
                    fontEntity.setFontId(fontId);
                    fontEntity.setOnline(cursor.getInt(isOnlineIdx) == 1);
                    fontEntity.setFontName(cursor.getString(fontNameIdx));
                    fontEntity.setTtfName(cursor.getString(TTFName));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        if (fontEntity != null) {
            loadFontDownloadStatus(fontEntity);
        }
        return fontEntity;
    }

    /**
     * Copies DOWNLOAD_STATUS from the first matching row into the entity; with no row the entity
     * keeps its current status.
     */
    private static void loadFontDownloadStatus(FontEntity fontEntity) {
        String sql = "SELECT DOWNLOAD_STATUS FROM DOWNLOAD_STATUS WHERE MATERIAL_ID=" + fontEntity.id2;
        Cursor cursor = MelteNorDbHelper.getInstance().query(sql);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    fontEntity.setDownloadStatus(
                            cursor.getInt(cursor.getColumnIndex("DOWNLOAD_STATUS")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Turns a JSON array of fonts into INSERT OR IGNORE statements, so fonts already stored keep
     * their old values. Text fields go through DatabaseUtils.sqlEscapeString, which quotes them
     * and doubles embedded single quotes. A missing key makes getLong, getString or getInt throw,
     * and the call returns 2 with nothing written; 0 needs at least one font and a successful
     * batch.
     */
    public static int saveFonts(String data) {
        List<String> sqls = new ArrayList<>();
        int errorCode = 2;
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                sqls.add("INSERT OR IGNORE INTO FONT_ENTITY (FONT_ID,FONT_NAME,SIZE,URL) VALUES ("
                        + jsonObject.getLong("font_id") + ","
                        + DatabaseUtils.sqlEscapeString(jsonObject.getString("font_name")) + ","
                        + jsonObject.getInt("size") + ","
                        + DatabaseUtils.sqlEscapeString(jsonObject.getString("url")) + ")");
            }
            if (sqls.size() > 0 &&
                    MelteNorDbHelper.getInstance().executeStatements(sqls.toArray(new String[sqls.size()]))) {
                errorCode = 0;
            }
            return errorCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
    }

    /**
     * 存储下载下来的services json数据
     */
    public static int updateMelteNorData(boolean isSpecialTopic, boolean isTopic, long parentId, String jsonData) {
        // jsonData comes in two shapes: a JSON object with a categories array and optional id and
        // tab_name, or a bare categories array. isSpecialTopic is true for server data and false
        // for the bundled file, and in the hide statements it picks IS_ONLINE 1 or 0; isTopic
        // marks topic payloads, where parentId is the topic or subcategory id. Every statement
        // goes into one batch, and the result is 0 when that batch runs and 2 otherwise.
        if (TextUtils.isEmpty(jsonData)) {
            return 2;
        }
        List<String> sqls = new ArrayList<>();
        // Maps a category or subcategory id to the updated_at text that needUpdate found changed;
        // these are written through saveLastUpdateTime only after a successful server batch.
        LongSparseArray<String> needLoadSpecials = new LongSparseArray<>();
        // One timestamp is stamped as STATUS_TIME on every row hidden in this run, which lets
        // buildDismissSql pick out exactly those rows later in the same batch; it also times the
        // preparation for the log.
        long currentTime = System.currentTimeMillis();
        Set<SubModule> needUpdateSpecialSubModules = null;
        JSONArray categoryArray;
        long specialTopicId = 0;
        try {
            if (JsonUtils.isValidJson(jsonData)) {
                JSONObject versionRootObj = new JSONObject(jsonData);
                if (isTopic) {
                    // A topic without a positive id in the payload falls back to parentId, e.g. id
                    // missing and parentId 88 gives specialTopicId 88.
                    specialTopicId = versionRootObj.optLong("id");
                    if (specialTopicId <= 0) {
                        specialTopicId = parentId;
                    }
                    // Topic payloads first hide every subcategory of the topic, or the subcategory
                    // itself when parentId is a subcategory id; subcategories still listed in the
                    // payload get fresh statements further down the same batch.
                    sqls.add("UPDATE SUBCATEGORY SET STATUS=1 WHERE TOPIC_ID=" + parentId + " OR SUB_CATEGORY_ID=" + parentId);
                    //专题数据
                    Collections.addAll(sqls, SpecialTopicEntity.getSpecialTopicSql(specialTopicId, -1L, versionRootObj));
                } else {
                    long subModuleId = versionRootObj.optLong("id");
                    if (subModuleId > 0) {
                        Collections.addAll(sqls, SubModuleEntity.getSubModuleSql(subModuleId, -1, versionRootObj));
                    }
                    specialTopicId = 0;
                }
                categoryArray = versionRootObj.optJSONArray("categories");
                JSONArray tabNameArray = versionRootObj.optJSONArray("tab_name");
                if (tabNameArray != null) {
                    PugLog.recordLevel1("MelteNor", "updateMelteNorData: jsonTabNameArray = " + tabNameArray.toString());
                    // tab_name is stored as its JSON text under preferences_ar_table_name,
                    // replacing any earlier value.
                    PrefsHelper.putString("MelteNorTable", "preferences_ar_table_name", tabNameArray.toString());
                }
            } else {
                // Input that is not a valid object must be the categories array itself; anything
                // else throws JSONException and reaches the catch with an empty list, which
                // returns 2.
                categoryArray = new JSONArray(jsonData);
                specialTopicId = 0;
            }

            if (categoryArray != null) {
                StringBuilder subCategoryIds = null;
                for (int i = 0; i < categoryArray.length(); i++) {
                    JSONObject categoryData = categoryArray.optJSONObject(i);
                    if (categoryData == null) {
                        continue;
                    }
                    long categoryId = categoryData.optLong("category_id");
                    // A category without a positive id aborts the whole update with 2 before any
                    // SQL runs, and deleteExpiredMaterials is skipped on this path.
                    if (categoryId <= 0) {
                        return 2;
                    }
                    Category category = Category.getCategory(categoryId);
                    // Categories unknown to Category are skipped together with all their
                    // subcategories and materials.
                    if (category != Category.NON_EXIST) {
                        JSONArray subCategoryArray = categoryData.optJSONArray("sub_categories");
                        if (subCategoryArray != null) {
                            String updateAt = categoryData.optString("updated_at");
                            boolean needUpdateCategory = false;
                            // A category counts as changed when needUpdate says its updated_at
                            // differs; any changed subcategory below also flags the category,
                            // which later leads to an event for its submodule.
                            if (needUpdate(categoryId, updateAt)) {
                                needLoadSpecials.put(categoryId, updateAt);
                                needUpdateCategory = true;
                            }
                            PugLog.recordLevel1("MelteNor", "更新分类:" + categoryId + ",共包含" + subCategoryArray.length() + "个子分类");
                            for (int j = 0, length = subCategoryArray.length(); j < length; j++) {
                                JSONObject subCategoryJsonObj = subCategoryArray.optJSONObject(j);
                                long subCategoryId = subCategoryJsonObj.optLong("sub_category_id");
                                JSONArray materialsJsonArr = subCategoryJsonObj.optJSONArray("items");
                                updateAt = subCategoryJsonObj.optString("updated_at");
                                if (needUpdate(subCategoryId, updateAt)) {
                                    needLoadSpecials.put(subCategoryId, updateAt);
                                    needUpdateCategory = true;
                                }

                                // Type 3 is folded into -1, the same value used when type is
                                // absent, and the result is passed to getMaterialSql as the tag
                                // for every material of the subcategory.
                                int tag = subCategoryJsonObj.optInt("type", -1);
                                if (tag == 3) {
                                    tag = -1;
                                }
                                // The order value is length - j, so the first subcategory gets the
                                // highest number, e.g. with 4 entries j = 0..3 gives 4, 3, 2, 1.
                                Collections.addAll(sqls,
                                        SubCategoryEntity.getSubCategorySql(category.getSubCategoryClass(), isSpecialTopic,
                                                specialTopicId, categoryId, subCategoryId, length - j, subCategoryJsonObj));
                                // Subcategory ids are collected across all categories of the
                                // payload, for buildSubCategoryUpdateSqlArr at the end.
                                if (subCategoryIds == null) {
                                    subCategoryIds = new StringBuilder("" + subCategoryId);
                                } else {
                                    subCategoryIds.append(",").append(subCategoryId);
                                }
                                StringBuilder materialIds = null;
                                // Materials are parsed only for a non-empty items array.
                                // hasOnlineMaterials is queried once per subcategory before the
                                // batch runs, so it reflects the table as it was before this
                                // update, and its negation is passed to getMaterialSql for each
                                // material.
                                if (materialsJsonArr != null && materialsJsonArr.length() > 0) {
                                    // 当前子分类下是否已有在线素材
                                    final boolean categoryOnlineCacheValid = hasOnlineMaterials(parentId, subCategoryId);

                                    for (int k = 0; k < materialsJsonArr.length(); k++) {
                                        JSONObject materialJsonObj = materialsJsonArr.optJSONObject(k);
                                        if (materialJsonObj == null) {
                                            continue;
                                        }
                                        // Sort position for getMaterialSql: category 1010 shifts k
                                        // by material type and data source, every other category
                                        // uses k for server data and k + 10000 for bundled data.
                                        // Worked values: category 1010 bundled, k = 1 gives -9999
                                        // and k = 5 gives -8995; server data with type 0, k = 2
                                        // gives -9995; another category bundled, k = 2 gives
                                        // 10002.
                                        int shortIndex;
                                        if (categoryId == 1010L) {
                                            int type = materialJsonObj.optInt("type", 1);
                                            if (isSpecialTopic) {
                                                shortIndex = type == 0 ? k - 9997 : k;
                                            } else {
                                                shortIndex = k < 3 ? k - 10000 : k - 9000;
                                            }
                                        } else {
                                            shortIndex = isSpecialTopic ? k : k + 10000;
                                        }
                                        long materialId = materialJsonObj.optLong("material_id");
                                        PugLog.recordLevel1("MelteNor", "更新分类:materialId:" + materialId);
                                        // Materials without a positive id add no statements and
                                        // stay out of materialIds.
                                        if (materialId > 0) {
                                            if (materialIds == null) {
                                                materialIds = new StringBuilder("" + materialId);
                                            } else {
                                                materialIds.append(",").append(materialId);
                                            }
                                            int regionType = materialJsonObj.optInt("region_type");
                                            String[] materialSql = MaterialEntity
                                                    .getMaterialSql(category.getMaterialClass(), isSpecialTopic, specialTopicId,
                                                            categoryId, subCategoryId, shortIndex, regionType, materialJsonObj, tag, !categoryOnlineCacheValid);
                                            // getMaterialSql can return null, in which case the
                                            // material adds nothing but still counts as listed in
                                            // materialIds.
                                            if (materialSql != null) {
                                                Collections.addAll(sqls, materialSql);
                                            }
                                        }
                                    }
                                }

                                // Hides materials of this subcategory missing from the payload and
                                // stamps them with currentTime; with no listed material the null
                                // id list drops the NOT IN filter, so the step covers the whole
                                // subcategory.
                                sqls.addAll(Arrays.asList(buildMaterialUpdateSqlArr(subCategoryId, isSpecialTopic,
                                        materialIds != null ? materialIds.toString() : null, currentTime)));
                            }

                            // A changed category adds its submodule to a set, so several changed
                            // categories of one submodule yield a single event after the batch.
                            if (needUpdateCategory) {
                                SubModule subModule = SubModule.getSubModuleByCategoryId(categoryId);
                                if (subModule != null) {
                                    if (needUpdateSpecialSubModules == null) {
                                        needUpdateSpecialSubModules = new HashSet<>();
                                    }
                                    needUpdateSpecialSubModules.add(subModule);
                                }
                            }
                        }
                    }
                }
                // 如果不是专题数据，需要剔除当前数据中不包含的素材及子分类
                if (!isTopic) {
                    // Scopes the cleanup to parentId: a submodule id expands to all its category
                    // types, any other value is used as a category id.
                    sqls.addAll(Arrays.asList(buildSubCategoryUpdateSqlArr(parentId, isSpecialTopic,
                            subCategoryIds != null ? subCategoryIds.toString() : null, currentTime)));
                }

                // Added last so it runs after the hide statements of this batch and can match the
                // STATUS_TIME they wrote.
                sqls.add(buildDismissSql(currentTime));
            }
        } catch (JSONException e) {
            // On a parse error the statements gathered so far still run.
            Debug.error(e);
        }

        PugLog.recordLevel1("MelteNor", "updateMelteNorData#准备插入数据库的数据花费时间:" + (System.currentTimeMillis() - currentTime));

        long insertStartTime = System.currentTimeMillis();

        // An empty list counts as failure without calling the database.
        boolean success = sqls.size() > 0 &&
                MelteNorDbHelper.getInstance().executeStatements(sqls.toArray(new String[sqls.size()]));

        PugLog.recordLevel1("MelteNor", "插入数据库花费时间:" + (System.currentTimeMillis() - insertStartTime));

        // Cleanup runs after the batch whether it succeeded or not.
        deleteExpiredMaterials();

        // Stamps and events only follow a successful server batch that changed a category with a
        // known submodule. Bundled data and failed batches leave the stored updated_at values
        // alone, so needUpdate keeps reporting those ids as changed.
        if (success && isSpecialTopic && needUpdateSpecialSubModules != null) {
            // 存储更新时间戳
            for (int k = 0; k < needLoadSpecials.size(); k++) {
                long id = needLoadSpecials.keyAt(k);
                String updateAt = needLoadSpecials.valueAt(k);
                saveLastUpdateTime(id, updateAt);
            }

            for (SubModule subModule : needUpdateSpecialSubModules) {
                PugLog.recordLevel1("MelteNor", "发送EventBus通知SubModel:" + subModule.name() + "模块数据刷新");
                EventDispatcher.getDefault().post(subModule);
            }
        }

        return success ? 0 : 2;
    }

    /**
     * Sets USER_DISMISS on MATERIAL_STATUS rows for materials in categories 2007 to 2010 whose
     * STATUS_TIME equals this run's timestamp, i.e. those hidden earlier in the same batch;
     * deleteExpiredMaterials later treats dismissed hidden rows in those categories as removable
     * once they are 30 days old.
     */
    private static String buildDismissSql(long currentTime) {
        return "UPDATE MATERIAL_STATUS SET USER_DISMISS=1 WHERE MATERIAL_ID IN (SELECT MATERIAL_ID FROM MATERIAL WHERE CATEGORY_ID IN (2007,2008,2009,2010) AND STATUS_TIME=" + currentTime + ")";
    }

    /**
     * 隐藏分类中不在指定子分类id中的素材和子分类
     */
    private static String[] buildSubCategoryUpdateSqlArr(long parentId, boolean isSpecialTopic, String subCategoryIds, long statusTime) {
        // Returns two statements. The first hides visible materials of the matching data source
        // whose subcategory is outside subCategoryIds. The second hides subcategories outside the
        // list and clears their order and topic; its filter picks CATEGORY_TAG 3 rows for bundled
        // data and non-3 rows for server data, never touches tag 128, and its CASE keeps tags 2
        // and 3 and turns any other tag into 1.
        String emptyStr = "";

        // A submodule id expands to the ids of its category types, e.g. a submodule with
        // categories 10 and 11 gives "10,11"; any other parentId becomes a single category id.
        SubModule subModule = SubModule.getSubModule(parentId);
        StringBuilder categoryIds;
        if (subModule != null) {
            Category[] categories = subModule.getSubCategoryTypes();
            categoryIds = null;
            for (Category category : categories) {
                if (categoryIds == null) {
                    categoryIds = new StringBuilder("" + category.getCategoryId());
                } else {
                    categoryIds.append(",").append(category.getCategoryId());
                }
            }
        } else {
            categoryIds = new StringBuilder("" + parentId);
        }
        return new String[]{
                "UPDATE MATERIAL SET STATUS=1,STATUS_TIME=" + statusTime + " WHERE STATUS=0 AND IS_ONLINE="
                        + (isSpecialTopic ? 1 : 0) + " AND CATEGORY_ID IN (" + categoryIds + ") AND SUB_CATEGORY_ID NOT IN (" + subCategoryIds + ")",
                "UPDATE SUBCATEGORY SET STATUS=1,SUB_CATEGORY_SORT=0,DEFAULT_ORDER=0,TOPIC_ID=0,CATEGORY_TAG=(CASE WHEN CATEGORY_TAG!=3 AND CATEGORY_TAG!=2 THEN 1 ELSE CATEGORY_TAG END) WHERE CATEGORY_TAG"
                        + (isSpecialTopic ? "!=" : "=") + 3 + " AND " + "CATEGORY_TAG" + "!=" + 128
                        + " AND CATEGORY_ID IN (" + categoryIds + ")"
                        + (subCategoryIds != null ? " AND SUB_CATEGORY_ID NOT IN (" + subCategoryIds + ")" : emptyStr)
        };
    }

    /**
     * 隐藏子分类中不在指定素材id中的素材
     */
    private static String[] buildMaterialUpdateSqlArr(long subCategoryId, boolean isSpecialTopic, String materialIds, long statusTime) {
        // First statement hides visible materials missing from materialIds and stamps them with
        // statusTime. Second moves the same missing rows to DEFAULT_ORDER 2147483647, sets
        // MATERIAL_TAG 1 unless it is 2, and sets IS_ONLINE 1, so with bundled data they stop
        // matching IS_ONLINE 0 filters afterwards. A null materialIds drops both NOT IN filters
        // and covers the whole subcategory.
        return new String[]{
                "UPDATE MATERIAL SET STATUS=1,STATUS_TIME=" + statusTime + " WHERE STATUS=0 AND IS_ONLINE="
                        + (isSpecialTopic ? 1 : 0) + " AND SUB_CATEGORY_ID=" + subCategoryId +
                        (materialIds != null ? " AND MATERIAL_ID NOT IN (" + materialIds + ")" : ""),
                "UPDATE MATERIAL SET DEFAULT_ORDER=2147483647,MATERIAL_TAG=(CASE WHEN MATERIAL_TAG!=2 THEN 1 ELSE MATERIAL_TAG END),IS_ONLINE=1 WHERE IS_ONLINE="
                        + (isSpecialTopic ? 1 : 0) + " AND SUB_CATEGORY_ID=" + subCategoryId
                        + (materialIds != null ? " AND MATERIAL_ID NOT IN (" + materialIds + ")" : "")
        };
    }

    /**
     * -1 fails the updatedAt > 0 test, so only NEW_COUNT is cleared and UPDATED_AT stays as it
     * was.
     */
    public static void resetCategoryNewCount(long categoryId) {
        updateCategoryNewCount(categoryId, -1);
    }

    /**
     * e.g. categoryId 5 with updatedAt 12345 runs UPDATE CATEGORY SET NEW_COUNT=0,UPDATED_AT=12345
     * WHERE CATEGORY_ID=5; non-positive ids do nothing.
     */
    public static void updateCategoryNewCount(long categoryId, long updatedAt) {
        if (categoryId <= 0) {
            return;
        }
        String sql = "UPDATE CATEGORY SET " + (updatedAt > 0 ? "NEW_COUNT=0,UPDATED_AT=" + updatedAt : "NEW_COUNT=0")
                + " WHERE CATEGORY_ID=" + categoryId;
        MelteNorDbHelper.getInstance().executeStatements(sql);
    }

    /**
     * isMelteNor picks the IS_MATERIAL_CENTER_NEW column instead of IS_NEW; a non-empty whereStr
     * is appended after AND as raw SQL.
     */
    private static String buildUpdateCategoryNewSql(long categoryId, boolean isMelteNor, boolean isNew, String whereStr) {
        String sql = "UPDATE SUBCATEGORY SET " + (isMelteNor ? "IS_MATERIAL_CENTER_NEW" : "IS_NEW") + "=" + (isNew ? 1 : 0)
                + " WHERE CATEGORY_ID=" + categoryId;
        if (!TextUtils.isEmpty(whereStr)) {
            sql += " AND " + whereStr;
        }
        return sql;
    }

    /**
     * Same as buildUpdateCategoryNewSql but keyed by subcategory id; saveMaterialDownloadStatus
     * passes "CATEGORY_TAG=3" as whereStr to limit the flag to tag 3 rows.
     */
    private static String buildSubCategoryFlagSql(long subCategoryId, boolean isMelteNor, boolean isNew, String whereStr) {
        String sql = "UPDATE SUBCATEGORY SET " + (isMelteNor ? "IS_MATERIAL_CENTER_NEW" : "IS_NEW") + "=" + (isNew ? 1 : 0)
                + " WHERE SUB_CATEGORY_ID=" + subCategoryId;
        if (!TextUtils.isEmpty(whereStr)) {
            sql += " AND " + whereStr;
        }
        return sql;
    }

    /**
     * Non-positive ids return false without SQL; the result is the batch outcome.
     */
    public static boolean setSubModuleNew(long subModuleId, boolean isNew) {
        if (subModuleId <= 0) {
            return false;
        }
        String dataStr = "IS_NEW=" + (isNew ? 1 : 0);
        String sql = "UPDATE SUB_MODULE SET " + dataStr + " WHERE SUB_MODULE_ID=" + subModuleId;
        return MelteNorDbHelper.getInstance().executeStatements(sql);
    }

    public static boolean setSubCategoryNewFlag(long subCategoryId, boolean isNew) {
        return subCategoryId > 0 &&
                MelteNorDbHelper.getInstance().executeStatements(
                        buildSubCategoryFlagSql(subCategoryId, false, isNew, null));
    }

    public static boolean setCategoryNewFlag(long categoryId, boolean isNew) {
        return categoryId > 0 &&
                MelteNorDbHelper.getInstance().executeStatements(
                        buildUpdateCategoryNewSql(categoryId, false, isNew, null));
    }

    /**
     * Clears IS_MATERIAL_CENTER_NEW rather than IS_NEW; hasNewInnerMaterials reads that column,
     * and asyncFetchData calls this after every type 4 fetch.
     */
    public static void markSubCategoryNotNew(long subCategoryId) {
        if (subCategoryId > 0) {
            MelteNorDbHelper.getInstance().executeStatements(
                    buildSubCategoryFlagSql(subCategoryId, true, false, null));
        }
    }

    /**
     * Copies the bundled asset folder "MelteNor/<relative path>" to the same relative path under
     * getMaterialDir, the target that createMaterialEntity uses for materials kept on storage.
     */
    public static void extractMaterialFile(@NonNull MaterialEntity materialEntity) {
        String relativeMaterialPath = materialEntity.getRelativeFilePath();
        String srcPath = "MelteNor" + File.separator + relativeMaterialPath;
        String targetPath = getMaterialDir(BaseApplication.getApplication()) + relativeMaterialPath;
        AssetCopier.Companion.copyAssets(srcPath, targetPath, true);
    }

    /**
     * The destination is the material directory plus relativeDir; PathResolver.unzip performs the
     * extraction and receives isIgnoreExist and md5 unchanged. Returns false when no material
     * directory is available.
     */
    private static boolean unzipInnerMaterials(Context context, String relativeDir, boolean isIgnoreExist, String zipFile, String md5) {
        String destDir = getMaterialDir(context);
        if (destDir == null) {
            return false;
        }
        if (!TextUtils.isEmpty(relativeDir)) {
            destDir += relativeDir;
        }
        PugLog.recordLevel1("MelteNor", "素材中心升级:解压至:" + destDir);
        return PathResolver.unzip(context, isIgnoreExist, zipFile, destDir, md5);
    }

    /**
     * An empty path returns false before any IO; md5 is passed as null to the extraction.
     */
    public static boolean unzipMaterials(String path, String zipPath) {
        return !TextUtils.isEmpty(path) && unzipInnerMaterials(BaseApplication.getApplication(), path, false, zipPath, null);
    }


    /**
     * Returns false when no row exists or the query throws.
     */
    public static boolean needLogin(long subCategoryId) {
        boolean isNeed = false;
        String sql = "SELECT NEED_LOGIN FROM SUBCATEGORY WHERE SUB_CATEGORY_ID=" + subCategoryId;
        Cursor cursor = null;
        try {
            cursor = MelteNorDbHelper.getInstance().query(sql);
            if (cursor == null || cursor.getCount() <= 0) {
                return isNeed;
            }
            // 以最后一行的NEED_LOGIN为准
            while (cursor.moveToNext()) {
                int type = cursor.getInt(cursor.getColumnIndex("NEED_LOGIN"));
                isNeed = type > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return isNeed;
    }

    /**
     * Reads column 0 of the first row; returns -1 when no row exists or the query throws.
     */
    public static int getSubModuleDefaultOrder(SubModule sub) {
        String sql = "SELECT DEFAULT_ORDER FROM SUB_MODULE WHERE SUB_MODULE_ID = " + sub.getSubModuleId();
        Cursor cursor = null;
        try {
            cursor = MelteNorDbHelper.getInstance().query(sql);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Acts on the two slots that buildMaterialEntity fills. Slot 0 is a comma list of online
     * material ids whose folders are gone, reset to download status 0 with their MATERIAL_STATUS
     * rows deleted. Slot 1 is a File.pathSeparator list of bundled relative paths, each copied
     * again from assets. Returns false at the first failed step and true when both slots are
     * empty.
     */
    private static boolean ensureMaterialsReady(String[] sourceMaterialsFileNames) {
        boolean success = true;
        String onlineIds = sourceMaterialsFileNames[0];
        if (onlineIds != null) {
            success = updateDownloadStatusByIds(onlineIds, false);
        }
        if (!success) {
            return false;
        }
        String innerRelativePaths = sourceMaterialsFileNames[1];
        if (!TextUtils.isEmpty(innerRelativePaths)) {
            // File.pathSeparator is the same separator buildMaterialEntity joins with, so a
            // relative path containing it would be split in two.
            String[] splits = innerRelativePaths.split(File.pathSeparator);
            if (splits.length > 0) {
                for (String relativePath : splits) {
                    final String srcPath = "MelteNor" + File.separator + relativePath;
                    String targetPath = getMaterialDir(BaseApplication.getApplication()) + relativePath;
                    success = AssetCopier.Companion.copyAssets(srcPath, targetPath, true);

                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Runs one fetch cycle for a module type. Types 1, 2, 4 and 8 request from the server; types 2
     * and 8 first deliver cached rows through onPreFetched; the database is then queried into
     * moduleCatalog when one is given. With type 1 and no catalogue the run only posts
     * ModuleCatalog objects whose new flag comes from hasNewInnerMaterials.
     */
    private static void asyncFetchData(FetchDataListener onFetchDataListener, int moduleType, long lastSelectedId, ModuleCatalog moduleCatalog) {
        if (onFetchDataListener != null) {
            onFetchDataListener.onProcessing(true);
        }
        // 网络重新请求
        boolean isRequestNetwork = moduleType == 1
                || moduleType == 2
                || moduleType == 4
                || moduleType == 8;
        PugLog.recordLevel1("MelteNor", "[" + Thread.currentThread().getId() + ":" + moduleType + ":" + lastSelectedId + "]处理准备中...");

        //清除所有请求的状态
        if (isRequestNetwork) {
            clearDownloadState(lastSelectedId);
        }

        // The lock is the interned text of moduleType + lastSelectedId, computed as a long sum, so
        // runs with the same sum wait for each other; e.g. type 2 with id 9000 and type 4 with id
        // 8998 both lock on "9002". Interning makes equal texts the same object.
        String dataLockTag = ("" + (moduleType + lastSelectedId)).intern();
        synchronized (dataLockTag) {
            Log.d("MelteNor", "asyncFetchData: 111");
            PugLog.recordLevel1("MelteNor", "[" + Thread.currentThread().getId() + ":" + moduleType + ":" + lastSelectedId + "]处理开始...");
            Log.d("MelteNor", "asyncFetchData: [" + Thread.currentThread().getId() + ":" + moduleType + ":" + lastSelectedId + "]处理开始...");
            // Posted before the network step so listeners get a new-flag reading from the current
            // tables; the same post repeats after the fetch.
            if (moduleType == 1 && moduleCatalog == null) {
                boolean hasNew = hasNewInnerMaterials();
                ModuleCatalog c = new ModuleCatalog();
                c.setNew(hasNew);
                EventDispatcher.getDefault().post(c);
            }
            // Cached rows go into a separate catalogue, so the catalogue filled after the request
            // does not keep entities from this pass.
            if ((moduleType == 2 || moduleType == 8) && onFetchDataListener != null) {
                ModuleCatalog preFetchedModuleCatalog = new ModuleCatalog();
                int preResult = queryMaterialData(preFetchedModuleCatalog, moduleType, lastSelectedId);
                PugLog.recordLevel1("MelteNor", "asyncFetchData: preResult = " + preResult);
                Log.d("MelteNor", "asyncFetchData: preResult = " + preResult);
                if (preResult == 0) {
                    onFetchDataListener.onPreFetched(preFetchedModuleCatalog);
                }
            }
            // Types outside the request set, such as 16, 32 and 64, keep 0 here, so only the local
            // query decides their outcome.
            int reqReturnStatus = moduleType == 4 ? 1 : 0;
            if (isRequestNetwork) {
                // AppConfig.isNotRestricted() arrives as isTopic, which in requestServerData only
                // picks the 60000 or 300000 ms region timeout; timeout 0 skips the freshness
                // check.
                reqReturnStatus = requestServerData(moduleCatalog, lastSelectedId, moduleType, AppConfig.isNotRestricted(), 0);
            }

            int queryStatus = 0;
            if (moduleCatalog != null) {
                queryStatus = queryMaterialData(moduleCatalog, moduleType, lastSelectedId);
            }
            // With a catalogue, type 1 raises the stored last-seen ids so hasNewInnerMaterials
            // stops reporting what the user has now been shown.
            if (moduleType == 1) {
                if (moduleCatalog == null) {
                    boolean hasNew = hasNewInnerMaterials();
                    ModuleCatalog c = new ModuleCatalog();
                    c.setNew(hasNew);
                    EventDispatcher.getDefault().post(c);
                } else {
                    updateLastIdCache();
                }
            } else if (moduleType == 4) {
                markSubCategoryNotNew(lastSelectedId);
            }

            // Success needs a catalogue and a listener plus either a successful request or, for
            // types other than 4, a successful query; && binds tighter than ||. Example: type 2
            // with request 1 and query 0 calls onSuccess and then onFailure(1).
            if ((moduleType != 4 && queryStatus == 0 || reqReturnStatus == 0)
                    && moduleCatalog != null && onFetchDataListener != null) {
                onFetchDataListener.onSuccess(moduleCatalog);
                Log.d("MelteNor", "asyncFetchData: onFetchDataListener.onSuccess" + moduleCatalog);
            }
            // Failure reports the request code when it is non-zero, otherwise the query code.
            if ((reqReturnStatus != 0 || queryStatus != 0) && onFetchDataListener != null) {
                onFetchDataListener.onFailure(reqReturnStatus == 0 ? queryStatus : reqReturnStatus);
                Log.d("MelteNor", "asyncFetchData: onFetchDataListener.onFailure");
            }
            if (onFetchDataListener != null) {
                onFetchDataListener.onProcessing(false);
                Log.d("MelteNor", "asyncFetchData: onFetchDataListener.onProcessing(false);");
            }
        }
        Log.d("MelteNor", "asyncFetchData: [" + Thread.currentThread().getId() + ":" + moduleType + ":" + lastSelectedId + "]处理结束");
        PugLog.recordLevel1("MelteNor", "[" + Thread.currentThread().getId() + ":" + moduleType + ":" + lastSelectedId + "]处理结束");
    }

    /**
     * Queues asyncFetchData on BackgroundExecutor and returns at once; every listener call happens
     * inside that task.
     */
    public static void asyncFetch(ModuleCatalog moduleCatalog, int moduleType, long lastSelectedId, FetchDataListener onFetchDataListener) {
        BackgroundExecutor.execute(
                () -> asyncFetchData(onFetchDataListener, moduleType, lastSelectedId, moduleCatalog)
        );
    }

    /**
     * Type -1 makes requestServerData register under the negated id and skip topic handling;
     * timeout 0 skips the freshness check.
     */
    public static int fetchFromServer(long lastSelectedSubModuleId, boolean isTopic) {
        return requestServerData(null, lastSelectedSubModuleId, -1, isTopic, 0);
    }

    /**
     * 从服务器获取数据
     */
    public static int requestServerData(ModuleCatalog moduleCatalog, long lastSelectedId, int moduleType, boolean isTopic, long timeout) {
        // Runs one HTTP request and stores its result. lastSelectedId <= 0 means the home list,
        // stored by saveServerJsonData; a positive id means one module or topic whose items object
        // goes to updateMelteNorData as server data. Returns 0 for a stored result or a
        // still-fresh earlier fetch, 1 when no request is registered or no success callback set a
        // result, 4 when the body lacks items, or the storing method's code.
        long _lastSelectedId = lastSelectedId;
        boolean isTopicFlag = false;
        // Type 4 marks the payload as a topic for updateMelteNorData, which then hides the topic's
        // subcategories first.
        if (moduleType == 4) {
            isTopicFlag = true;
        }
        String language = BaseApplication.getApplication().getResources().getConfiguration().locale.toString();
        if (timeout > 0) {
            if (!shouldSkipFetch(language, lastSelectedId, timeout)) {
                return 0;
            }
        }
        // Non-positive types key the registry by the negated id, e.g. id 55 with type -1 uses -55,
        // keeping them apart from typed requests for the same id; the URL still comes from the
        // original id.
        if (moduleType <= 0) {
            _lastSelectedId = -lastSelectedId;
        }

        RequestRegistry.register(_lastSelectedId,
                MaterialUrls.getMaterialUrl(lastSelectedId));

        String currentRegion = RegionHelper.getInstance().getCurrentRegion();
        // When no region is known yet the region lookup gets timeout 0; otherwise it gets 60000 or
        // 300000 ms depending on isTopic.
        long connectTimeout = isTopic ? 60000L : 300000L;
        // 重新更新地区标识
        RegionHelper.getInstance().getRegionCode(TextUtils.isEmpty(currentRegion) ? 0L : connectTimeout);
        // A missing registry entry returns 1 without a request.
        HttpRequest2 httpRequest = RequestRegistry.get(_lastSelectedId);
        if (httpRequest == null) {
            return 1;
        }
        PugLog.recordLevel1("MelteNor", "开始请求接口数据[" + (lastSelectedId <= 0 ? "素材中心列表" : (isTopicFlag ? ("专区:" + lastSelectedId) : ("模块:" + lastSelectedId))) + "]");
        final long requestStartTimestamp = System.currentTimeMillis();
        // Array holder so the anonymous callback can set the result; it starts at 1, so a failure
        // callback or an exception from execute leaves 1.
        final int[] reqResult = new int[]{1};
        final boolean finalIsTopicFlag = isTopicFlag;
        try {
            HttpClient.getInstance().execute(httpRequest, new BaseResponseCallback<String>() {

                @Override
                public void handleResponseFailure(ResponseBean responseBean) {
                    super.handleResponseFailure(responseBean);
                    PugLog.recordLevel1("MelteNor", "接口请求出现错误,错误原因:" + responseBean.getError()
                            + ",请求在线数据花费时间:"
                            + (System.currentTimeMillis() - requestStartTimestamp));
                }

                @Override
                public void handleResponseSuccess(String resultJson, boolean isFound) {
                    PugLog.recordLevel1("MelteNor", "接口请求完毕,返回请求在线数据:" + resultJson);
                    super.handleResponseSuccess(resultJson, isFound);
                    PugLog.recordLevel1("MelteNor", "接口请求完毕,请求在线数据花费时间:"
                            + (System.currentTimeMillis() - requestStartTimestamp));
                    // The id decides the response format: non-positive ids get the home-list body,
                    // positive ids a body with an items object.
                    if (lastSelectedId <= 0) {
                        reqResult[0] = saveServerJsonData(resultJson);
                    } else {
                        JSONObject itemsJsonObj = null;
                        try {
                            itemsJsonObj = new JSONObject(resultJson).optJSONObject("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A body that does not parse, or has no items object, returns 4 and stores
                        // nothing.
                        if (itemsJsonObj == null) {
                            reqResult[0] = 4;
                        } else {
                            // Artist albums are read into the caller's catalogue before storage,
                            // and only for type 4.
                            if (moduleType == 4) {
                                parseArtistAlbums(moduleCatalog, itemsJsonObj);
                            }
                            PugLog.recordLevel1("MelteNor", "result:" + itemsJsonObj.toString());
                            reqResult[0] = updateMelteNorData(true, finalIsTopicFlag, lastSelectedId, itemsJsonObj.toString());
                        }
                    }
                    // 只有更新成功，才更新时间戳
                    if (reqResult[0] == 0) {
                        saveFetchTimestamps(language, lastSelectedId);
                    }
                }

                @Override
                protected boolean isNeedErrorHandling() {
                    return false;
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The registry entry is removed even when execute throws, so the next call registers a
            // fresh request.
            RequestRegistry.remove(_lastSelectedId);
        }
        return reqResult[0];
    }

    /**
     * Writes three keys read back by shouldSkipFetch, e.g. id 12 gives 12LastFetchDataTime,
     * 12LastTestEnv and 12Language; Locale.ENGLISH keeps the digits ASCII whatever the device
     * locale.
     */
    private static void saveFetchTimestamps(String language, long lastSelectedId) {
        long currentTimeStamp = System.currentTimeMillis();
        PrefsHelper.putLong("MelteNorTable",
                String.format(Locale.ENGLISH, "%dLastFetchDataTime", lastSelectedId),
                currentTimeStamp);
        PrefsHelper.putBoolean("MelteNorTable",
                String.format(Locale.ENGLISH, "%dLastTestEnv", lastSelectedId),
                AppConfig.isNotRestricted());
        PrefsHelper.putString("MelteNorTable",
                String.format(Locale.ENGLISH, "%dLanguage", lastSelectedId),
                language);
    }

    /**
     * Returns false when the earlier fetch is still fresh, meaning no request, and true when a
     * request is needed. Fresh means the same language, the same environment flag, and an elapsed
     * time strictly between 0 and timeout. Example: timeout 600000 and a fetch 200000 ms ago gives
     * false; a clock set back, giving a difference of 0 or less, gives true.
     */
    private static boolean shouldSkipFetch(String language, long lastSelectedId, long timeout) {
        if (PrefsHelper.getString("MelteNorTable",
                String.format(Locale.ENGLISH, "%dLanguage", lastSelectedId),
                "").equals(language)) {
            long lastFetchDataTime = PrefsHelper.getLong("MelteNorTable",
                    String.format(Locale.ENGLISH, "%dLastFetchDataTime", lastSelectedId),
                    0L);
            long currentTimeStamp = System.currentTimeMillis();
            long difference = currentTimeStamp - lastFetchDataTime;
            // The default is the current environment flag, so a missing key counts as the same
            // environment.
            if (PrefsHelper.getBoolean("MelteNorTable",
                    String.format(Locale.ENGLISH, "%dLastTestEnv", lastSelectedId),
                    AppConfig.isNotRestricted()) == AppConfig.isNotRestricted()
                    && difference > 0
                    && difference < timeout) {
                PugLog.recordLevel1("MelteNor", "数据有效期,不请求接口[" + lastSelectedId + "]");
                return false;
            }
        } else {
            PugLog.recordLevel1("MelteNor", "本地语言发生变化，需要重新请求接口[" + lastSelectedId + "]");
        }
        return true;
    }

    /**
     * Adds one ArtistAlbumBean per STICKER subcategory, skipping subcategory 1012100, by feeding
     * the subcategory JSON to Gson. A missing key throws JSONException and ends parsing, keeping
     * the beans already added; a null catalogue does nothing.
     */
    private static void parseArtistAlbums(ModuleCatalog moduleCatalog, JSONObject jsonData) {
        if (moduleCatalog == null) return;

        try {
            JSONArray categoryJsonArr = jsonData.getJSONArray("categories");
            for (int i = 0; i < categoryJsonArr.length(); i++) {
                JSONObject categoryJsonObj = categoryJsonArr.getJSONObject(i);
                long categoryId = categoryJsonObj.getLong("category_id");
                if (categoryId != Category.STICKER.getCategoryId()) {
                    continue;
                }
                JSONArray subCategoryArr = categoryJsonObj.getJSONArray("sub_categories");
                for (int j = 0; j < subCategoryArr.length(); j++) {
                    JSONObject subCategoryJsonObj = subCategoryArr.getJSONObject(j);
                    long subCategoryId = subCategoryJsonObj.getLong("sub_category_id");
                    if (subCategoryId == 1012100L) {
                        continue;
                    }
                    ArtistAlbumBean artistAlbumBean = GsonHolder.get()
                            .fromJson(subCategoryJsonObj.toString(), ArtistAlbumBean.class);
                    moduleCatalog.getArtistAlbumBeanList().add(artistAlbumBean);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新下载状态
     */
    private static boolean updateDownloadStatusByIds(String materialId, boolean isDeleteMaterialRelativeRows) {
        // materialId is a comma list. Download rows are set to -1 when
        // isDeleteMaterialRelativeRows is true and 0 otherwise, with progress cleared, and the
        // MATERIAL_STATUS rows for the same ids are deleted in the same batch, so their user
        // order, dismiss and used flags go too. Empty input returns false.
        if (TextUtils.isEmpty(materialId)) {
            return false;
        }
        String sql = "UPDATE DOWNLOAD_STATUS SET DOWNLOAD_STATUS=" + (isDeleteMaterialRelativeRows ? -1 : 0)
                + ",DOWNLOAD_PROGRESS=0 WHERE ";
        String deleteSql = "DELETE FROM MATERIAL_STATUS WHERE ";
        if (!TextUtils.isEmpty(materialId)) {
            sql += "MATERIAL_ID IN(" + materialId + ")";
            deleteSql = "DELETE FROM MATERIAL_STATUS WHERE MATERIAL_ID IN(" + materialId + ")";
        }
        return MelteNorDbHelper.getInstance().executeStatements(sql, deleteSql);
    }

    /**
     * 根据分类判断是否要刷新线上分类
     */
    public static boolean needUpdate(long id, String updateAt) {
        // An empty updated_at never counts as a change. When the language stored under
        // "<id>Language" differs from the current locale, every id counts as changed; otherwise
        // any difference from the saved "<id>LastUpdateTime", including no saved value, counts.
        // The Language key has the same name pattern that saveFetchTimestamps writes for fetched
        // ids.
        if (TextUtils.isEmpty(updateAt)) {
            return false;
        }
        String language = BaseApplication.getApplication().getResources().getConfiguration().locale.toString();
        if (PrefsHelper.getString("MelteNorTable",
                String.format(Locale.ENGLISH, "%dLanguage", id),
                "").equals(language)) {
            String materialUpdateAt = PrefsHelper.getString("MelteNorTable",
                    String.format(Locale.ENGLISH, "%dLastUpdateTime", id),
                    null);
            return TextUtils.isEmpty(materialUpdateAt) || !materialUpdateAt.equals(updateAt) ? true : false;
        } else {
            return true;
        }
    }

    /**
     * Non-positive ids and empty stamps are ignored, so an absent stamp stays absent.
     */
    private static void saveLastUpdateTime(long id, String updatedAt) {
        if (id > 0 && !TextUtils.isEmpty(updatedAt)) {
            PrefsHelper.putString("MelteNorTable", String.format(Locale.ENGLISH, "%dLastUpdateTime", id), updatedAt);
        }
    }

    /**
     * Raises the stored "<id>LastId" to each submodule's LATEST_ID and each subcategory's
     * UPDATED_AT when the new value is larger, never lowering it; hasNewInnerMaterials compares
     * against these keys. Example: stored 40 and LATEST_ID 45 writes 45, while LATEST_ID 30 leaves
     * 40. Submodule and subcategory ids share the key pattern.
     */
    private static void updateLastIdCache() {
        Cursor cursor = null;
        try {
            cursor = MelteNorDbHelper.getInstance().query(
                    "SELECT SUB_MODULE_ID,LATEST_ID FROM SUB_MODULE");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long sb = cursor.getLong(0);
                    long maxId = cursor.getLong(1);
                    if (sb > 0 && maxId > 0
                            && maxId > PrefsHelper.getLong("MelteNorTable",
                            String.format(Locale.ENGLISH, "%dLastId", sb),
                            0L)) {
                        PrefsHelper.putLong("MelteNorTable",
                                String.format(Locale.ENGLISH, "%dLastId", sb),
                                maxId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Reuses the cursor variable after the first cursor was closed; its own finally closes the
        // second one.
        try {
            cursor = MelteNorDbHelper.getInstance().query(
                    "SELECT SUB_CATEGORY_ID,UPDATED_AT FROM SUBCATEGORY");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long sc = cursor.getLong(0);
                    long updateAt = cursor.getLong(1);
                    if (sc > 0 && updateAt > 0
                            && updateAt > PrefsHelper.getLong("MelteNorTable",
                            String.format(Locale.ENGLISH, "%dLastId", sc),
                            0L)) {
                        PrefsHelper.putLong("MelteNorTable",
                                String.format(Locale.ENGLISH, "%dLastId", sc),
                                updateAt);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns "<external files dir>/material/" with a trailing separator, so callers append
     * relative paths directly; null when the external directory is unavailable, which callers
     * treat as failure.
     */
    public static String getMaterialDir(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            PugLog.recordLevel1("MelteNor", "获取分类素材列表失败:IO错误");
            return null;
        }
        String absolutePath = externalFilesDir.getAbsolutePath();
        return absolutePath + File.separator + "material" + File.separator;
    }

    /**
     * e.g. category 3 and subcategory 301 give "<material dir>3/301/"; null when the material
     * directory is unavailable.
     */
    public static String getMaterialContentDir(long categoryId, long subCategoryId) {
        String contentDir = getMaterialDir(BaseApplication.getApplication());
        if (contentDir == null) {
            return null;
        }
        return contentDir + categoryId + File.separator + subCategoryId + File.separator;
    }

    /**
     * 查看分类是否有新的子分类
     */
    public static boolean hasNewSubCategories(long categoryId) {
        // True when at least one subcategory of the category has IS_NEW 1; the cursor is closed
        // before returning.
        String sql = "SELECT SUB_CATEGORY_ID FROM SUBCATEGORY  WHERE CATEGORY_ID=" + categoryId + " and IS_NEW=1";
        Cursor cursor = MelteNorDbHelper.getInstance().query(sql);
        boolean isHaveNewSubCategory = cursor != null && cursor.getCount() > 0;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return isHaveNewSubCategory;
    }

    /**
     * Counts online materials of the subcategory; with parentId 511 the count is limited to
     * AppConfig.regionType. A failed query counts as none.
     */
    private static boolean hasOnlineMaterials(long parentId, long subCategoryId) {
        String sql = "SELECT COUNT(*) FROM MATERIAL WHERE IS_ONLINE=1 And SUB_CATEGORY_ID=" + subCategoryId;
        if (parentId == 511L) {
            sql = sql + " and REGION_TYPE=" + AppConfig.regionType;
        }
        boolean hasOnline = false;
        Cursor cursor = null;
        try {
            cursor = MelteNorDbHelper.getInstance().query(sql);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext() && cursor.getInt(0) > 0) {
                hasOnline = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return hasOnline;
    }

    /**
     * True when at least one row has IS_ONLINE 0. The one-element array only lets the finally
     * block log the result.
     */
    private static boolean hasBuiltinMaterials() {
        long timeStamp = System.currentTimeMillis();
        final boolean[] hasBuiltin = {false};
        Cursor cursor = null;
        try {
            cursor =
                    MelteNorDbHelper.getInstance().query(
                            "SELECT COUNT(*) FROM MATERIAL WHERE IS_ONLINE=0");
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext() && cursor.getInt(0) > 0) {
                hasBuiltin[0] = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            PugLog.recordLevel1("MelteNor", "是否有内置素材:" + hasBuiltin[0]);
            PugLog.recordLevel1("MelteNor", "素材中心升级:读取内置素材数量结束,耗时:" + (System.currentTimeMillis() - timeStamp));
        }
        return hasBuiltin[0];
    }

    /**
     * Loads the bundled JSON into the database when the stored version is below 66 or no IS_ONLINE
     * 0 row remains, and then records 66. Being synchronized, concurrent callers wait for one load
     * instead of running it twice. Returns true when nothing was needed or the load succeeded; a
     * failed load leaves the version as it was, so the next call tries again.
     */
    public static synchronized boolean checkInnerMaterialVersion(Context context) {
        int lastVersion = PrefsHelper.getInt("MelteNorTable",
                "PREFERENCES_PARAM_LAST_INNER_MATERIALS_VERSION");
        boolean needsUpgrade;
        if (lastVersion < 66) {
            PugLog.recordLevel1("MelteNor", "内置素材中心版本号:" + lastVersion + ",低于预装版本:66，升级素材中心");
            needsUpgrade = true;
        } else if (hasBuiltinMaterials()) {
            needsUpgrade = false;
        } else {
            PugLog.recordLevel1("MelteNor", "内置素材丢失，重新解压内置素材");
            needsUpgrade = true;
        }
        if (needsUpgrade) {
            long timeStamp = System.currentTimeMillis();
            // Expired materials are removed before the bundled data is written.
            deleteExpiredMaterials();
            PugLog.recordLevel1("MelteNor", "素材中心升级:删除过期素材完成,耗时:" + (System.currentTimeMillis() - timeStamp));
            timeStamp = System.currentTimeMillis();
            PugLog.recordLevel1("MelteNor", "素材中心升级:解压素材完成,耗时:" + (System.currentTimeMillis() - timeStamp));
            timeStamp = System.currentTimeMillis();
            String innerJsonData = PathResolver.readText(context, innerJsonPath);
            PugLog.recordLevel1("MelteNor", "updateInnerMaterialsIfNeed#读取配置文件localMaterials_all.json数据");
            PugLog.recordLevel1("MelteNor", "updateInnerMaterialsIfNeed()#updateInnerMelteNorData()");
            // Version 66 is written only after a successful load, so it never marks data that
            // failed to store.
            if (updateInnerMaterials(innerJsonData) == 0) {
                PugLog.recordLevel1("MelteNor", "updateInnerMaterialsIfNeed#素材中心升级:存储数据库数据完成,耗时:" + (System.currentTimeMillis() - timeStamp));
                PrefsHelper.putInt("MelteNorTable",
                        "PREFERENCES_PARAM_LAST_INNER_MATERIALS_VERSION",
                        66);
                return true;
            }
            PugLog.recordLevel1("MelteNor", "素材中心升级:存储数据库数据失败");
            return false;
        }
        PugLog.recordLevel1("MelteNor", "内置素材中心没有变动,不需要升级");
        return true;
    }

    /**
     * Bundled data: isSpecialTopic false makes the hide statements act on IS_ONLINE 0 rows and
     * keeps needUpdate stamps and submodule events from being sent.
     */
    private static int updateInnerMaterials(String innerJsonData) {
        return updateMelteNorData(false, false, -1, innerJsonData);
    }

    /**
     * Builds one IN query for all ids and copies the status columns into every list entry whose id
     * matches a row, duplicates included; entries without a row keep their values. An empty list
     * runs no query.
     */
    public static void loadSubCategoryDownloadStatus(List<SubCategoryEntity> list) {
        Cursor cursor = null;
        StringBuilder subCategoryIdBuilder = null;
        for (SubCategoryEntity s : list) {
            if (subCategoryIdBuilder == null) {
                subCategoryIdBuilder = new StringBuilder();
                subCategoryIdBuilder.append(s.getSubCategoryId());
            } else {
                subCategoryIdBuilder.append(",");
                subCategoryIdBuilder.append(s.getSubCategoryId());
            }
        }

        if (subCategoryIdBuilder != null) {
            String sql = "SELECT SC.SUB_CATEGORY_ID SC_SUB_CATEGORY_ID,SC.DOWNLOAD_STATUS SC_DOWNLOAD_STATUS,SC.DOWNLOAD_TIME SC_DOWNLOAD_TIME,SC.IS_NEW SC_IS_NEW FROM "
                    + MelteNorDbHelper.getInstance().buildSelectJoinSql(SubCategoryEntity.class)
                    + " WHERE SUB_CATEGORY_ID IN (" + subCategoryIdBuilder.toString() + ")";
            try {
                cursor = MelteNorDbHelper.getInstance().query(sql);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        int index = cursor.getColumnIndex("SC_SUB_CATEGORY_ID");
                        long subCategoryId = index >= 0 ? cursor.getLong(index) : 0;
                        if (subCategoryId <= 0) {
                            continue;
                        }
                        for (SubCategoryEntity subCategoryEntity : list) {
                            if (subCategoryEntity.getSubCategoryId() == subCategoryId) {
                                MelteNorDbHelper.getInstance().fillObjectFromCursor(subCategoryEntity, cursor);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Same pattern as loadSubCategoryDownloadStatus for materials, projecting MATERIAL_STATUS and
     * DOWNLOAD_STATUS columns; the WHERE uses the M_MATERIAL_ID alias.
     */
    public static void loadMaterialDownloadStatus(List<MaterialEntity> list) {
        Cursor cursor = null;
        StringBuilder materialIdBuilder = null;
        for (MaterialEntity s : list) {
            if (materialIdBuilder == null) {
                materialIdBuilder = new StringBuilder();
                materialIdBuilder.append(s.getMaterialId());
            } else {
                materialIdBuilder.append(",");
                materialIdBuilder.append(s.getMaterialId());
            }
        }

        if (materialIdBuilder != null) {
            String sql = "SELECT M.MATERIAL_ID M_MATERIAL_ID,"
                    + MelteNorDbHelper.getInstance().getColumnProjection(MaterialStatusEntity.class, DownloadEntity.class)
                    + " FROM " + MelteNorDbHelper.getInstance().buildSelectJoinSql(MaterialEntity.class)
                    + " WHERE M_MATERIAL_ID IN (" + materialIdBuilder.toString() + ")";
            try {
                cursor = MelteNorDbHelper.getInstance().query(sql);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        int index = cursor.getColumnIndex("M_MATERIAL_ID");
                        long materialId = index >= 0 ? cursor.getLong(index) : 0;
                        if (materialId <= 0) {
                            continue;
                        }
                        for (MaterialEntity materialEntity : list) {
                            if (materialEntity.getMaterialId() == materialId) {
                                MelteNorDbHelper.getInstance().fillObjectFromCursor(materialEntity, cursor);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * 恢复被用户隐藏的素材
     */
    public static void restoreDismissedMaterials(long[] materialIds) {
        // Only existing MATERIAL_STATUS rows change; ids without a row stay without one. An empty
        // array runs no SQL.
        StringBuilder ids = null;
        for (long materialId : materialIds) {
            if (ids == null) {
                ids = new StringBuilder("" + materialId);
            } else {
                ids.append(",").append(materialId);
            }
        }
        if (ids != null) {
            MelteNorDbHelper.getInstance().executeStatements(
                    "UPDATE MATERIAL_STATUS SET USER_DISMISS=0 WHERE MATERIAL_ID IN (" + ids + ")");
        }
    }

    /**
     * categoryId is matched as a category, subcategory or material id, as clearNewFlags does, and
     * only rows with download status 2 are returned; null when the material directory is
     * unavailable.
     */
    public static List<MaterialEntity> getDownloadedMaterialsByCategory(long categoryId) {
        String sql = "SELECT " + MelteNorDbHelper.getInstance().getColumnProjection(MaterialEntity.class) +
                " FROM " + MelteNorDbHelper.getInstance().buildSelectJoinSql(SubCategoryEntity.class, MaterialEntity.class) +
                " WHERE SC.SUB_CATEGORY_ID=M.SUB_CATEGORY_ID AND (M.CATEGORY_ID=" + categoryId
                + " OR M.SUB_CATEGORY_ID=" + categoryId
                + " OR M.MATERIAL_ID=" + categoryId + ")"
                + " AND D.DOWNLOAD_STATUS=2";
        return queryMaterialList(sql);
    }

    /**
     * sql must project M_MATERIAL_ID, M_CATEGORY_ID and M_SUB_CATEGORY_ID; rows where any of them
     * is not positive are dropped. Entities get submodule and topic id -1. Returns null only
     * without a material directory; a failing query yields the rows read so far.
     */
    private static List<MaterialEntity> queryMaterialList(String sql) {
        PugLog.recordLevel1("MelteNor", "MaterialDataControl#getDownloadedMaterials#根据sql命令获取素材列表");
        String contentDir = getMaterialDir(BaseApplication.getApplication());
        PugLog.recordLevel1("MelteNor", "getDownloadedMaterials#获得存储卡上素材中心存储路径：" + contentDir);
        if (contentDir == null) {
            return null;
        }
        List<MaterialEntity> materials = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = MelteNorDbHelper.getInstance().query(sql);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("M_MATERIAL_ID");
                    long materialId = index >= 0 ? cursor.getLong(index) : 0;
                    index = cursor.getColumnIndex("M_CATEGORY_ID");
                    long categoryId = index >= 0 ? cursor.getLong(index) : 0;
                    index = cursor.getColumnIndex("M_SUB_CATEGORY_ID");
                    long subCategoryId = index >= 0 ? cursor.getLong(index) : 0;
                    if (materialId > 0 && categoryId > 0 && subCategoryId > 0) {
                        materials.add(createMaterialEntity(MaterialEntity.class, -1L, -1L, contentDir, cursor));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        PugLog.recordLevel1("MelteNor", "MaterialDataControl#getDownloadedMaterials#获得的素材列表数据个数：" + materials.size());
        return materials;
    }

    /**
     * Selects downloaded materials that should no longer be kept and hands them to
     * deleteMaterials, which resets their download rows and deletes their files. A row qualifies
     * when its subcategory or material tag is 2 and it is hidden or outside the version range,
     * when it is outside a start or end time, when its package version differs from the downloaded
     * one, when its subcategory is one of five listed ids, or when staleWhere matches. Returns
     * false when nothing qualifies, since deleteMaterials rejects an empty list.
     */
    public static boolean deleteExpiredMaterials() {
        OrmHelper dbHelper = MelteNorDbHelper.getInstance();
        Integer downloadDone = 2;
        String columns = dbHelper.getColumnProjection(SubCategoryEntity.class, MaterialEntity.class);
        String joinSql = MelteNorDbHelper.getInstance().buildSelectJoinSql(SubCategoryEntity.class, MaterialEntity.class);
        String downloadedWhere = String.format(Locale.ENGLISH, "D.DOWNLOAD_STATUS=%d", downloadDone);
        // The value 2 serves both as download status and as tag here.
        String tagWhere = String.format(Locale.ENGLISH, "SC.CATEGORY_TAG=%d OR MATERIAL_TAG=%d", downloadDone, downloadDone);
        int versionCode = AppVersion.getVersionCode();
        // The version range is open at both ends: version 500 is out when MIN_VERSION is 500 or
        // more, or when MAX_VERSION is positive and 500 or less; MAX_VERSION 0 means no upper
        // bound.
        String versionWhere = String.format(Locale.ENGLISH, "%d<=M.MIN_VERSION OR (M.MAX_VERSION>0 AND %d>=M.MAX_VERSION)",
                versionCode, versionCode);
        // Seconds, matching the START_TIME and END_TIME columns; staleWhere uses milliseconds
        // because STATUS_TIME is written from System.currentTimeMillis(), and 2592000000 ms is 30
        // days.
        long currentTime = System.currentTimeMillis() / 1000L;
        String timeWhere = String.format(Locale.ENGLISH,
                "(SC.START_TIME>0 AND %d<SC.START_TIME) OR (SC.END_TIME>0 AND %d>SC.END_TIME) OR (M.START_TIME>0 AND %d<M.START_TIME) OR (M.END_TIME>0 AND %d>M.END_TIME)",
                currentTime, currentTime, currentTime, currentTime);
        // 隐藏超过30天且未被用户保留的素材
        String staleWhere = "(SC.CATEGORY_ID IN (2007,2008,2009,2010) AND M.STATUS=1 AND M.STATUS_TIME<"
                + (System.currentTimeMillis() - 2592000000L) + " AND (MS.MATERIAL_ID IS NULL OR MS.USER_DISMISS=1))";
        List<MaterialEntity> materials = queryMaterialList("SELECT " + columns + " FROM " + joinSql
                + " WHERE SC.SUB_CATEGORY_ID=M.SUB_CATEGORY_ID AND " + downloadedWhere
                + " AND ((" + tagWhere + ") AND (SC.STATUS=1 OR M.STATUS=1 OR " + versionWhere + ") OR " + timeWhere
                + " OR M.PACKAGE_VERSION!=D.PACKAGE_VERSION OR SC.SUB_CATEGORY_ID IN (1010100,1010101,1010102,1010103,1010104) OR "
                + staleWhere + ") ORDER BY SC.SUB_CATEGORY_ID");
        if (materials != null && materials.size() > 0) {
            PugLog.recordLevel1("MelteNor", "经过判断，共有" + materials.size() + "需要被删除");
        }
        return materials != null && deleteMaterials(materials, false, null);
    }

    /**
     * Sets STATUS 1 and tag 2 so the tag clause of deleteExpiredMaterials matches these rows, then
     * runs it; returns false when either step fails, including when nothing was deleted.
     */
    static boolean hideSubCategories(String subCategoryIds) {
        String sql = "UPDATE SUBCATEGORY SET STATUS=1,CATEGORY_TAG=2 WHERE SUB_CATEGORY_ID IN(" + subCategoryIds + ")";
        return MelteNorDbHelper.getInstance().executeStatements(sql) && deleteExpiredMaterials();
    }

    /**
     * Linear search by id; a new topic is filled from the current row and appended, so list order
     * follows first appearance in the cursor.
     */
    private static SpecialTopicEntity findOrCreateTopic(long topicId, List<SpecialTopicEntity> topicEntities, Cursor cursor) {
        for (SpecialTopicEntity t : topicEntities) {
            if (t.getId() == topicId) {
                return t;
            }
        }
        SpecialTopicEntity specialTopicEntity = new SpecialTopicEntity();
        MelteNorDbHelper.getInstance().fillObjectFromCursor(specialTopicEntity, cursor);
        topicEntities.add(specialTopicEntity);
        return specialTopicEntity;
    }

    /**
     * Built-in materials that need no extraction are read from the assets path
     * "MelteNor/<relative path>". All others live under parentDirName. Returns null when the
     * class cannot be instantiated.
     */
    private static MaterialEntity createMaterialEntity(Class<? extends MaterialEntity> materialEntityClass, long subModuleId, long specialTopicId, String parentDirName, Cursor cursor) {
        // The given subModuleId and specialTopicId overwrite whatever the cursor filled in; on a
        // reflection failure the method returns null or a partly filled entity.
        MaterialEntity materialEntity = null;
        try {
            materialEntity = materialEntityClass.newInstance();
            MelteNorDbHelper.getInstance().fillObjectFromCursor(materialEntity, cursor);
            materialEntity.setSubModuleId(subModuleId);
            materialEntity.setSpecialTopicId(specialTopicId);
            if (!materialEntity.isOnline() && !Category.isInnerMaterialNeedUncompressedToSD(materialEntity.getCategoryId())) {
                materialEntity.setContentDir("MelteNor" + File.separator + materialEntity.getRelativeFilePath());
            } else {
                materialEntity.setContentDir(parentDirName + materialEntity.getRelativeFilePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return materialEntity;
    }

    /**
     * Returns null for unknown submodules and, except for types 64 and 32, for submodules flagged
     * not to show. The ModuleEntry is added before the subModuleId check, so a row with a
     * non-positive id can still leave an empty module behind. A new submodule entity takes its
     * name from resources when the row has none.
     */
    private static SubModuleEntity findOrCreateSubModuleEntity(@NonNull ModuleCatalog moduleCatalog, int moduleType,
                                                               long moduleId, long subModuleId, Cursor cursor) {
        // 如果客户端标志不显示的子模块直接不处理
        SubModule subModule = SubModule.getSubModule(subModuleId);
        if (subModule == null || (moduleType != 64 && moduleType != 32 && !subModule.isNeedShowInMelteNor())) {
            return null;
        }
        // 查找模块
        ModuleEntry moduleTable = null;
        for (ModuleEntry module : moduleCatalog.getModuleEntities()) {
            if (module.getModuleId() == moduleId) {
                moduleTable = module;
                break;
            }
        }
        if (moduleTable == null) {
            moduleTable = new ModuleEntry();
            moduleTable.setModuleId(moduleId);
            moduleCatalog.getModuleEntities().add(moduleTable);
        }
        if (subModuleId <= 0) {
            return null;
        }
        SubModuleEntity subModuleEntity = null;
        for (SubModuleEntity entity : moduleTable.getSubModules()) {
            if (entity.getSubModuleId() == subModuleId) {
                subModuleEntity = entity;
                break;
            }
        }
        if (subModuleEntity == null) {
            subModuleEntity = new SubModuleEntity();
            MelteNorDbHelper.getInstance().fillObjectFromCursor(subModuleEntity, cursor);
            // Ids come from the SubModule enum and overwrite the values read from the row.
            subModuleEntity.setModuleId(subModule.getModuleId());
            subModuleEntity.setSubModuleId(subModule.getSubModuleId());
            if (TextUtils.isEmpty(subModuleEntity.getName())) {
                subModuleEntity.setName(BaseApplication.getApplication().getString(subModule.getSubModuleNameId()));
            }
            moduleTable.getSubModules().add(subModuleEntity);
        }
        return subModuleEntity;
    }

    /**
     * Returns one slot, or two when specialTopicId > 0: slot 0 is the subcategory under the row's
     * own category, slot 1 the one under the SPECIAL_TOPIC category. Categories with a single
     * subcategory reuse their first entry for every material row, so all materials land in one
     * subcategory.
     */
    private static SubCategoryEntity[] buildSubCategoryEntities(long specialTopicId, @NonNull SubModuleEntity subModuleEntity,
                                                                @NonNull Category category, long subCategoryId, long materialId, Cursor cursor) {
        SubCategoryEntity[] subCategoryEntities = new SubCategoryEntity[specialTopicId > 0 ? 2 : 1];
        SubCategoryEntity categorySubCategoryEntity = null, topicSubCategoryEntity = null;
        //查找类型分类
        CategoryEntity categoryEntity = null, topicCategoryEntity = null;
        for (CategoryEntity entity : subModuleEntity.getCategories()) {
            if (entity.getCategoryId() == category.getCategoryId()) {
                categoryEntity = entity;
            }
            if (entity.getCategoryId() == Category.SPECIAL_TOPIC.getCategoryId()) {
                topicCategoryEntity = entity;
            }
        }
        // A new category is inserted at size - 1 when a topic category exists, keeping the topic
        // category, which is appended at the end, in last place.
        if (categoryEntity == null) {
            categoryEntity = new CategoryEntity(category);
            MelteNorDbHelper.getInstance().fillObjectFromCursor(categoryEntity, cursor);
            if (topicCategoryEntity == null) {
                subModuleEntity.getCategories().add(categoryEntity);
            } else {
                subModuleEntity.getCategories().add(subModuleEntity.getCategories().size() - 1, categoryEntity);
            }
        }
        if (subCategoryEntities.length > 1 && topicCategoryEntity == null) {
            topicCategoryEntity = new CategoryEntity(Category.SPECIAL_TOPIC);
            subModuleEntity.getCategories().add(topicCategoryEntity);
        }
        // getColumnIndex returns -1 when the query projected no U_USER_ID, and the row then gets
        // no user; of the queries built here only type 64 joins USER.
        int specialTopicUserIdIdx = cursor.getColumnIndex("U_USER_ID");
        long specialTopicUserId = specialTopicUserIdIdx >= 0 ? cursor.getLong(specialTopicUserIdIdx) : 0;
        UserEntity specialTopicUserEntity = null;
        if (specialTopicUserId > 0) {
            specialTopicUserEntity = new UserEntity();
            MelteNorDbHelper.getInstance().fillObjectFromCursor(specialTopicUserEntity, cursor);
        }
        // Categories with several subcategories, and rows without a material, find or create the
        // subcategory by its id.
        if (category.hasMultiSubCategory() || materialId <= 0) {
            for (SubCategoryEntity subCategory : categoryEntity.getAllCategoryMaterials()) {
                if (subCategory.getSubCategoryId() == subCategoryId) {
                    categorySubCategoryEntity = subCategory;
                }
            }
            if (categorySubCategoryEntity == null) {
                categorySubCategoryEntity = createSubCategoryEntity(category.getSubCategoryClass(), category.getCategoryId(), subCategoryId, -1, cursor);
                categoryEntity.getAllCategoryMaterials().add(categorySubCategoryEntity);
            }
        } else if (categoryEntity.getAllCategoryMaterials().size() > 0) {
            categorySubCategoryEntity = categoryEntity.getAllCategoryMaterials().get(0);
        } else {
            try {
                categorySubCategoryEntity = createSubCategoryEntity(category.getSubCategoryClass(), category.getCategoryId(), subCategoryId, -1, cursor);
                categorySubCategoryEntity.setCategoryId(category.getCategoryId());
                categorySubCategoryEntity.setSubCategoryId(category.getDefaultSubCategoryId());
                categoryEntity.getAllCategoryMaterials().add(categorySubCategoryEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (categorySubCategoryEntity != null) {
            categorySubCategoryEntity.setUserEntity(specialTopicUserEntity);
        }
        subCategoryEntities[0] = categorySubCategoryEntity;
        // 填充专题分类
        if (subCategoryEntities.length > 1 && topicCategoryEntity != null) {
            for (SubCategoryEntity subCategory : topicCategoryEntity.getAllCategoryMaterials()) {
                // Topic subcategories are matched by topic id, so one entry collects every
                // material of a topic whatever its subcategory.
                if (subCategory.getSpecialTopicId() == specialTopicId) {
                    topicSubCategoryEntity = subCategory;
                }
            }
            if (topicSubCategoryEntity == null) {
                topicSubCategoryEntity = createSubCategoryEntity(SubCategoryEntity.class, Category.SPECIAL_TOPIC.getCategoryId(), subCategoryId, specialTopicId, cursor);
                topicCategoryEntity.getAllCategoryMaterials().add(topicSubCategoryEntity);
            }
            topicSubCategoryEntity.setUserEntity(specialTopicUserEntity);
            subCategoryEntities[1] = topicSubCategoryEntity;
        }
        return subCategoryEntities;
    }

    /**
     * Reflection needs an accessible no-argument constructor; the ids given here overwrite what
     * the row filled in.
     */
    private static SubCategoryEntity createSubCategoryEntity(Class<? extends SubCategoryEntity> subCategoryEntityClass, long categoryId, long subCategoryId, long specialTopicId, Cursor cursor) {
        SubCategoryEntity subCategoryEntity = null;
        try {
            subCategoryEntity = subCategoryEntityClass.newInstance();
            MelteNorDbHelper.getInstance().fillObjectFromCursor(subCategoryEntity, cursor);
            subCategoryEntity.setCategoryId(categoryId);
            subCategoryEntity.setSubCategoryId(subCategoryId);
            subCategoryEntity.setSpecialTopicId(specialTopicId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subCategoryEntity;
    }

    /**
     * Creates the entity and adds it to each non-null subcategory. When a two-slot array is passed
     * it also checks files: a downloaded online material whose folder is gone is reset to status 0
     * and its id added to slot 0, and a bundled material kept on storage without the success
     * marker file adds its relative path to slot 1. Example: missing ids 7 and 9 give slot 0
     * "7,9".
     */
    private static MaterialEntity buildMaterialEntity(SubCategoryEntity[] subCategories, Cursor cursor, Category category, long specialTopicId, String parentDirName, String[] sourceMaterialsFileNames) {
        MaterialEntity materialEntity = createMaterialEntity(category.getMaterialClass(), category.getSubModuleId(), specialTopicId, parentDirName, cursor);
        if (subCategories != null) {
            for (SubCategoryEntity subCategoryEntity : subCategories) {
                if (subCategoryEntity != null) {
                    subCategoryEntity.addSourceMaterial(materialEntity);
                }
            }
        }
        // The array length guard lets queryMaterialData and queryMaterialById ask for file checks
        // while loadSpecialTopics, which passes null, skips them.
        if (sourceMaterialsFileNames != null && sourceMaterialsFileNames.length == 2
                && ((materialEntity.isOnline() && materialEntity.getDownloadStatus() == 2)
                || (!materialEntity.isOnline() && Category.isInnerMaterialNeedUncompressedToSD(materialEntity.getCategoryId())))) {
            File materialFile = new File(materialEntity.getContentDir());
            if (materialEntity.isOnline()) {
                // 检查在线素材本地是否存在,不存在即更新状态
                if (!materialFile.exists()) {
                    materialEntity.setDownloadProgress(0);
                    materialEntity.setDownloadStatus(0);
                    if (sourceMaterialsFileNames[0] == null) {
                        sourceMaterialsFileNames[0] = "" + materialEntity.getMaterialId();
                    } else {
                        sourceMaterialsFileNames[0] += "," + materialEntity.getMaterialId();
                    }
                }
            } else {
                // 检查内置素材是否完整
                File successFile = new File(materialFile, AssetCopier.Companion.getSuccessFileName());
                if (!successFile.exists()) {
                    if (sourceMaterialsFileNames[1] == null) {
                        sourceMaterialsFileNames[1] = materialEntity.getRelativeFilePath();
                    } else {
                        sourceMaterialsFileNames[1] += File.pathSeparator + materialEntity.getRelativeFilePath();
                    }
                }
            }
        }
        return materialEntity;
    }

    /**
     * Folds one cursor row into the catalogue tree and returns 0 on every path, so
     * queryMaterialData's non-zero check never stops its loop. Rows are dropped when the submodule
     * is rejected, the category is unknown or the subcategory id is not positive.
     */
    private static int processMaterialRow(ModuleCatalog moduleCatalog, int moduleType, long lastSelectedId, String materialUnzipPathParams, Cursor cursor, String[] sourceMaterialsParam) {
        int moduleIdx = cursor.getColumnIndex("SM_MODULE_ID");
        long moduleId = moduleIdx >= 0 ? cursor.getLong(moduleIdx) : 0;
        int index = cursor.getColumnIndex("SM_SUB_MODULE_ID");
        SubModuleEntity subModuleEntity = findOrCreateSubModuleEntity(moduleCatalog, moduleType, moduleId, index >= 0 ? cursor.getLong(index) : 0, cursor);
        if (subModuleEntity == null) {
            return 0;
        }
        Category category;
        int categoryIdx = cursor.getColumnIndex("SC_CATEGORY_ID");
        long categoryId = categoryIdx >= 0 ? cursor.getLong(categoryIdx) : 0;
        // For 9113 and 9502 the category comes from the selected id rather than the row;
        // buildSelectSql's type 64 branch uses the same two ids for its resource-ordered list.
        if (lastSelectedId != 9113L && lastSelectedId != 9502L) {
            category = Category.getCategory(categoryId);
        } else {
            SubModule subModule = SubModule.getSubModule(lastSelectedId);
            if (subModule == null) {
                category = Category.getCategory(lastSelectedId);
            } else {
                category = subModule.getSubCategoryTypes()[0];
            }
        }
        if (category == Category.NON_EXIST) {
            return 0;
        }
        int subCategoryIdx = cursor.getColumnIndex("SC_SUB_CATEGORY_ID");
        long subCategoryId = subCategoryIdx >= 0 ? cursor.getLong(subCategoryIdx) : 0;
        if (subCategoryId <= 0) {
            return 0;
        }
        // SC_TOPIC_ID is read for every row but passed to buildSubCategoryEntities only for type
        // 8, so only type 8 builds a second, topic subcategory.
        int specialTopicIdx = cursor.getColumnIndex("SC_TOPIC_ID");
        long specialTopicId = specialTopicIdx >= 0 ? cursor.getLong(specialTopicIdx) : 0;
        int materialIdx = cursor.getColumnIndex("M_MATERIAL_ID");
        long materialId = materialIdx >= 0 ? cursor.getLong(materialIdx) : 0;
        // 生成分类表和子分类表
        SubCategoryEntity[] subCategoryEntities = buildSubCategoryEntities(moduleType == 8 ? specialTopicId : 0, subModuleEntity, category, subCategoryId, materialId, cursor);
        // 生成素材表
        if (materialId > 0) {
            MaterialEntity materialEntity = buildMaterialEntity(subCategoryEntities, cursor, category, specialTopicId, materialUnzipPathParams, sourceMaterialsParam);
            PugLog.recordLevel1("MelteNor", "通过sql查询语句获得的本地素材数据库数据");
            PugLog.recordLevel1("MelteNor", "matrerial:" + materialEntity.getMaterialId() + "  materialType:" + materialEntity.getMaterialType() + "  isOnline:" + materialEntity.isOnline());
            // A type 8 row without a topic keeps no topic id on the material.
            if (moduleType == 8 && subCategoryEntities.length == 1) {
                materialEntity.setSpecialTopicId(0);
            }
            if (materialEntity instanceof CameraSticker) {
                for (SubCategoryEntity s : subCategoryEntities) {
                    if (s.getCategoryId() >= Category.CAMERA_ADVANCED_FILTER_M.getCategoryId() && s.getCategoryId() <= Category.CAMERA_ADVANCED_FILTER_S.getCategoryId()) {
                        PugLog.recordLevel1("Material", "### subCategory: " + s.getSubCategoryId() + " name: " + s.getName() + " sort: " + s.getOnlineSort());
                    }
                    if (s instanceof SubCategoryCameraGaltaRen) {
                        // The district place is read from the ASC_AR_DISTRICT_PLACE alias; 0 when
                        // the query did not project it.
                        int arDistrictPlaceIdx = cursor.getColumnIndex("ASC_AR_DISTRICT_PLACE");
                        int arDistrictPlace = arDistrictPlaceIdx >= 0 ? cursor.getInt(arDistrictPlaceIdx) : 0;
                        ((CameraSticker) materialEntity).setArDistrictPlace(arDistrictPlace);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Runs after every row is folded, because sorting and show lists need the complete lists:
     * topic subcategories are sorted pinned-first and then by online sort descending, each
     * subcategory reprocesses its materials for the module type, and each category builds its show
     * data.
     */
    private static void reprocessEntities(ModuleCatalog dataTable, int moduleType) {
        for (ModuleEntry moduleTable : dataTable.getModuleEntities()) {
            for (SubModuleEntity subModuleEntity : moduleTable.getSubModules()) {
                for (CategoryEntity category : subModuleEntity.getCategories()) {
                    if (category.getCategory() == Category.SPECIAL_TOPIC) {
                        Collections.sort(category.getAllCategoryMaterials(), (lhs, rhs) -> compareTopFirst(lhs, rhs));
                    }
                    for (SubCategoryEntity subCategoryEntity : category.getAllCategoryMaterials()) {
                        subCategoryEntity.reprocessMaterialData(moduleType);
                    }
                    category.generateShowData();
                }
            }
        }
    }

    /**
     * Fills moduleCatalog from the database. Returns 2 without a material directory, on a failed
     * bundled load for type 64, when no SQL exists for the type, or when missing files cannot be
     * restored; 4 when nothing was loaded; otherwise 0. Types 1 and 16 with a HomeCatalog load
     * home sections first and type 4 with a SpecialTopicEntity loads the topic row. For other
     * types a failed bundled load is ignored and the query runs on existing data.
     */
    public static int queryMaterialData(@NonNull ModuleCatalog moduleCatalog, int moduleType, long lastSelectedId) {
        long start = System.currentTimeMillis();
        String materialUnzipPathParams = getMaterialDir(BaseApplication.getApplication());
        if (materialUnzipPathParams == null) {
            return 2;
        }
        // 检查内置素材
        if (!checkInnerMaterialVersion(BaseApplication.getApplication()) && moduleType == 64) {
            return 2;
        }
        resetDownloadingStatus();
        int totalSpecialCount = 0;
        if (moduleType == 1 && moduleCatalog instanceof HomeCatalog) {
            HomeCatalog homeCatalog = (HomeCatalog) moduleCatalog;
            loadBanners(homeCatalog.getBanners());
            loadRecommendList(homeCatalog.getRecommends());
            loadSpecialTopics(homeCatalog.getSpecialTopics(), moduleType, lastSelectedId, materialUnzipPathParams, false);
            totalSpecialCount = homeCatalog.getSpecialTopics().size();
        }
        if (moduleType == 16 && moduleCatalog instanceof HomeCatalog) {
            HomeCatalog homeCatalog = (HomeCatalog) moduleCatalog;
            loadSpecialTopics(homeCatalog.getSpecialTopics(), moduleType, lastSelectedId, materialUnzipPathParams, true);
            totalSpecialCount = homeCatalog.getSpecialTopics().size();
        }
        if (moduleType == 4 && moduleCatalog instanceof SpecialTopicEntity) {
            loadTopicSubCategories((SpecialTopicEntity) moduleCatalog, lastSelectedId);
        }
        String sql = buildSelectSql(moduleType, lastSelectedId);
        PugLog.recordLevel1("MelteNor", "getMelteNorSelectSql:" + sql);
        if (TextUtils.isEmpty(sql)) {
            return 2;
        }
        Cursor cursor = null;
        try {
            cursor = MelteNorDbHelper.getInstance().query(sql);
            if (cursor != null && cursor.getCount() > 0) {
                // Shared by all rows so ensureMaterialsReady can repair every missing file in one
                // pass after the loop.
                String[] sourceMaterialsFileNames = new String[2];
                while (cursor.moveToNext()) {
                    int result = processMaterialRow(moduleCatalog, moduleType, lastSelectedId, materialUnzipPathParams, cursor, sourceMaterialsFileNames);
                    if (result != 0) {
                        return result;
                    }
                }
                reprocessEntities(moduleCatalog, moduleType);
                // The catalogue is already filled when this returns 2.
                if (!ensureMaterialsReady(sourceMaterialsFileNames)) {
                    return 2;
                }
            }
        } catch (Exception e) {
            // A failing query is only logged and the method goes on to the empty check, returning
            // 4 or 0 from what was loaded.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (moduleType == 4 && moduleCatalog instanceof SpecialTopicEntity) {
            fillAdvancedFilterDetailImages(moduleCatalog);
        }

        PugLog.recordLevel1("MelteNor", "填充相关数据花费时间:" + (System.currentTimeMillis() - start));
        // Home catalogues count topics too, so a home page with topics but no modules still
        // returns 0.
        if (totalSpecialCount <= 0 && moduleCatalog.getModuleEntities().size() <= 0) {
            return 4;
        }
        return 0;
    }

    /**
     * Flattens the shown subcategories of the advanced-filter submodule into its subcategory list,
     * sorted by online sort descending, then reads each one's detail image URL from
     * UNIVERSAL_FILTER_CATEGORY. The cast expects every subcategory of that submodule to be a
     * SubCategoryAdvancedCameraFilter.
     */
    private static void fillAdvancedFilterDetailImages(ModuleCatalog moduleCatalog) {
        Cursor cursor = null;
        SubModuleEntity advancedFilterEntity = null;
        for (ModuleEntry moduleEntry : moduleCatalog.getModuleEntities()) {
            if (moduleEntry.getModuleId() == Module.CAMERA.getId()) {
                for (SubModuleEntity subModuleEntity : moduleEntry.getSubModules()) {
                    if (subModuleEntity.getSubModuleId() == SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId()) {
                        for (CategoryEntity categoryEntity : subModuleEntity.getCategories()) {
                            subModuleEntity.getSubCategories().addAll(categoryEntity.getShowCategoryMaterials());
                        }
                        Collections.sort(subModuleEntity.getSubCategories(), (lhs, rhs) -> compareByOnlineSort(lhs, rhs));
                        advancedFilterEntity = subModuleEntity;
                    }
                }
            }
        }
        if (advancedFilterEntity == null) {
            return;
        }
        // Ids are joined with a trailing comma that substring removes below, e.g. 5 and 6 build
        // "5,6," and the IN list gets "5,6".
        StringBuilder subCategoryIds = new StringBuilder();
        for (SubCategoryEntity subCategoryEntity : advancedFilterEntity.getSubCategories()) {
            subCategoryIds.append(subCategoryEntity.getSubCategoryId());
            subCategoryIds.append(",");
        }
        String sql = "SELECT SUB_CATEGORY_ID,DETAIL_IMAGE_URL FROM UNIVERSAL_FILTER_CATEGORY WHERE SUB_CATEGORY_ID IN ("
                + subCategoryIds.substring(0, subCategoryIds.length() - 1) + ")";
        try {
            cursor = MelteNorDbHelper.getInstance().query(sql);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long rowSubCategoryId = cursor.getLong(0);
                    for (SubCategoryEntity s : advancedFilterEntity.getSubCategories()) {
                        if (s.getSubCategoryId() == rowSubCategoryId) {
                            ((SubCategoryAdvancedCameraFilter) s).setDetailImageUrl(cursor.getString(1));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 根据素材id获取素材
     */
    public static MaterialEntity queryMaterialById(Category category, long materialId, Class clazz) {
        // Reads one material by id with clazz's projection and joins; returns null without a
        // material directory, when the bundled data fails to load, or when missing files cannot be
        // restored. The topic id is set to -1 and no subcategory is attached.
        long start = System.currentTimeMillis();
        String contentDir = getMaterialDir(BaseApplication.getApplication());
        MaterialEntity materialEntity = null;
        if (contentDir == null) {
            return null;
        }
        // 检查内置素材
        if (!checkInnerMaterialVersion(BaseApplication.getApplication())) {
            return null;
        }
        String[] sourceMaterialsFileNames = new String[2];
        String sql = "SELECT " + MelteNorDbHelper.getInstance().getColumnProjection(clazz)
                + " FROM " + MelteNorDbHelper.getInstance().buildSelectJoinSql(clazz)
                + " WHERE M.MATERIAL_ID=" + materialId;
        Cursor cursor = null;
        try {
            cursor = MelteNorDbHelper.getInstance().query(sql);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                materialEntity = buildMaterialEntity(null, cursor, category, -1, contentDir, sourceMaterialsFileNames);
                if (!ensureMaterialsReady(sourceMaterialsFileNames)) {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        PugLog.recordLevel1("MelteNor", "填充相关数据花费时间:" + (System.currentTimeMillis() - start));

        return materialEntity;
    }

    public static MaterialEntity queryMaterialEntity(Category category, long materialId) {
        return queryMaterialById(category, materialId, MaterialEntity.class);
    }

    public static MaterialEntity queryCameraStickerById(Category category, long materialId) {
        return queryMaterialById(category, materialId, CameraSticker.class);
    }

    /**
     * Writes each item's list position as USER_ORDER and an unchecked item as USER_DISMISS 1,
     * using insert-or-ignore then update so new and existing rows end the same. Example: A checked
     * then B unchecked gives A order 0 dismiss 0 and B order 1 dismiss 1. Positions restart at 0
     * in every SortCategory, and all pairs go in one batch.
     */
    public static void saveSortedMaterialStatus(ArrayList<SortCategory> sortCategories) {
        List<String> sqls = new ArrayList<>();
        for (SortCategory sortCategory : sortCategories) {
            for (int i = 0; i < sortCategory.items.size(); i++) {
                TouchItem touchItem = sortCategory.items.get(i);
                String strColumn = "", strColumnValue = "", strSetValue = "";
                //保存是否被用户删除
                strColumn += "MATERIAL_ID";
                strColumnValue += touchItem.id;
                strColumn += ",USER_DISMISS";
                // Unchecked means dismissed, so the flag is the inverse of isChecked.
                strColumnValue += "," + (!touchItem.isChecked ? 1 : 0);
                strSetValue += "USER_DISMISS=" + (!touchItem.isChecked ? 1 : 0) + ",";
                //保存用户排序
                strColumn += ",USER_ORDER";
                strColumnValue += "," + i;
                strSetValue += "USER_ORDER=" + i;
                String insertSql = "INSERT OR IGNORE INTO MATERIAL_STATUS (" + strColumn + ") VALUES (" + strColumnValue + ")";
                String updateSql = "UPDATE MATERIAL_STATUS SET " + strSetValue + " WHERE MATERIAL_ID=" + touchItem.id;
                sqls.add(insertSql);
                sqls.add(updateSql);
            }
        }
        if (sqls.size() > 0) {
            MelteNorDbHelper.getInstance().executeStatements(sqls.toArray(new String[sqls.size()]));
        }
    }

    /**
     * 根据素材id填充素材
     */
    public static boolean fillMaterialsById(long categoryId, @NonNull LongSparseArray<MaterialEntity> materialEntity) {
        // The map's keys are the material ids to load, and each found row replaces the value
        // stored under its id. Rows must be visible or downloaded; a positive categoryId narrows
        // the match to that category or subcategory id. An empty map or a failed bundled load
        // returns false without a query.
        Cursor cursor = null;
        if (materialEntity.size() <= 0) {
            return false;
        }
        // 检查内置素材
        if (!checkInnerMaterialVersion(BaseApplication.getApplication())) {
            return false;
        }
        boolean success = false;
        StringBuilder materialIds = null;
        for (int i = 0; i < materialEntity.size(); i++) {
            if (materialIds == null) {
                materialIds = new StringBuilder("" + materialEntity.keyAt(i));
            } else {
                materialIds.append(",").append(materialEntity.keyAt(i));
            }
        }
        String sql = "SELECT " + MelteNorDbHelper.getInstance().getColumnProjection(MaterialEntity.class)
                + " FROM " + MelteNorDbHelper.getInstance().buildSelectJoinSql(MaterialEntity.class)
                + " WHERE" + (categoryId > 0 ? " (M.CATEGORY_ID=" + categoryId + " OR M.SUB_CATEGORY_ID=" + categoryId + ") AND" : "")
                + " M.MATERIAL_ID IN(" + materialIds + ") AND (M.STATUS=0 OR D.DOWNLOAD_STATUS=2)";
        try {
            cursor = MelteNorDbHelper.getInstance().query(sql);
            if (cursor != null && cursor.getCount() > 0) {
                String contentDir = getMaterialDir(BaseApplication.getApplication());
                if (contentDir == null) {
                    return false;
                }
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("M_CATEGORY_ID");
                    long resultCategoryId = index >= 0 ? cursor.getLong(index) : 0;
                    index = cursor.getColumnIndex("M_MATERIAL_ID");
                    long resultMaterialId = index >= 0 ? cursor.getLong(index) : 0;
                    index = cursor.getColumnIndex("M_SUB_CATEGORY_ID");
                    long resultSubCategoryId = index >= 0 ? cursor.getLong(index) : 0;
                    index = cursor.getColumnIndex("M_TOPIC_ID");
                    long resultTopicId = index >= 0 ? cursor.getLong(index) : 0;
                    if (resultCategoryId > 0 && resultMaterialId > 0 && resultSubCategoryId > 0) {
                        final Category category1 = Category.getCategory(resultCategoryId);
                        if (category1 != null && category1 != Category.NON_EXIST) {
                            MaterialEntity materialEntity1 = createMaterialEntity(category1.getMaterialClass(), category1.getSubModuleId(), resultTopicId, contentDir, cursor);
                            materialEntity.put(resultMaterialId, materialEntity1);
                        }
                    }
                }
            }
            // Rows are counted, not created entities, so a row skipped for an unknown category
            // still counts toward a match with the map size.
            if (cursor != null && cursor.getCount() == materialEntity.size()) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return success;
    }

    /**
     * 子分类下所有素材都已下载时下载状态为2，否则为0
     */
    public static boolean querySubCategoryDownloadStates(@NonNull LongSparseArray<Integer> downloadStates) {
        // Rows arrive ordered by subcategory and the loop groups consecutive rows: when the id
        // changes, the previous group is written as 2 if every material had status 2, else 0.
        // Example: rows (5,2), (5,0), (8,2) give 5 -> 0 and 8 -> 2. Only visible online materials
        // inside their time window count, and a missing download row counts as 0 through IFNULL.
        boolean success = false;
        if (downloadStates.size() <= 0) {
            return false;
        }
        if (!checkInnerMaterialVersion(BaseApplication.getApplication())) {
            return false;
        }
        Cursor cursor = null;
        StringBuilder subCategoryIds = null;
        for (int i = 0; i < downloadStates.size(); i++) {
            if (subCategoryIds == null) {
                subCategoryIds = new StringBuilder("" + downloadStates.keyAt(i));
            } else {
                subCategoryIds.append(",").append(downloadStates.keyAt(i));
            }
        }
        long currentTime = System.currentTimeMillis() / 1000;
        String whereSql = "(SC.START_TIME<=0 OR " + currentTime + ">=SC.START_TIME) AND (SC.END_TIME<=0 OR " + currentTime
                + "<=SC.END_TIME) AND (M.START_TIME<=0 OR " + currentTime + ">=M.START_TIME) AND (M.END_TIME<=0 OR " + currentTime
                + "<=M.END_TIME)";
        String sql = "SELECT SC.SUB_CATEGORY_ID,IFNULL(DOWNLOAD_STATUS,0) FROM SUBCATEGORY SC,MATERIAL M LEFT JOIN DOWNLOAD_STATUS D ON M.MATERIAL_ID=D.MATERIAL_ID WHERE M.IS_ONLINE=1 AND SC.SUB_CATEGORY_ID=M.SUB_CATEGORY_ID AND SC.STATUS=0 AND M.STATUS=0 AND "
                + whereSql + " AND SC.SUB_CATEGORY_ID IN (" + subCategoryIds + ") ORDER BY SC.SUB_CATEGORY_ID";
        try {
            cursor = MelteNorDbHelper.getInstance().query(sql);
            if (cursor != null && cursor.getCount() > 0) {
                long lastSubCategoryId = 0;
                boolean allDownloaded = true;
                while (cursor.moveToNext()) {
                    long subCategoryId = cursor.getLong(0);
                    if (subCategoryId <= 0) {
                        continue;
                    }
                    if (subCategoryId != lastSubCategoryId) {
                        if (lastSubCategoryId > 0) {
                            downloadStates.put(lastSubCategoryId, allDownloaded ? 2 : 0);
                        }
                        lastSubCategoryId = subCategoryId;
                        allDownloaded = true;
                    } else if (!allDownloaded) {
                        continue;
                    }
                    if (cursor.getInt(1) != 2) {
                        allDownloaded = false;
                    }
                }
                if (lastSubCategoryId > 0) {
                    downloadStates.put(lastSubCategoryId, allDownloaded ? 2 : 0);
                }
            }
            if (cursor != null && cursor.getCount() == downloadStates.size()) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return success;
    }

    /**
     * Pinned entries sort before unpinned ones; within each group a higher online sort comes
     * first, e.g. sorts 3 and 9 compare as 9 - 3 = 6, placing 9 first.
     */
    private static int compareTopFirst(SubCategoryEntity lhs, SubCategoryEntity rhs) {
        if (((lhs.isTop() && rhs.isTop())) || (!lhs.isTop() && !rhs.isTop())) {
            return rhs.getOnlineSort() - lhs.getOnlineSort();
        } else {
            return lhs.isTop() ? -1 : 1;
        }
    }

    /**
     * Higher online sort first, by the same subtraction as compareTopFirst.
     */
    private static int compareByOnlineSort(SubCategoryEntity lhs, SubCategoryEntity rhs) {
        return rhs.getOnlineSort() - lhs.getOnlineSort();
    }


    /**
     * Clears the list and refills it with visible banners inside their time window in seconds,
     * where a non-positive bound means open, ordered by DEFAULT_ORDER. Column indexes are read
     * once; a missing column yields 0 or null.
     */
    private static void loadBanners(@NonNull List<BannerEntity> banners) {
        if (banners.size() > 0) {
            banners.clear();
        }
        Cursor cursor = null;
        try {
            long currentTime = System.currentTimeMillis() / 1000;
            cursor = MelteNorDbHelper.getInstance().query(String.format(Locale.ENGLISH,
                    "SELECT * FROM BANNER B" +
                            " WHERE (B.START_TIME<=0 OR %d>=B.START_TIME) AND (B.END_TIME<=0 OR %d<=B.END_TIME) AND STATUS=0" +
                            " ORDER BY DEFAULT_ORDER",
                    currentTime, currentTime));
            if (cursor != null && cursor.getCount() > 0) {
                BannerEntity bannerEntity;
                int idx = cursor.getColumnIndex("BANNER_ID");
                int idx1 = cursor.getColumnIndex("THUMB_URL");
                int idx2 = cursor.getColumnIndex("SCHEME");
                while (cursor.moveToNext()) {
                    String scheme = idx2 >= 0 ? cursor.getString(idx2) : null;
                    bannerEntity = new BannerEntity();
                    bannerEntity.setId(idx >= 0 ? cursor.getLong(idx) : 0);
                    bannerEntity.setThumbUrl(idx1 >= 0 ? cursor.getString(idx1) : null);
                    bannerEntity.setScheme(scheme);
                    banners.add(bannerEntity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Same pattern as loadBanners for recommendations, with no time window; width and height
     * default to 0 when their columns are absent.
     */
    private static void loadRecommendList(@NonNull List<RecommendEntity> recommends) {
        if (recommends.size() > 0) {
            recommends.clear();
        }
        Cursor cursor = null;
        try {
            cursor = MelteNorDbHelper.getInstance().query(
                    "SELECT * FROM RECOMMEND R WHERE STATUS=0 ORDER BY DEFAULT_ORDER");
            if (cursor != null && cursor.getCount() > 0) {
                RecommendEntity recommendEntity;
                int idx = cursor.getColumnIndex("RECOMMEND_ID");
                int idx1 = cursor.getColumnIndex("RECOMMEND_THUMB__URL");
                int idx2 = cursor.getColumnIndex("RECOMMEND_THUMB__URL_WIDTH");
                int idx4 = cursor.getColumnIndex("RECOMMEND_THUMB__URL_HEIGHT");
                int idx3 = cursor.getColumnIndex("SCHEME");
                while (cursor.moveToNext()) {
                    String scheme = idx3 >= 0 ? cursor.getString(idx3) : null;
                    recommendEntity = new RecommendEntity();
                    recommendEntity.setId(idx >= 0 ? cursor.getLong(idx) : 0);
                    recommendEntity.setThumbUrl(idx1 >= 0 ? cursor.getString(idx1) : null);
                    recommendEntity.setWidth(idx2 >= 0 ? cursor.getInt(idx2) : 0);
                    recommendEntity.setHeight(idx4 >= 0 ? cursor.getInt(idx4) : 0);
                    recommendEntity.setScheme(scheme);
                    recommends.add(recommendEntity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Resets the download rows for all ids in one batch and, only if that batch succeeds, sets
     * each entity's status, deletes its content path, posts the entity on EventDispatcher and
     * calls callback. isOnline picks -1 or 0 for both the table and the entity, keeping them
     * equal. An empty list returns false.
     */
    public static boolean deleteMaterials(@NonNull List<MaterialEntity> materials, boolean isOnline, MaterialRemovedListener callback) {
        if (materials.size() <= 0) {
            return false;
        }
        StringBuilder materialIds = null;
        for (MaterialEntity entity : materials) {
            if (materialIds == null) {
                materialIds = new StringBuilder("" + entity.getMaterialId());
            } else {
                materialIds.append(",").append(entity.getMaterialId());
            }
        }
        PugLog.recordLevel1("MelteNor", "要删除的ids:" + materialIds);
        if (materialIds != null && updateDownloadStatusByIds(materialIds.toString(), isOnline)) {
            for (MaterialEntity entity : materials) {
                entity.setDownloadStatus(isOnline ? -1 : 0);
                // 删除本地文件
                File materialFile = new File(entity.getContentDir());
                FileUtils.delete(materialFile, true);
                EventDispatcher.getDefault().post(entity);
                if (callback != null) {
                    callback.onMaterialRemoved(String.valueOf(entity.getCategoryId()), String.valueOf(entity.getMaterialId()));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Passes isOnline true, so the download rows of the removed materials end at -1.
     */
    public static boolean deleteMaterialsOfCategory(long categoryId, MaterialRemovedListener callback) {
        List<MaterialEntity> materials = getDownloadedMaterialsByCategory(categoryId);
        return materials != null && deleteMaterials(materials, true, callback);
    }

    /**
     * 从子分类中删除本地已下载素材
     */
    public static boolean deleteSubCategoryMaterials(SubCategoryEntity subCategoryEntity) {
        // An empty source list counts as done without any change. After deletion the subcategory
        // is saved with status -1, and every material gets LAST_USED_TIME 0 both in memory and in
        // MATERIAL_STATUS.
        if (subCategoryEntity.getSourceMaterials().size() <= 0) {
            return true;
        }
        boolean isDone = deleteMaterials(subCategoryEntity.getSourceMaterials(), true, null);
        if (isDone) {
            subCategoryEntity.setDownloadStatus(-1);
            saveSubCategoryDownloadStatus(subCategoryEntity);
            // 数据刷新
            EventDispatcher.getDefault().post(subCategoryEntity);
            // 已手动删除,需要设置使用时间属性为0
            for (MaterialEntity material : subCategoryEntity.getMaterials()) {
                if (material == null) {
                    continue;
                }
                material.setLastUsedTime(0L);
                updateLastUsedTime(material.getMaterialId(), 0);
            }
        }
        return isDone;
    }

    /**
     * One UPDATE per entity in a single batch; an entity with a non-positive id returns before the
     * batch, so none of the entities passed in are saved.
     */
    public static void saveSubCategoryDownloadStatus(SubCategoryEntity... entities) {
        List<String> sqls = new ArrayList<>();
        for (SubCategoryEntity subCategoryEntity : entities) {
            if (subCategoryEntity.getSubCategoryId() <= 0) {
                return;
            }
            sqls.add(String.format(Locale.ENGLISH,
                    "UPDATE SUBCATEGORY SET DOWNLOAD_STATUS=%d,DOWNLOAD_PROGRESS=%d,DOWNLOAD_TIME=%d WHERE SUB_CATEGORY_ID=%d",
                    subCategoryEntity.getDownloadStatus(), subCategoryEntity.getDownloadProgress(),
                    subCategoryEntity.getDownloadedTime(), subCategoryEntity.getSubCategoryId()));
        }
        MelteNorDbHelper.getInstance().executeStatements(sqls.toArray(new String[sqls.size()]));
    }

    /**
     * Builds one INSERT OR REPLACE per material; progress and time are left out when 0, and the
     * package version only goes in for status 2. A downloaded material also sets IS_NEW on its
     * subcategory when that subcategory's tag is 3. A non-positive id returns false with nothing
     * written.
     */
    public static boolean saveMaterialDownloadStatus(MaterialEntity... entity) {
        List<String> sqls = new ArrayList<>();
        for (MaterialEntity materialEntity : entity) {
            if (materialEntity.getMaterialId() <= 0) {
                return false;
            }
            //保存状态
            String strColumn = "", strColumnValue = "";
            strColumn += "MATERIAL_ID";
            strColumnValue += materialEntity.getMaterialId();
            // The flag statement is added before the material's own row, so both run in the same
            // batch.
            if (materialEntity.getDownloadStatus() == 2) {
                sqls.add(buildSubCategoryFlagSql(materialEntity.getSubCategoryId(), false, true, "CATEGORY_TAG=3"));
                strColumn += ",PACKAGE_VERSION";
                strColumnValue += "," + materialEntity.getOnlinePackageVersion();
            }
            strColumn += ",DOWNLOAD_STATUS";
            strColumnValue += "," + materialEntity.getDownloadStatus();
            if (materialEntity.getDownloadProgress() > 0) {
                strColumn += ",DOWNLOAD_PROGRESS";
                strColumnValue += "," + materialEntity.getDownloadProgress();
            }
            if (materialEntity.getDownloadedTime() > 0) {
                strColumn += ",DOWNLOAD_TIME";
                strColumnValue += "," + materialEntity.getDownloadedTime();
            }

            String updateSql = "INSERT OR REPLACE INTO DOWNLOAD_STATUS (" + strColumn + ") VALUES (" + strColumnValue + ")";
            sqls.add(updateSql);
        }
        return MelteNorDbHelper.getInstance().executeStatements(sqls.toArray(new String[sqls.size()]));
    }

    /**
     * Same column building as saveMaterialDownloadStatus but keyed by id2; an entity without a URL
     * returns false with nothing written.
     */
    public static boolean saveDownloadEntities(DownloadEntity... entity) {
        List<String> sqls = new ArrayList<>();
        for (DownloadEntity downloadEntity : entity) {
            if (TextUtils.isEmpty(downloadEntity.getUrl())) {
                return false;
            }
            String strColumn = "", strColumnValue = "";
            strColumn += "MATERIAL_ID";
            strColumnValue += downloadEntity.id2;
            strColumn += ",DOWNLOAD_STATUS";
            strColumnValue += "," + downloadEntity.getDownloadStatus();
            if (downloadEntity.getDownloadProgress() > 0) {
                strColumn += ",DOWNLOAD_PROGRESS";
                strColumnValue += "," + downloadEntity.getDownloadProgress();
            }
            if (downloadEntity.getDownloadedTime() > 0) {
                strColumn += ",DOWNLOAD_TIME";
                strColumnValue += "," + downloadEntity.getDownloadedTime();
            }
            String updateSql = "INSERT OR REPLACE INTO DOWNLOAD_STATUS (" + strColumn + ") VALUES (" + strColumnValue + ")";
            sqls.add(updateSql);
        }
        return MelteNorDbHelper.getInstance().executeStatements(sqls.toArray(new String[sqls.size()]));
    }

    /**
     * Insert-or-ignore then update, so the time ends as timeStamp whether or not a MATERIAL_STATUS
     * row existed.
     */
    public static void updateLastUsedTime(long materialId, long timeStamp) {
        List<String> sqls = new ArrayList<>();
        String strColumn = "", strColumnValue = "";
        strColumn += "MATERIAL_ID";
        strColumnValue += materialId;
        strColumn += ",LAST_USED_TIME";
        strColumnValue += "," + timeStamp;
        String strSetValue = "LAST_USED_TIME=" + timeStamp;
        String insertSql = "INSERT OR IGNORE INTO MATERIAL_STATUS (" + strColumn + ") VALUES (" + strColumnValue + ")";
        String updateSql = "UPDATE MATERIAL_STATUS SET " + strSetValue + " WHERE MATERIAL_ID=" + materialId;
        sqls.add(insertSql);
        sqls.add(updateSql);
        if (sqls.size() > 0) {
            MelteNorDbHelper.getInstance().executeStatements(sqls.toArray(new String[sqls.size()]));
        }
    }

    /**
     * Loads VIP topics with their subcategories, one row per subcategory through GROUP BY. For the
     * topic module only subcategories with downloaded materials appear and SC_DATA_COUNT holds
     * their count; otherwise visible subcategories appear with SC_DOWNLOAD_STATUS 2 when every
     * joined material is downloaded. Each row goes through processMaterialRow with the topic as
     * catalogue, then each topic refreshes its list info.
     */
    private static void loadSpecialTopics(@NonNull List<SpecialTopicEntity> specialTopics,
                                          int moduleType, long lastSelectedId, String contentDir, boolean isTopicModule) {
        Cursor cursor = null;
        try {
            long currentTime = System.currentTimeMillis() / 1000;
            String whereSql = "(SC.START_TIME<=0 OR " + currentTime + ">=SC.START_TIME) AND (SC.END_TIME<=0 OR " + currentTime + "<=SC.END_TIME)";
            String columns = MelteNorDbHelper.getInstance().getColumnProjection(SpecialTopicEntity.class, SubModuleEntity.class, CategoryEntity.class, SubCategoryEntity.class);
            String sql;
            if (isTopicModule) {
                sql = "SELECT " + columns + ",COUNT(*) SC_DATA_COUNT FROM "
                        + MelteNorDbHelper.getInstance().buildSelectJoinSql(SpecialTopicEntity.class, SubModuleEntity.class, CategoryEntity.class, SubCategoryEntity.class, MaterialEntity.class)
                        + " WHERE " + whereSql
                        + " AND T.TOPIC_ID=SC.TOPIC_ID AND SM.SUB_MODULE_ID=C.SUB_MODULE_ID AND C.CATEGORY_ID=SC.CATEGORY_ID AND SC.SUB_CATEGORY_ID=M.SUB_CATEGORY_ID"
                        + " AND T.IS_VIP=1 AND D.DOWNLOAD_STATUS=2 GROUP BY SC.SUB_CATEGORY_ID"
                        + " ORDER BY T.DEFAULT_ORDER,SC.SUB_CATEGORY_SORT DESC";
            } else {
                // COUNT equals the downloaded SUM only when every joined row is downloaded: 3
                // materials all at 2 give 2, two of three give 0, and a subcategory with no
                // material counts one row with sum 0 and gives 0.
                sql = "SELECT " + columns
                        + ",(CASE WHEN COUNT(*)=SUM(CASE WHEN D.DOWNLOAD_STATUS=2 THEN 1 ELSE 0 END) THEN 2 ELSE 0 END) SC_DOWNLOAD_STATUS FROM "
                        + MelteNorDbHelper.getInstance().buildSelectJoinSql(SpecialTopicEntity.class, SubModuleEntity.class, CategoryEntity.class, SubCategoryEntity.class)
                        + " LEFT JOIN MATERIAL M ON SC.SUB_CATEGORY_ID=M.SUB_CATEGORY_ID"
                        + " LEFT JOIN MATERIAL_STATUS MS ON M.MATERIAL_ID=MS.MATERIAL_ID"
                        + " LEFT JOIN DOWNLOAD_STATUS D ON M.MATERIAL_ID=D.MATERIAL_ID"
                        + " WHERE " + whereSql
                        + " AND SC.STATUS=0 AND T.TOPIC_ID=SC.TOPIC_ID AND SM.SUB_MODULE_ID=C.SUB_MODULE_ID AND C.CATEGORY_ID=SC.CATEGORY_ID"
                        + " AND T.IS_VIP=1 GROUP BY SC.SUB_CATEGORY_ID"
                        + " ORDER BY T.DEFAULT_ORDER,SC.SUB_CATEGORY_SORT DESC";
            }
            cursor = MelteNorDbHelper.getInstance().query(sql);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("T_TOPIC_ID");
                    long topicId = index >= 0 ? cursor.getLong(index) : 0;
                    SpecialTopicEntity specialTopic = findOrCreateTopic(topicId, specialTopics, cursor);
                    // The null slot array turns off the file checks in buildMaterialEntity for
                    // topic rows.
                    processMaterialRow(specialTopic, moduleType, lastSelectedId, contentDir, cursor, null);
                }
                for (SpecialTopicEntity specialTopic : specialTopics) {
                    specialTopic.updateSubCategoryListInfo();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Fills the topic from every row matching the topic id or a subcategory id equal to the
     * argument; later rows overwrite earlier values.
     */
    private static void loadTopicSubCategories(@NonNull SpecialTopicEntity specialTopicEntity, long subCategoryId) {
        Cursor cursor = null;
        try {
            String columns = MelteNorDbHelper.getInstance().getColumnProjection(SpecialTopicEntity.class);
            String joinSql = MelteNorDbHelper.getInstance().buildSelectJoinSql(SpecialTopicEntity.class, SubCategoryEntity.class);
            String sql = String.format(Locale.ENGLISH, "SELECT " + columns + " FROM " + joinSql + " WHERE T.TOPIC_ID=SC.TOPIC_ID"
                    + " AND (T.TOPIC_ID=%d OR SC.SUB_CATEGORY_ID=%d)", subCategoryId, subCategoryId);
            cursor = MelteNorDbHelper.getInstance().query(sql);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    MelteNorDbHelper.getInstance().fillObjectFromCursor(specialTopicEntity, cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the catalogue query for a module type: 1 lists submodules; 2 and 8 visible online
     * materials of a submodule or category; 4 materials of a topic or subcategory; 16 downloaded
     * online material counts per submodule; 32 downloaded materials; 64 the list mixing bundled,
     * downloaded and visible rows. Other types, or an unknown category where one is needed, give
     * null. lastSelectedId may be a submodule id, whose first category type sets the category, or
     * a category id.
     */
    public static String buildSelectSql(int moduleType, long lastSelectedId) {
        SubModule subModule = SubModule.getSubModule(lastSelectedId);
        Category category = subModule == null ? Category.getCategory(lastSelectedId) : subModule.getSubCategoryTypes()[0];
        long currentTime = System.currentTimeMillis() / 1000;
        // A non-positive start or end means no bound, e.g. START_TIME 0 always passes; times are
        // in seconds.
        String whereSql = "(SC.START_TIME<=0 OR " + currentTime + ">=SC.START_TIME) AND (SC.END_TIME<=0 OR " + currentTime
                + "<=SC.END_TIME) AND (M.START_TIME<=0 OR " + currentTime + ">=M.START_TIME) AND (M.END_TIME<=0 OR " + currentTime
                + "<=M.END_TIME)";
        if (moduleType == 1) {
            return "SELECT " + MelteNorDbHelper.getInstance().getColumnProjection(SubModuleEntity.class)
                    + " FROM " + MelteNorDbHelper.getInstance().buildSelectJoinSql(SubModuleEntity.class)
                    + " ORDER BY DEFAULT_ORDER";
        } else if (moduleType == 2 || moduleType == 8) {
            if (category == null || category == Category.NON_EXIST) {
                return null;
            }
            // Multi-subcategory categories keep the configured order; otherwise tag 0 rows come
            // first, then tag 2, then the rest, each by descending material sort.
            String versionOrder = category.hasMultiSubCategory() ? "C.DEFAULT_ORDER,SC.DEFAULT_ORDER DESC,M.DEFAULT_ORDER"
                    : "(CASE WHEN M.MATERIAL_TAG=0 THEN 1 WHEN M.MATERIAL_TAG=2 THEN 2 ELSE 3 END),M.MATERIAL_SORT DESC";
            return "SELECT " + MelteNorDbHelper.getInstance().getColumnProjection(SubModuleEntity.class, CategoryEntity.class, category.getSubCategoryClass(), category.getMaterialClass()) +
                    " FROM " + MelteNorDbHelper.getInstance().buildSelectJoinSql(SubModuleEntity.class, CategoryEntity.class, category.getSubCategoryClass(), category.getMaterialClass()) +
                    " WHERE SC.STATUS=0 AND M.STATUS=0 AND M.IS_ONLINE=1 AND (SM.SUB_MODULE_ID=" + lastSelectedId + " OR C.CATEGORY_ID=" + lastSelectedId + ") AND " +
                    whereSql + " AND SC.CATEGORY_TAG!=128 AND SM.SUB_MODULE_ID=C.SUB_MODULE_ID AND C.CATEGORY_ID=SC.CATEGORY_ID AND SC.SUB_CATEGORY_ID=M.SUB_CATEGORY_ID" +
                    " ORDER BY " + versionOrder;
        } else if (moduleType == 4) {
            return "SELECT " + MelteNorDbHelper.getInstance().getColumnProjection(SubModuleEntity.class, CategoryEntity.class, SubCategoryEntity.class, MaterialEntity.class)
                    + " FROM TOPIC T," + MelteNorDbHelper.getInstance().buildSelectJoinSql(SubModuleEntity.class, CategoryEntity.class, SubCategoryEntity.class, MaterialEntity.class)
                    + " WHERE (SC.STATUS=0 AND M.STATUS=0) AND (T.TOPIC_ID=" + lastSelectedId + " OR SC.SUB_CATEGORY_ID=" + lastSelectedId + ") AND " + whereSql
                    + " AND T.TOPIC_ID=M.TOPIC_ID AND SM.SUB_MODULE_ID=C.SUB_MODULE_ID AND C.CATEGORY_ID=SC.CATEGORY_ID AND SC.SUB_CATEGORY_ID=M.SUB_CATEGORY_ID"
                    + " ORDER BY SM.DEFAULT_ORDER,(CASE WHEN M.MATERIAL_TAG=0 THEN 1 WHEN M.MATERIAL_TAG=2 THEN 2 ELSE 3 END),M.MATERIAL_SORT DESC";
        } else if (moduleType == 16) {
            return "SELECT " + MelteNorDbHelper.getInstance().getColumnProjection(SubModuleEntity.class, CategoryEntity.class)
                    + ",COUNT(*) SM_DATA_COUNT FROM " + MelteNorDbHelper.getInstance().buildSelectJoinSql(SubModuleEntity.class, CategoryEntity.class, SubCategoryEntity.class, MaterialEntity.class)
                    + " WHERE SM.SUB_MODULE_ID=C.SUB_MODULE_ID AND C.CATEGORY_ID=SC.CATEGORY_ID AND SC.SUB_CATEGORY_ID=M.SUB_CATEGORY_ID AND M.IS_ONLINE=1 AND SC.CATEGORY_TAG!=128 AND" + whereSql
                    + " AND D.DOWNLOAD_STATUS=2 AND M.SINGLE_RECOMMEND!=1 GROUP BY SM.SUB_MODULE_ID ORDER BY SM.DEFAULT_ORDER";
        } else if (moduleType == 32) {
            if (category == null || category == Category.NON_EXIST) {
                return null;
            }
            String versionOrder;
            if (category.hasMultiSubCategory()) {
                if (category == Category.STICKER) {
                    versionOrder = "SC.DOWNLOAD_TIME DESC,D.DOWNLOAD_TIME DESC";
                } else {
                    versionOrder = "SC.SUB_CATEGORY_ID,D.DOWNLOAD_TIME DESC";
                }
            } else {
                versionOrder = "D.DOWNLOAD_TIME DESC";
            }
            return "SELECT " + MelteNorDbHelper.getInstance().getColumnProjection(SubModuleEntity.class, CategoryEntity.class, category.getSubCategoryClass(), category.getMaterialClass()) +
                    " FROM " + MelteNorDbHelper.getInstance().buildSelectJoinSql(SubModuleEntity.class, CategoryEntity.class, category.getSubCategoryClass(), category.getMaterialClass()) +
                    " WHERE " + whereSql
                    + " AND M.MATERIAL_ID=D.MATERIAL_ID AND SM.SUB_MODULE_ID=C.SUB_MODULE_ID AND C.CATEGORY_ID=SC.CATEGORY_ID AND SC.SUB_CATEGORY_ID=M.SUB_CATEGORY_ID"
                    + " AND SM.SUB_MODULE_ID=" + lastSelectedId + " AND D.DOWNLOAD_STATUS=2"
                    + " AND SC.CATEGORY_TAG!=128"
                    + " ORDER BY " + versionOrder;
        } else if (moduleType == 64) {
            if (category == null || category == Category.NON_EXIST) {
                return null;
            }
            String columns = MelteNorDbHelper.getInstance().getColumnProjection(SubModuleEntity.class, CategoryEntity.class, category.getSubCategoryClass(), category.getMaterialClass(), UserEntity.class);
            String joinSql = MelteNorDbHelper.getInstance().buildSelectJoinSql(SubModuleEntity.class, CategoryEntity.class, category.getSubCategoryClass(), category.getMaterialClass())
                    + " LEFT JOIN USER U ON SC.USER_ID=U.USER_ID";
            // Ids 9113 and 9502 skip these branches and use the resource-ordered list at the end.
            if (lastSelectedId != 9113L && lastSelectedId != 9502L) {
                if (category.hasMultiSubCategory()) {
                    if (category == Category.STICKER) {
                        return "SELECT " + columns + " FROM " + joinSql
                                + " WHERE ((SC.STATUS=0 AND M.STATUS=0 AND (SC.RECOMMEND_TYPE>0 OR M.MATERIAL_TAG=0) AND SC.DOWNLOAD_STATUS!=-1) OR D.DOWNLOAD_STATUS=2 OR M.IS_ONLINE=0)  AND (SM.SUB_MODULE_ID="
                                + lastSelectedId + " OR C.CATEGORY_ID=" + lastSelectedId + ") AND " + whereSql
                                + " AND SM.SUB_MODULE_ID=C.SUB_MODULE_ID AND C.CATEGORY_ID=SC.CATEGORY_ID AND SC.SUB_CATEGORY_ID=M.SUB_CATEGORY_ID ORDER BY C.DEFAULT_ORDER,SC.SUB_CATEGORY_SORT DESC,SC.DEFAULT_ORDER DESC,MS_USER_ORDER,M.MATERIAL_SORT DESC";
                    }
                    return "SELECT " + columns + " FROM " + joinSql
                            + " WHERE ((SC.STATUS=0 AND M.STATUS=0) OR D.DOWNLOAD_STATUS=2)  AND (SM.SUB_MODULE_ID="
                            + lastSelectedId + " OR C.CATEGORY_ID=" + lastSelectedId + ") AND " + whereSql
                            + " AND SM.SUB_MODULE_ID=C.SUB_MODULE_ID AND C.CATEGORY_ID=SC.CATEGORY_ID AND SC.SUB_CATEGORY_ID=M.SUB_CATEGORY_ID ORDER BY C.DEFAULT_ORDER,SC.SUB_CATEGORY_SORT DESC,SC.DEFAULT_ORDER DESC,MS_USER_ORDER,M.DEFAULT_ORDER";
                }
                long subModuleId = category.getSubModuleId();
                // Ranks each row into a group: for the advanced-filter submodule bundled rows rank
                // 1 ahead of tag 0, while other submodules put tag 0 first and bundled second. Tag
                // 128 is tested first, so a tag 128 row ranks 4 whatever its material tag.
                String versionOrder = subModuleId == SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId()
                        ? "(CASE WHEN SC.CATEGORY_TAG=128 THEN 4 WHEN M.MATERIAL_TAG=0 THEN 2 WHEN M.MATERIAL_TAG=2 THEN 3 WHEN M.IS_ONLINE=0 THEN 1 ELSE 5 END)"
                        : "(CASE WHEN SC.CATEGORY_TAG=128 THEN 4 WHEN M.MATERIAL_TAG=0 THEN 1 WHEN M.MATERIAL_TAG=2 THEN 3 WHEN M.IS_ONLINE=0 THEN 2 ELSE 5 END)";
                String materialWhere;
                String statusOrder;
                // Submodules outside this list only show bundled, tag 0 or downloaded materials,
                // with hidden rows newest STATUS_TIME first. Listed submodules drop that filter,
                // keep tag 128 subcategories only when downloaded, and put hidden rows after
                // visible ones.
                if (subModuleId != SubModule.MQQ_MUSIC.getSubModuleId()
                        && subModuleId != SubModule.MQQ_MATERIAL.getSubModuleId()
                        && subModuleId != SubModule.CAMERA_STICKER.getSubModuleId()
                        && subModuleId != SubModule.MAKEUP.getSubModuleId()
                        && subModuleId != SubModule.MAGIC_PHOTO.getSubModuleId()
                        && subModuleId != SubModule.VIDEO_EDIT_FILTER.getSubModuleId()
                        && subModuleId != SubModule.VIDEO_EDIT_SCENE.getSubModuleId()
                        && subModuleId != SubModule.VIDEO_EDIT_TRANSLATION.getSubModuleId()
                        && subModuleId != SubModule.VIDEO_EDIT_TEXT.getSubModuleId()
                        && subModuleId != SubModule.CUTOUT_IMG.getSubModuleId()) {
                    materialWhere = "(M.IS_ONLINE=0 OR M.MATERIAL_TAG=0 OR D.DOWNLOAD_STATUS=2) AND";
                    statusOrder = "(CASE WHEN M.STATUS=1 THEN M.STATUS_TIME END) DESC,(CASE WHEN M.IS_ONLINE=0 THEN M.DEFAULT_ORDER END),(CASE WHEN M.MATERIAL_TAG=0 THEN M.MATERIAL_SORT END) DESC,(CASE WHEN M.IS_ONLINE!=0 AND M.MATERIAL_TAG!=0 THEN  D.DOWNLOAD_TIME END) DESC";
                } else {
                    materialWhere = "(SC.CATEGORY_TAG!=128 OR (SC.CATEGORY_TAG=128 AND D.DOWNLOAD_STATUS=2)) AND";
                    statusOrder = "(CASE WHEN SC.STATUS=1 OR M.STATUS=1 THEN 1 ELSE 0 END),(CASE WHEN M.STATUS=1 THEN M.STATUS_TIME END) DESC,(CASE WHEN M.IS_ONLINE=0 THEN M.DEFAULT_ORDER END),(CASE WHEN M.IS_ONLINE!=0 THEN M.MATERIAL_SORT END) DESC";
                }
                return "SELECT " + columns + " FROM " + joinSql
                        + " WHERE ((SC.STATUS=0 AND M.STATUS=0) OR D.DOWNLOAD_STATUS=2 OR M.IS_ONLINE=0) AND "
                        + materialWhere + " (SM.SUB_MODULE_ID=" + lastSelectedId + " OR C.CATEGORY_ID=" + lastSelectedId + ") AND " + whereSql
                        + " AND SM.SUB_MODULE_ID=C.SUB_MODULE_ID AND C.CATEGORY_ID=SC.CATEGORY_ID AND SC.SUB_CATEGORY_ID=M.SUB_CATEGORY_ID ORDER BY C.DEFAULT_ORDER,SC.STATUS,"
                        + versionOrder + "," + statusOrder;
            }
            // 内置素材按资源中配置的顺序排序
            String[] builtTutorial;
            if (lastSelectedId == 9113L) {
                builtTutorial = BaseApplication.getBaseApplication().getResources().getStringArray(R.array.build_puzzle_filter);
            } else {
                builtTutorial = BaseApplication.getBaseApplication().getResources().getStringArray(R.array.buildin_video_import_filters);
            }
            // Builds the IN list and a CASE order from the resource array, e.g. ["31","47"] gives
            // IN (31,47) and CASE M.MATERIAL_ID WHEN 31 THEN 0 WHEN 47 THEN 1 END, so rows follow
            // the array order.
            StringBuilder ids = null, orders = new StringBuilder("CASE M.MATERIAL_ID");
            for (int i = 0; i < builtTutorial.length; i++) {
                String id = builtTutorial[i];
                if (ids == null) {
                    ids = new StringBuilder("" + id);
                } else {
                    ids.append(",").append(id);
                }
                orders.append(" WHEN ")
                        .append(id)
                        .append(" THEN ")
                        .append(i);
            }
            orders.append(" END");
            return "SELECT " + columns + " FROM " + joinSql
                    + " WHERE M.MATERIAL_ID IN (" + ids + ")"
                    + " AND SM.SUB_MODULE_ID=C.SUB_MODULE_ID AND C.CATEGORY_ID=SC.CATEGORY_ID AND SC.SUB_CATEGORY_ID=M.SUB_CATEGORY_ID"
                    + " ORDER BY " + orders;
        }
        return null;
    }

    /**
     * True when a submodule with IS_NEW has a LATEST_ID above its stored "<id>LastId", or else
     * when a subcategory with IS_MATERIAL_CENTER_NEW has an UPDATED_AT above its stored value.
     * Example: LATEST_ID 45 against stored 40 gives true, and the subcategory query is then
     * skipped. updateLastIdCache raises those stored values, which turns the result false for ids
     * already seen.
     */
    private static boolean hasNewInnerMaterials() {
        boolean hasNew = false;
        Cursor cursor = null;
        try {
            cursor = MelteNorDbHelper.getInstance().query(
                    "SELECT SUB_MODULE_ID,LATEST_ID,IS_NEW FROM SUB_MODULE");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isNew = cursor.getInt(2) > 0;
                    if (isNew) {
                        long sb = cursor.getLong(0);
                        long maxId = cursor.getLong(1);
                        if (sb > 0 && maxId > 0 && maxId > PrefsHelper.getLong("MelteNorTable",
                                String.format(Locale.ENGLISH, "%dLastId", sb),
                                0L)) {
                            hasNew = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        if (hasNew) {
            return true;
        }
        try {
            cursor = MelteNorDbHelper.getInstance().query(
                    "SELECT SUB_CATEGORY_ID,UPDATED_AT,IS_MATERIAL_CENTER_NEW FROM SUBCATEGORY");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isNew = cursor.getInt(2) > 0;
                    if (isNew) {
                        long sc = cursor.getLong(0);
                        long updateAt = cursor.getLong(1);
                        if (sc > 0 && updateAt > 0 && updateAt > PrefsHelper.getLong("MelteNorTable",
                                String.format(Locale.ENGLISH, "%dLastId", sc),
                                0L)) {
                            hasNew = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return hasNew;
    }
}
