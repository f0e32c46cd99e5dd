/*
 * Holds process-wide static state and lookup tables for the avatar editor: numeric type ids,
 * setting maps, material indexes and the parsed personal-data bean. The position, adjust and
 * face-feature settings are maps of maps keyed by AppConfig.retryLimit, so every getter and putter
 * works on whichever inner map matches that value at call time. loadPersonalData must run before
 * getPositionsForCategory, putDefaultPositionSettings or initDefaults can produce anything,
 * because they yield empty results while personalData is null. Translation methods map between
 * category ids, JalroTroPosition values and type ids, and two helpers load bundled icons through
 * Glide with a cross-fade.
 */
package com.renvozo.app.meitucamera.mengqiqi.constant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.bean.JalroTroPersonalDataBean;
import com.renvozo.app.meitucamera.bean.FaceUploadBean;
import com.renvozo.ar.JalroTroHelper;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraJalroTroMaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.JalroTroExtraInfoBean;
import com.renvozo.meitupic.meltenor.core.entities.MaterialCacheUtils;
import com.renvozo.mtxx.global.config.AppConfig;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.jalrotro.fragment.JalroTroAdjustFragment;
import app.jalrotro.fragment.JalroTroMaterialSelectorFragment2;

import frame.GlideRequestsFactory;

import com.renvozo.debug.Logger;

/**
 * faceQ相关常量
 */
public class JalroTroConstant {

    public static String cameraCategoryName = "相机拍摄";
    /**
     * Sub-category ids; isMaterialSubCategory accepts only these three, and
     * cacheSubCategoryMaterials groups entities under them.
     */
    public static int faceSkinCategoryId = 2111501;
    public static int eyeballCategoryId = 2111502;
    public static int mouthSkinCategoryId = 2111503;
    public static int defaultModeId = 1031;
    /**
     * Type ids, written as decimal strings, become keys in the setting maps and are compared
     * against material ids in isSpecialMaterial and getPositionForMaterial; ids ending in 000,
     * such as 2101000, shrink to 2101 through trimTrailingZeros.
     */
    public static int suitTypeId = 2101000;
    public static int hairTypeId = 2102201;
    public static int mustacheTypeId = 2102202;
    public static int clothesTypeId = 2103000;
    public static int hatTypeId = 2104301;
    public static int glassesTypeId = 2104303;
    public static int earringsTypeId = 2104304;
    public static int necklaceTypeId = 2104305;
    public static int arTypeId = 2104307; // 虚拟面具
    public static int nosesTypeId = 2104308; // 鼻饰
    public static int backgroundTypeId = 2105000;
    public static int faceTypeId = 2107000;
    public static int eyeTypeId = 2108000;
    public static int eyebrowTypeId = 2109000;
    public static int mouthTypeId = 2110000;
    public static int noseTypeId = 2113000;
    public static int foreheadWrinkleTypeId = 2112404;
    public static int eyeWrinkleTypeId = 2112405;
    public static int mouthWrinkleTypeId = 2112406;
    public static int invalidId = 9999;

    public static FaceUploadBean uploadBean;//作品上传bean

    public static MTJalroTroRaceMode raceMode = MTJalroTroRaceMode.MTJalroTroRaceMode_DEFAULT;

    @SuppressLint("HashMapInitialCapacity")
    public static HashMap<String, String> settingsMap = new HashMap<>();

    /**
     * Inner maps hold type-id string to chosen material-id string; the outer key is
     * AppConfig.retryLimit, read again on every access.
     */
    @SuppressLint("HashMapInitialCapacity")
    private static HashMap<Integer, HashMap<String, String>> positionSettings = new HashMap<>();
    /**
     * Same layout as positionSettings, used for the face-part entries written by initDefaults and
     * putAdjustSetting.
     */
    @SuppressLint("HashMapInitialCapacity")
    private static HashMap<Integer, HashMap<String, String>> adjustSettings = new HashMap<>();
    /**
     * Given its one default entry by initDefaults.
     */
    @SuppressLint("HashMapInitialCapacity")
    public static HashMap<String, String> musicSettings = new HashMap<>();

    /**
     * Per AppConfig.retryLimit feature values; an absent inner map makes getFaceFeatureSettings
     * build defaults instead.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, HashMap<String, String>> faceFeatureSettings = new HashMap<>(8);
    public static String TAG = "JalroTroConstant";

    @SuppressLint("HashMapInitialCapacity")
    public static HashMap<Integer, SparseArray<JalroTroAdjustFragment.FaceValues>> jalroTroModelCache = new HashMap<>();

    /**
     * Written by setExtraInfo under the current AppConfig.retryLimit value.
     */
    @SuppressLint("HashMapInitialCapacity")
    private static HashMap<Integer, JalroTroExtraInfoBean> extraInfoMap = new HashMap<>();

    public static CameraJalroTroMaterialEntity currentMaterialEntity;

    public static int maxCount = 10;

    /**
     * Set to true as a side effect of getPositionsForCategory when the loaded race value is 2; no
     * method in this class sets it back to false.
     */
    public static boolean isBlackRace = false;

    /**
     * 初始化默认值
     */
    public static void initDefaults() {
        // Needs personalData already loaded; otherwise getPositionsForCategory returns empty lists
        // and no position defaults are written.
        putDefaultPositionSettings();
        // Empties the current inner adjust map in place, or leaves it absent, so after the five
        // puts below it holds exactly these defaults.
        clearAdjustSettings(false);
        // Each key is the type id as a decimal string, e.g. faceTypeId gives "2107000", mapped to
        // the default material id as a string.
        putAdjustSetting(faceTypeId + "", JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID + "");
        putAdjustSetting(eyeTypeId + "", JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID + "");
        putAdjustSetting(eyebrowTypeId + "", JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID + "");
        putAdjustSetting(mouthTypeId + "", JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID + "");
        putAdjustSetting(noseTypeId + "", JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID + "");
        musicSettings.put("音乐","录音");
    }

    /**
     * Overwrites any earlier extra info stored for the same AppConfig.retryLimit value.
     */
    public static void setExtraInfo(JalroTroExtraInfoBean extraInfo){
        extraInfoMap.put(AppConfig.retryLimit,extraInfo);
    }

    /**
     * True for any material in the JALROTRO_FEATURE_OTHER category, or whose id equals one of
     * seven type ids regardless of category; e.g. (any category, 2104303) is true, while
     * hairTypeId 2102201 is not among them and gives false unless the category matches.
     */
    public static boolean isSpecialMaterial(long categoryId,long materialId){
        return  (categoryId == Category.JALROTRO_FEATURE_OTHER.getCategoryId())
                || materialId == mustacheTypeId || materialId == JalroTroConstant.hatTypeId
                || materialId == glassesTypeId || materialId == earringsTypeId || materialId == necklaceTypeId
                || materialId == arTypeId ||materialId == nosesTypeId;
    }

    /**
     * Rebuilds the grouping from scratch: entities whose sub-category is one of the three skin ids
     * are appended to that sub-category's list in input order, and all others are skipped. Empty
     * input leaves the map empty; a null list throws.
     */
    public static void cacheSubCategoryMaterials(List<MaterialEntity> list){
        subCategoryMaterials.clear();
        for (MaterialEntity entity : list){
            if (isMaterialSubCategory(entity.getSubCategoryId())){
                // Returns the stored list when present, so the add mutates it directly; for the
                // first entity of a sub-category it returns a new list that the put below
                // registers.
                ArrayList<MaterialEntity> entities = getSubCategoryMaterials(entity.getSubCategoryId());
                entities.add(entity);
                subCategoryMaterials.put(entity.getSubCategoryId(),entities);
            }
        }
    }

    /**
     * Sub-category id to its materials, filled only by cacheSubCategoryMaterials.
     */
    @SuppressLint("HashMapInitialCapacity")
    public static HashMap<Long, ArrayList<MaterialEntity>> subCategoryMaterials = new HashMap<>();

    private static Gson gson = GsonHolder.get();

    public static boolean isMaterialSubCategory(long subCategoryId) {
        return subCategoryId == faceSkinCategoryId || subCategoryId == eyeballCategoryId || subCategoryId == mouthSkinCategoryId;
    }

    /**
     * Starts from getFaceFeatureSettings, so the first put for a retryLimit value stores the full
     * default map plus this entry; later puts modify that stored map.
     */
    public static void putFaceFeatureSetting(String key, String value) {
        HashMap<String, String> map = getFaceFeatureSettings();
        map.put(key, value);
        faceFeatureSettings.put(AppConfig.retryLimit,map);
    }

    /**
     * Parses the entity's extra-info JSON and maps every listed suit material id to this entity,
     * so getSuitMaterial finds the suit from any of its ids. Malformed JSON, a null parse result
     * or a null id list throws inside the try and is ignored; ids already indexed before a
     * mid-loop failure stay in the map.
     */
    public static void indexSuitMaterials(CameraJalroTroMaterialEntity materialEntity) {
        try {
            List<Long> ids = gson.fromJson(materialEntity.getExtraInfo(), JalroTroExtraInfoBean.class).getSuit_material_ids();
            for (long id : ids) {
                suitMaterialMap.put(id, materialEntity);
            }
        } catch (Exception e) {
            // 扩展属性无法解析时忽略
        }
    }

    /**
     * Fetches or creates the current inner map, adds the entry and stores the map back; the
     * put-back is what makes a newly created map persist.
     */
    public static void putPositionSetting(String key, String value) {
        HashMap<String, String> map = getPositionSettings();
        map.put(key, value);
        positionSettings.put(AppConfig.retryLimit,map);
    }

    /**
     * Same parsing as indexSuitMaterials, but fills materialEntityMap, which getMaterialEntity and
     * removeMaterialEntity address by a MaterialEntity's material id.
     */
    public static void indexMaterialEntities(CameraJalroTroMaterialEntity materialEntity) {  // 存储素材items(物品、产品)
        try {
            List<Long> ids = gson.fromJson(materialEntity.getExtraInfo(), JalroTroExtraInfoBean.class).getSuit_material_ids();
            for (long id : ids){
                materialEntityMap.put(id, materialEntity);
            }
        } catch (Exception e){
            // 扩展属性无法解析时忽略
        }
    }

    /**
     * Storing the map back matters only when getAdjustSettings just created it; an existing map is
     * already updated in place.
     */
    public static void putAdjustSetting(String key, String value) {
        HashMap<String, String> map = getAdjustSettings();
        map.put(key, value);
        adjustSettings.put(AppConfig.retryLimit,map);
    }

    /**
     * Loads one of five bundled feature icons and returns true, or returns false and leaves
     * iconView untouched for any other category, so the caller can supply another image.
     */
    public static boolean loadFeatureIcon(Context context, long categoryId,ImageView iconView){
        if (categoryId ==  Category.JALROTRO_FEATURE_FACE.getCategoryId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__jalrotro_smart_face).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        } else if (categoryId == Category.JALROTRO_FEATURE_EYE.getCategoryId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__jalrotro_smart_eye).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        } else if (categoryId == Category.JALROTRO_FEATURE_EYEBROW.getCategoryId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__jalrotro_smart_eyebrow).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        } else if (categoryId == Category.JALROTRO_FEATURE_NOSE.getCategoryId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__jalrotro_smart_noses).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        } else if (categoryId == Category.JALROTRO_FEATURE_MOUTHES.getCategoryId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__jalrotro_smart_mouthes).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        }
        return false;
    }

    /**
     * Same pattern for material positions; EARRINGS, NECKLACE and AR share one generic drawable,
     * and unmatched type ids return false.
     */
    public static boolean loadPositionDefaultIcon(Context context, long typeId,ImageView iconView){
        if (typeId == JalroTroHelper.JalroTroPosition.SUIT.getTypeId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__icon_jalrotro_default_suit).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        } else if (typeId == JalroTroHelper.JalroTroPosition.HAIR.getTypeId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__icon_jalrotro_default_hair).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        } else if (typeId == JalroTroHelper.JalroTroPosition.MUSTACHE.getTypeId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__icon_jalrotro_default_huzi).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        } else if (typeId == JalroTroHelper.JalroTroPosition.CLOTHES.getTypeId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__icon_jalrotro_default_clothes).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        } else if (typeId == JalroTroHelper.JalroTroPosition.HAT.getTypeId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__icon_jalrotro_default_hat).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        } else if (typeId == JalroTroHelper.JalroTroPosition.FAGU.getTypeId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__icon_jalrotro_default_faku).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        } else if (typeId == JalroTroHelper.JalroTroPosition.GLASSES.getTypeId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__icon_jalrotro_default_eye).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        } else if (typeId == JalroTroHelper.JalroTroPosition.EARRINGS.getTypeId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__icon_jalrotro_default_other).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        } else if (typeId == JalroTroHelper.JalroTroPosition.NECKLACE.getTypeId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__icon_jalrotro_default_other).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        } else if (typeId == JalroTroHelper.JalroTroPosition.AR.getTypeId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__icon_jalrotro_default_other).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        } else if (typeId == JalroTroHelper.JalroTroPosition.BG.getTypeId()){
            GlideRequestsFactory.with(context).load(R.drawable.meitu_camera__icon_jalrotro_default_bg).transition(DrawableTransitionOptions.withCrossFade()).into(iconView);
            return true;
        }
        return false;
    }

    /**
     * Removes exactly one trailing "000", not every zero: "2101000" becomes "2101", "2000000"
     * becomes "2000", and "2102201" is returned unchanged. A null value throws.
     */
    public static String trimTrailingZeros(String value) { // 去除尾部的'000'
        return value.endsWith("000") ? value.substring(0, value.length()-3) : value;
    }

    /**
     * Maps a JalroTroPosition type id to the matching type-id constant, returning 0 when nothing
     * matches, for example for FACESKIN or NONE.
     */
    public static long getMaterialIdForPosition(int position) { // 获取单品type_id
        if (position == JalroTroHelper.JalroTroPosition.HAIR.getTypeId()) {
            return JalroTroConstant.hairTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.MUSTACHE.getTypeId()) {
            return JalroTroConstant.mustacheTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.HAT.getTypeId()) {
            return JalroTroConstant.hatTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.FAGU.getTypeId()) {
            return JalroTroConstant.hatTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.GLASSES.getTypeId()) {
            return JalroTroConstant.glassesTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.EARRINGS.getTypeId()) {
            return JalroTroConstant.earringsTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.NECKLACE.getTypeId()) {
            return JalroTroConstant.necklaceTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.AR.getTypeId()) {
            return JalroTroConstant.arTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.SUIT.getTypeId()) {
            return JalroTroConstant.suitTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.CLOTHES.getTypeId()) {
            return JalroTroConstant.clothesTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.BG.getTypeId()) {
            return JalroTroConstant.backgroundTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.FACE.getTypeId()) {
            return JalroTroConstant.faceTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.EYE.getTypeId()) {
            return JalroTroConstant.eyeTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.EYEBROW.getTypeId()) {
            return JalroTroConstant.eyebrowTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.NOSE.getTypeId()) {
            return JalroTroConstant.noseTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.MOUTH.getTypeId()) {
            return JalroTroConstant.mouthTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.NOSES.getTypeId()) {
            return JalroTroConstant.nosesTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.WRINKLE_EYE.getTypeId()) {
            return JalroTroConstant.eyeWrinkleTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.WRINKLE_FOREHEAD.getTypeId()) {
            return JalroTroConstant.foreheadWrinkleTypeId;
        } else if (position == JalroTroHelper.JalroTroPosition.WRINKLE_MOUTH.getTypeId()) {
            return JalroTroConstant.mouthWrinkleTypeId;
        }
        return 0;
    }

    /**
     * Each if below tests a different category, so at most one block adds positions, and an
     * unknown category yields an empty list.
     */
    public static ArrayList<Integer> getPositionsForCategory(long categoryId) { // 获取类别id下各个type_id
        ArrayList<Integer> jalroTroPositions = new ArrayList<>();
        if (personalData == null){ // null时避免出错
            return jalroTroPositions;
        }
        if (personalData.getRace() != null) {
            personalData.getRace().getRace();
        }

        if (categoryId == Category.JALROTRO_MATERIAL_SUIT.getCategoryId()) {
            jalroTroPositions.add(JalroTroHelper.JalroTroPosition.SUIT.getTypeId()); // 不根据personalData,直接设置
        }

        if (categoryId == Category.JALROTRO_MATERIAL_HAIR.getCategoryId()) {
            jalroTroPositions.add(JalroTroHelper.JalroTroPosition.HAIR.getTypeId());
            // Mustache is offered only when its type converts to a number above zero.
            if (personalData.getMustache() != null) {
                if (0 < Double.valueOf(personalData.getMustache().getType())) {
                    jalroTroPositions.add(JalroTroHelper.JalroTroPosition.MUSTACHE.getTypeId());
                }
            }
        }

        if (categoryId == Category.JALROTRO_MATERIAL_CLOTHES.getCategoryId()) {
            jalroTroPositions.add(JalroTroHelper.JalroTroPosition.CLOTHES.getTypeId());
        }

        if (categoryId == Category.JALROTRO_MATERIAL_ACCESSORIES.getCategoryId()) {
            if (personalData.getHat() != null
                    && personalData.getHat().getType() > 0) { // 默认值为NULL，需要判断不为NULL
                // Hat types above 0 and below 10 give HAT, exactly 10 gives FAGU; e.g. type 3 adds
                // HAT, 10 adds FAGU, and 12 adds nothing.
                if (personalData.getHat().getType() < 10) {
                    jalroTroPositions.add(JalroTroHelper.JalroTroPosition.HAT.getTypeId());
                }
                if (personalData.getHat().getType() == 10) {
                    jalroTroPositions.add(JalroTroHelper.JalroTroPosition.FAGU.getTypeId());
                }
            }
            // Glasses need a type above zero; no earrings, necklace or AR positions are added
            // here.
            if (personalData.getGlasses() != null && personalData.getGlasses().getType() > 0) {
                jalroTroPositions.add(JalroTroHelper.JalroTroPosition.GLASSES.getTypeId());
            }
        }

        if (categoryId == Category.JALROTRO_MATERIAL_BACKGROUND.getCategoryId()) {
            jalroTroPositions.add(JalroTroHelper.JalroTroPosition.BG.getTypeId());
        }

        // Runs for every category once personalData is non-null, so any call can raise the
        // isBlackRace flag.
        if (personalData.getRace() != null && personalData.getRace().getRace() == 2) {
            isBlackRace = true;
        }
        return jalroTroPositions;
    }

    /**
     * Returns the live stored list when present, so caller changes show up in the cache; otherwise
     * a new empty list that is not stored.
     */
    public static ArrayList<MaterialEntity> getSubCategoryMaterials(long subCategoryId){
        if (subCategoryMaterials.containsKey(subCategoryId)){
            return subCategoryMaterials.get(subCategoryId);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the stored map for the current AppConfig.retryLimit, or builds a defaults map
     * without storing it: ten sliders at "0" plus eye and eyebrow colour at the default material
     * id, and when retryLimit is 11 also two nose sliders and lip colour, giving 15 entries
     * instead of 12. Edits to that fresh map are lost unless putFaceFeatureSetting stores it.
     */
    @SuppressLint("HashMapInitialCapacity")
    public static HashMap<String, String> getFaceFeatureSettings() {
        HashMap<String, String> map = faceFeatureSettings.get(AppConfig.retryLimit);
        if (map == null) {
            map = new HashMap<>();
            map.put("脸型宽窄", "0");
            map.put("眼睛高低", "0");
            map.put("眉毛高低", "0");
            map.put("嘴巴高低", "0");
            map.put("脸型长短", "0");
            map.put("眼睛大小", "0");
            map.put("眉毛粗细", "0");
            map.put("嘴巴大小", "0");
            map.put("眼睛远近", "0");
            map.put("眉毛远近", "0");
            if (AppConfig.retryLimit == 11){
                map.put("鼻子大小", "0");
                map.put("鼻子高低", "0");
            }
            map.put("眼睛颜色", JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID + "");
            map.put("眉毛颜色", JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID + "");
            if (AppConfig.retryLimit == 11) {
                map.put("嘴唇颜色", JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID + "");
            }
        }
        return map;
    }
    /**
     * Suit material id to its suit entity, filled by indexSuitMaterials.
     */
    @SuppressLint({"UseSparseArrays", "HashMapInitialCapacity"})
    public static HashMap<Long, CameraJalroTroMaterialEntity> suitMaterialMap = new HashMap<>(); // 成套素材
    /**
     * Null whenever the id was never indexed.
     */
    public static CameraJalroTroMaterialEntity getSuitMaterial(long typeId) { // 可能返回null
        return suitMaterialMap.get(typeId);
    }

    public static JalroTroAdjustFragment.FaceValues defaultResult = new JalroTroAdjustFragment.FaceValues();
    @SuppressLint({"UseSparseArrays", "HashMapInitialCapacity"})
    private static HashMap<Long, CameraJalroTroMaterialEntity> materialEntityMap = new HashMap<>();

    /**
     * Keyed by entity.getMaterialId(); a null entity throws.
     */
    public static CameraJalroTroMaterialEntity getMaterialEntity(MaterialEntity entity){ // 可能返回null
        return materialEntityMap.get(entity.getMaterialId());
    }

    /**
     * Like getFaceFeatureSettings, but the fallback is an empty map; it is not stored, so entries
     * persist only through putPositionSetting.
     */
    public static HashMap<String, String> getPositionSettings() {
        HashMap<String, String> map = positionSettings.get(AppConfig.retryLimit);
        if (map == null) {
            map = new HashMap<>(10);
        }
        return map;
    }

    private static JalroTroPersonalDataBean personalData;

    /**
     * Reads the personal-info file for type line by line into one string, dropping line breaks,
     * then parses it with Gson into personalData. personalData is cleared first, so a failed load
     * never leaves the previous bean in place.
     */
    public static void loadPersonalData(int type) {
        personalData = null;
        StringBuilder jalrotroPersonalGson = new StringBuilder();
        try {
            InputStream inputStream = new FileInputStream(MaterialCacheUtils
                    .getPersonalInfoPath(type));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                jalrotroPersonalGson.append(line);
            }
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (Exception e) {
            Logger.error(TAG, "getPersonalGson e" + e);
            e.printStackTrace();
        }

        // Outside the try, so a JSON syntax error propagates to the caller with personalData still
        // null.
        personalData = GsonHolder.get().fromJson(jalrotroPersonalGson.toString(), JalroTroPersonalDataBean.class);
        Logger.log(TAG, "getPersonalGson mJalroTroPersonalDataBean" + personalData);
    }

    /**
     * Single-position categories map to their position from the category alone, while accessories,
     * hair and the other-feature category also need a type id in materialId. Anything unmatched,
     * e.g. the hair category with glassesTypeId, returns NONE.
     */
    public static JalroTroHelper.JalroTroPosition getPositionForMaterial(long categoryId, long materialId) {
        if (categoryId == Category.JALROTRO_MATERIAL_SUIT.getCategoryId()) {
            return JalroTroHelper.JalroTroPosition.SUIT;
        } else if (categoryId == Category.JALROTRO_MATERIAL_ACCESSORIES.getCategoryId()) {
            if (materialId == earringsTypeId) {
                return JalroTroHelper.JalroTroPosition.EARRINGS;
            } else if (materialId == glassesTypeId) {
                return JalroTroHelper.JalroTroPosition.GLASSES;
            } else if (materialId == hatTypeId) {
                return JalroTroHelper.JalroTroPosition.HAT;
            } else if (materialId == necklaceTypeId) {
                return JalroTroHelper.JalroTroPosition.NECKLACE;
            } else if (materialId == arTypeId) {
                return JalroTroHelper.JalroTroPosition.AR;
            } else if (materialId == nosesTypeId) {
                return JalroTroHelper.JalroTroPosition.NOSES;
            }
        } else if (categoryId == Category.JALROTRO_MATERIAL_CLOTHES.getCategoryId()) {
            return JalroTroHelper.JalroTroPosition.CLOTHES;
        } else if (categoryId == Category.JALROTRO_MATERIAL_HAIR.getCategoryId()) {
            if (materialId == hairTypeId) {
                return JalroTroHelper.JalroTroPosition.HAIR;
            } else if (materialId == mustacheTypeId) {
                return JalroTroHelper.JalroTroPosition.MUSTACHE;
            }
        } else if (categoryId == Category.JALROTRO_MATERIAL_BACKGROUND.getCategoryId()) {
            return JalroTroHelper.JalroTroPosition.BG;
        } else if (categoryId == Category.JALROTRO_FEATURE_FACE.getCategoryId()) {
            return JalroTroHelper.JalroTroPosition.FACE;
        } else if (categoryId == Category.JALROTRO_FEATURE_EYE.getCategoryId()) {
            return JalroTroHelper.JalroTroPosition.EYE;
        } else if (categoryId == Category.JALROTRO_FEATURE_EYEBROW.getCategoryId()) {
            return JalroTroHelper.JalroTroPosition.EYEBROW;
        } else if (categoryId == Category.JALROTRO_FEATURE_MOUTHES.getCategoryId()) {
            return JalroTroHelper.JalroTroPosition.MOUTH;
        } else if (categoryId == Category.JALROTRO_FEATURE_SKIN.getCategoryId()) {
            return JalroTroHelper.JalroTroPosition.FACESKIN;
        } else if (categoryId == Category.JALROTRO_FEATURE_OTHER.getCategoryId()) {
            if (materialId == foreheadWrinkleTypeId) {
                return JalroTroHelper.JalroTroPosition.WRINKLE_FOREHEAD;
            } else if (materialId == eyeWrinkleTypeId) {
                return JalroTroHelper.JalroTroPosition.WRINKLE_EYE;
            } else if (materialId == mouthWrinkleTypeId) {
                return JalroTroHelper.JalroTroPosition.WRINKLE_MOUTH;
            }
        } else if (categoryId == Category.JALROTRO_FEATURE_NOSE.getCategoryId()) {
            return JalroTroHelper.JalroTroPosition.NOSE;
        }
        return JalroTroHelper.JalroTroPosition.NONE;
    }


    public enum JalroTroShareType { // 分享类型
        NORMAL
    }

    /**
     * Same fallback rule as getPositionSettings.
     */
    public static HashMap<String, String> getAdjustSettings() { // 调节页设置项
        HashMap<String, String> map = adjustSettings.get(AppConfig.retryLimit);
        if (map == null) {
            map = new HashMap<>(10);
        }
        return map;
    }

    /**
     * Seeds position settings for five material categories: each position returned for a category
     * gets its type-id string mapped to the default material id. Example: with a mustache type
     * above zero, the hair category writes "2102201" and "2102202"; the suit category writes
     * "2101000" once personal data is loaded. Entries under other keys are kept.
     */
    public static void putDefaultPositionSettings() {
        ArrayList<Integer> positionSuits = getPositionsForCategory(Category.JALROTRO_MATERIAL_SUIT.getCategoryId());
        for (int facePosition : positionSuits) {
            putPositionSetting(getMaterialIdForPosition(facePosition) + "", JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID + "");
        }

        ArrayList<Integer> positionHairs = getPositionsForCategory(Category.JALROTRO_MATERIAL_HAIR.getCategoryId());
        for (int facePosition : positionHairs) {
            putPositionSetting(getMaterialIdForPosition(facePosition) + "", JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID + "");
        }

        ArrayList<Integer> positionClothes = getPositionsForCategory(Category.JALROTRO_MATERIAL_CLOTHES.getCategoryId());
        for (int facePosition : positionClothes) {
            putPositionSetting(getMaterialIdForPosition(facePosition) + "", JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID + "");
        }

        ArrayList<Integer> positionAccessories = getPositionsForCategory(Category.JALROTRO_MATERIAL_ACCESSORIES.getCategoryId());
        for (int facePosition : positionAccessories) {
            putPositionSetting(getMaterialIdForPosition(facePosition) + "", JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID + "");
        }

        ArrayList<Integer> positionBgs = getPositionsForCategory(Category.JALROTRO_MATERIAL_BACKGROUND.getCategoryId());
        for (int facePosition : positionBgs) {
            putPositionSetting(getMaterialIdForPosition(facePosition) + "", JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID + "");
        }
    }

    /**
     * Removes from the current inner map; if none exists, the outer map ends up holding null for
     * this key, which getPositionSettings treats like absence.
     */
    public static void removePositionSetting(String key) {
        HashMap<String, String> map = positionSettings.get(AppConfig.retryLimit);
        if (map != null) {
            map.remove(key);
        }
        positionSettings.put(AppConfig.retryLimit,map);
    }

    /**
     * Drops only the index entry for this material id; other ids pointing at the same entity stay.
     */
    public static void removeMaterialEntity(MaterialEntity entity){
        materialEntityMap.remove(entity.getMaterialId());
    }

    /**
     * Same handling as removePositionSetting, for the adjust map.
     */
    public static void removeAdjustSetting(String key) {
        HashMap<String, String> map = adjustSettings.get(AppConfig.retryLimit);
        if (map != null) {
            map.remove(key);
        }
        adjustSettings.put(AppConfig.retryLimit,map);
    }

    /**
     * true drops the maps for every AppConfig.retryLimit value, so the next getFaceFeatureSettings
     * call rebuilds defaults; false empties only the current map in place when one exists, so
     * getFaceFeatureSettings then returns that empty map rather than defaults.
     */
    public static void clearFaceFeatureSettings(boolean isRemove) {
        if (isRemove) {
            faceFeatureSettings.clear();
        } else {
            HashMap<String,String> map = faceFeatureSettings.get(AppConfig.retryLimit);
            if (map != null){
                map.clear();
            }
            faceFeatureSettings.put(AppConfig.retryLimit,map);
        }
    }

    /**
     * Same two modes as clearFaceFeatureSettings, applied to position settings.
     */
    public static void clearPositionSettings(boolean isRemove) {
        if (isRemove) {
            positionSettings.clear();
        } else {
            HashMap<String,String> map = positionSettings.get(AppConfig.retryLimit);
            if (map != null){
                map.clear();
            }
            positionSettings.put(AppConfig.retryLimit,map);
        }
    }

    /**
     * initDefaults calls this with false, emptying only the current adjust map.
     */
    private static void clearAdjustSettings(boolean isRemove) {
        if (isRemove) {
            adjustSettings.clear();
        } else {
            HashMap<String,String> map = adjustSettings.get(AppConfig.retryLimit);
            if (map != null){
                map.clear();
            }
            adjustSettings.put(AppConfig.retryLimit,map);
        }
    }

    /**
     * Codes 0 to 2 are held in type; the race value 2 tested in getPositionsForCategory equals the
     * BLACK code.
     */
    public enum MTJalroTroRaceMode {
        MTJalroTroRaceMode_DEFAULT(0),
        MTJalroTroRaceMode_WHITE(1),
        MTJalroTroRaceMode_BLACK(2);

        int type;

        MTJalroTroRaceMode(int type) {
            this.type = type;
        }

        int getType() {
            return type;
        }
    }
}
