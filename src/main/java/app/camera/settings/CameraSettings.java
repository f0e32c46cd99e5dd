/*
 * Holds the camera and photo-editor settings as static fields, most of them PrefOption or
 * CameraFeatures preference wrappers built once when the class is first loaded. A typical option
 * names the same preferences file and a key string, gives a default, and often adds a list of
 * values and a trailing flag. Several defaults are computed from other options during that static
 * run (the perf levels feed the high/non-high choices and flashModeSetting), so declaration order
 * is part of the logic. Material options pair an AddressableMaterial default with four derived key
 * names, some keys get a suffix picked from AppVersion.versionCode, and the six scene filters come
 * from one helper.
 */
package app.camera.settings;

import app.material.AddressableMaterial;
import app.material.AddressableMaterial.AddressableMaterialPrefs;
import app.material.observer.PrefOption;
import app.shared.AppVersion;
import com.renvozo.library.uxkit.util.codingUtil.IntRange2;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import notch.NotchModelList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Every member is static, so static initializers run top to bottom on first use of the class, and
 * a field that a later initializer reads must stay declared above that initializer.
 */
public class CameraSettings {
    // GPU description (GL renderer) that the camera's GL thread reports, for statistics.
    public static String sGlInfo = "";

    // 是否保留原片
    public static final PrefOption<Boolean> saveOriginalPicture =
            new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera", "key_camera_save_original_picture", Boolean.FALSE);
    /**
     * Three-argument form with file name, key and default only, so there is no value list or
     * trailing flag, unlike arWatermarkEnabled below.
     */
    public static final PrefOption<Boolean> shutterSound =
            new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera", "key_camera_shutter_sound", PrefOption.TRUE_VALUE);

    /**
     * This key lacks the key_camera_ prefix used by most neighbours. The option is found by this
     * exact string, so changing it points the option at a different stored entry.
     */
    public static final PrefOption<Boolean> arWatermarkEnabled = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "add_presented_watermark_for_ar", PrefOption.TRUE_VALUE, true);

    // 拍照照片比例 默认4:3
    private static float previewAspectRatio = 4f / 3f;
    /**
     * Reads previewAspectRatio, which must stay declared above; otherwise Java rejects the illegal
     * forward reference. 4f / 3f gives about 1.333f as the default ratio.
     */
    public static final CameraFeatures.PhotoRatioPref ratioConfig =
            new CameraFeatures.PhotoRatioPref(previewAspectRatio);

    /**
     * Both perf levels default to 0. The initiative options and flashModeSetting below call
     * getInt() and existsInPrefs() on them while the class loads, so these two must stay ahead of
     * those options.
     */
    public static final CameraFeatures.PreviewQualityPref cpuPerfLevel = new CameraFeatures.PreviewQualityPref(0);
    public static final CameraFeatures.PreviewQualityV8050Pref gpuPerfLevel = new CameraFeatures.PreviewQualityV8050Pref(0);
    /**
     * Its default is evaluated once at class load. A cpuPerfLevel of 1 makes it true, and any
     * other level makes it false.
     */
    private static final PrefOption<Boolean> initiativeChooseHigh = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "initiative_choose_high", cpuPerfLevel.getInt() == 1, true);
    /**
     * Default is true only when initiativeChooseHigh is true and also has a stored entry. If that
     * key was never written, the default is false whatever getBoolean returns, so a computed
     * default alone does not carry over.
     */
    public static final PrefOption<Boolean> initiativeChooseHighV8100 = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "initiative_choose_high_v8100", initiativeChooseHigh.getBoolean() && initiativeChooseHigh.existsInPrefs(),
            true);
    /**
     * True when either perf level is 0 and actually stored. With cpuPerfLevel stored as 0, the
     * result is true. When neither level has a stored entry, both halves are false, so the default
     * is false even though both getInt() calls may return 0.
     */
    public static final PrefOption<Boolean> initiativeChooseNonHigh = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "initiative_choose_non_high", (cpuPerfLevel.getInt() == 0 && cpuPerfLevel.existsInPrefs()) || (gpuPerfLevel.getInt() == 0 && gpuPerfLevel.existsInPrefs()),true);
    /**
     * Unlike the options above, its default is a fixed false rather than one derived from other
     * settings.
     */
    public static final PrefOption<Boolean> preV8050PerfCollected = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "preV8050_Perf_collected", Boolean.FALSE,true);
    /**
     * Default is 0 for any device where NotchModelList.isListedModel is set. Otherwise it is 1 if
     * CameraFeatures.isNougatHighRes() holds or either perf level is 1. For example, an unlisted
     * device with cpuPerfLevel 1 gets 1, and one with both levels 0 and no high-res match gets 0.
     */
    public static final CameraFeatures.PreviewQualityV8100Pref flashModeSetting =
            new CameraFeatures.PreviewQualityV8100Pref((!NotchModelList.isListedModel && (CameraFeatures.isNougatHighRes() || cpuPerfLevel.getInt() == 1 || gpuPerfLevel.getInt() == 1))?1:0);
    /**
     * The high and non-high scales use separate keys, so each keeps its own stored value.
     */
    public static final CameraFeatures.ScalePref reviewScaleHigh = new CameraFeatures.ScalePref("key_camera_review_scale_high");
    public static final CameraFeatures.ScalePref reviewScaleNonHigh = new CameraFeatures.ScalePref("key_camera_review_scale_non_high");
    /**
     * Two-argument form: key and default only, with no file name given here, unlike the options
     * that name the shared file.
     */
    public static final PrefOption highPreviewQualityWarning = new PrefOption<>("high_preview_quality_warning", Boolean.valueOf(false));
    /**
     * These two are not final, so the references can be swapped at run time. Both start from
     * "off".
     */
    public static CameraFeatures.FlashModePref currentFrontFlash = new CameraFeatures.FlashModePref("off");
    public static CameraFeatures.FlashModePref currentRearFlash = new CameraFeatures.FlashModePref("off");
    /**
     * The three front-flash options each start at "off" under their own key. Only this one is a
     * TriStatePref; the next two are BinaryStringPref.
     */
    public static final CameraFeatures.TriStatePref meituDeviceFrontFlashLight = new CameraFeatures.TriStatePref("key_camera_meitu_device_front_flash_light","off");
    public static final CameraFeatures.BinaryStringPref meituFrontFlashLight = new CameraFeatures.BinaryStringPref("key_camera_meitu_front_flash_light","off");
    public static final CameraFeatures.BinaryStringPref tempFrontFlashLight = new CameraFeatures.BinaryStringPref("key_camera_temp_front_flash_light","off");
    /**
     * Built from the number 1 only, with no key string passed here.
     */
    public static final CameraFeatures.CameraFacingPref shutterModeSetting = new CameraFeatures.CameraFacingPref(1);
    /**
     * Not final, so code elsewhere may replace this option object. Level 4 is the default, with
     * the flag set.
     */
    public static SkinCareLevelPref skinCareLevel = new SkinCareLevelPref(4, true);
    /**
     * Level -1 with the flag cleared; -1 is the bottom of the same -1..6 scale the level options
     * use.
     */
    public static final SkinCareLevelPref skinCareLevelOff = new SkinCareLevelPref(-1, false);
    /** Beauty levels of pictures from the album and of sticker shots, on the same -1..6 scale. */
    public static final SkinCareLevelPref defaultLayoutSetting = new SkinCareLevelPref("key_camera_image_process_import_layout_level", 4, true);
    /**
     * Sticker layout and sticker skin-care levels share the defaults of defaultLayoutSetting but
     * keep separate keys, so each is stored on its own.
     */
    public static final SkinCareLevelPref stickerLayoutSetting = new SkinCareLevelPref("key_camera_image_process_sticker_layout_level", 4, true);
    public static final SkinCareLevelPref stickerSkinCareLevel = new SkinCareLevelPref("key_camera_image_process_sticker_skin_care_level", 4, true);
    /** Beauty strength of the edit screens: a level (-1..6) or a slider value (0..100). */
    public static final PrefOption<Integer> beautyLevel = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_beauty_level", 4, Collections.unmodifiableList(new IntRange2(-1, 100).toList()), true);
    /**
     * Same range list and default as beautyLevel, but under its own key, so sticker shots and edit
     * screens keep independent strengths.
     */
    public static final PrefOption<Integer> stickerBeautyLevel = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_sticker_beauty_level", 4, Collections.unmodifiableList(new IntRange2(-1, 100).toList()), true);

    /**
     * Smoothing list comes from IntRange2(0, 100) with a default of 50. The list is wrapped
     * unmodifiable, so callers cannot alter the allowed values.
     */
    public static final PrefOption<Integer> beautySmooth = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_beauty_smooth", 50, Collections.unmodifiableList(new IntRange2(0, 100).toList()), true);
    /**
     * The import variant starts at 0 instead of 50 and clears the trailing flag, so imported
     * pictures and camera shots begin with different smoothing.
     */
    public static final PrefOption<Integer> importBeautySmooth = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_import_beauty_smooth", 0, Collections.unmodifiableList(new IntRange2(0, 100).toList()), false);
    /**
     * Skin tone uses a list from IntRange2(-50, 50) with 0 as the default, the middle of that
     * span; the import variant below keeps the same range but clears the flag.
     */
    public static final PrefOption<Integer> skinTune = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_skin_tune", 0, Collections.unmodifiableList(new IntRange2(-50, 50).toList()), true);
    public static final PrefOption<Integer> importSkinTune = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_import_skin_tune", 0, Collections.unmodifiableList(new IntRange2(-50, 50).toList()), false);
    /**
     * Off by default; importBeautyShape further down holds the separate value for imported
     * pictures.
     */
    public static final PrefOption<Boolean> beautyShape = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_beauty_shape", PrefOption.FALSE_VALUE);


    public static final PrefOption<Boolean> cameraFr = new PrefOption("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_camera_fr", PrefOption.TRUE_VALUE);
    public static final PrefOption<Boolean> gridLine = new PrefOption("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_grid_line", PrefOption.FALSE_VALUE);
    /**
     * Declared with the raw PrefOption type, so reads return Object and need a cast at the call
     * site; the default is PrefOption.TRUE_VALUE.
     */
    public static final PrefOption removeAcne = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_remove_acne", PrefOption.TRUE_VALUE);
    /**
     * Two-argument form like highPreviewQualityWarning: key and default only.
     */
    public static final PrefOption<Boolean> importRemoveAcne = new PrefOption("key_camera_image_process_import_remove_acne", PrefOption.FALSE_VALUE);
    public static final PrefOption<Boolean> importBeautyShape = new PrefOption("key_camera_image_process_import_beauty_shape", PrefOption.FALSE_VALUE);

    public static final PrefOption<Boolean> faceChanged = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_face_changed", PrefOption.FALSE_VALUE);
    /**
     * Concatenating two literals makes this a compile-time constant. The "_new2" suffix is part of
     * the stored key, and meihuaFilter builds all five of its key names from it.
     */
    private static final String advancedFilterIdKey = "key_camera_image_process_advanced_filter_id" + "_new2";
    /**
     * Each material takes three ids plus a trailing 0. figureMaterial and otherMaterial share the
     * first two ids and differ only in the third. Ids above Integer.MAX_VALUE, such as
     * 20076291633L, need the L suffix, while 2008607569 fits in an int.
     */
    public static final AddressableMaterial figureMaterial = new AddressableMaterial(2007, 2007629, 20076291633L, 0);
    public static final AddressableMaterial animalMaterial = new AddressableMaterial(2007, 2007605, 20076051068L, 0);
    /**
     * food, scenery and arch materials share the same first two ids and differ only in the third.
     */
    public static final AddressableMaterial foodMaterial = new AddressableMaterial(2008, 2008607, 2008607569, 0);
    public static final AddressableMaterial sceneryMaterial = new AddressableMaterial(2008, 2008607, 2008607977, 0);
    public static final AddressableMaterial archMaterial = new AddressableMaterial(2008, 2008607, 2008607302, 0);
    public static final AddressableMaterial otherMaterial = new AddressableMaterial(2007, 2007629, 20076291628L, 0);
    /**
     * Declared here with the other materials, but none of the filter options in this class uses it
     * as a default.
     */
    public static final AddressableMaterial defaultMaterial = new AddressableMaterial(2007, 2007601, 2007601000, 0);
    /**
     * Pattern shared by the filter options: the material is both the default and the only entry of
     * a singleton list. AddressableMaterialPrefs gets four extra key names made from the main key
     * plus _categoryId, _first, _second and _third, here
     * "key_camera_image_process__figure_categoryId" and so on.
     */
    public static final PrefOption<AddressableMaterial> figureFilter = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process__figure", figureMaterial, Collections.singletonList(figureMaterial),
            new AddressableMaterial.AddressableMaterialPrefs("key_camera_image_process__figure_categoryId",
                    "key_camera_image_process__figure_first", "key_camera_image_process__figure_second", "key_camera_image_process__figure_third"), true);
    /**
     * Same layout as figureFilter, with "animal" in every key name.
     */
    public static final PrefOption<AddressableMaterial> animalFilter = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process__animal", animalMaterial, Collections.singletonList(animalMaterial),
            new AddressableMaterial.AddressableMaterialPrefs("key_camera_image_process__animal_categoryId",
                    "key_camera_image_process__animal_first", "key_camera_image_process__animal_second", "key_camera_image_process__animal_third"), true);
    /**
     * Same layout, keyed by "scenery"; its default, sceneryMaterial, shares its first two ids with
     * food and arch.
     */
    public static final PrefOption<AddressableMaterial> sceneryFilter = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process__scenery", sceneryMaterial, Collections.singletonList(sceneryMaterial),
            new AddressableMaterial.AddressableMaterialPrefs("key_camera_image_process__scenery_categoryId",
                    "key_camera_image_process__scenery_first", "key_camera_image_process__scenery_second", "key_camera_image_process__scenery_third"), true);
    public static final PrefOption<AddressableMaterial> foodFilter = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process__food", foodMaterial, Collections.singletonList(foodMaterial),
            new AddressableMaterial.AddressableMaterialPrefs("key_camera_image_process__food_categoryId",
                    "key_camera_image_process__food_first", "key_camera_image_process__food_second", "key_camera_image_process__food_third"), true);
    public static final PrefOption<AddressableMaterial> archFilter = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process__arch", archMaterial, Collections.singletonList(archMaterial),
            new AddressableMaterial.AddressableMaterialPrefs("key_camera_image_process__arch_categoryId",
                    "key_camera_image_process__arch_first", "key_camera_image_process__arch_second", "key_camera_image_process__arch_third"), true);
    /**
     * Same layout, keyed by "other"; these keys differ from the scene helper's
     * "key_meihua_scene_filter_other", so the two options never share stored data.
     */
    public static final PrefOption<AddressableMaterial> otherFilter = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process__other", otherMaterial, Collections.singletonList(otherMaterial),
            new AddressableMaterial.AddressableMaterialPrefs("key_camera_image_process__other_categoryId",
                    "key_camera_image_process__other_first", "key_camera_image_process__other_second", "key_camera_image_process__other_third"), true);
    public static final AddressableMaterial meihuaMaterial = new AddressableMaterial(2007, 2007605, 20076051873L, 0);
    /**
     * All five key names derive from advancedFilterIdKey, for example advancedFilterIdKey +
     * "_first" for the second extra key.
     */
    public static final PrefOption<AddressableMaterial> meihuaFilter = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            advancedFilterIdKey, meihuaMaterial, Collections.singletonList(meihuaMaterial),
            new AddressableMaterial.AddressableMaterialPrefs(advancedFilterIdKey + "_categoryId",
                    advancedFilterIdKey + "_first", advancedFilterIdKey + "_second", advancedFilterIdKey + "_third"), true);
    /**
     * The suffix depends on the running version: a versionCode of 8291 keeps the plain key, while
     * 8292 or higher appends "_new", so newer builds read a separate stored entry.
     */
    private static final String meihuaFilterIdKey = "key_camera_image_process_meihua_filter_id" + (AppVersion.versionCode < 8292 ? "" : "_new");
    private static final String defaultMeihuaFilterIdKey = "key_camera_image_process_default_meihua_filter_id" + (AppVersion.versionCode < 8292 ? "" : "_new");
    /**
     * Reads meihuaFilterIdKey, which is not a compile-time constant because it depends on
     * AppVersion.versionCode, so it must stay declared above this option.
     */
    public static final PrefOption<AddressableMaterial> meihuaFilterPref = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            meihuaFilterIdKey, new AddressableMaterial(Category.CAMERA_ADVANCED_FILTER_M.getCategoryId(), 2007605, 2007605116, 0),
            Collections.singletonList(new AddressableMaterial(2007, 2007605, 2007605116, 0)),
            new AddressableMaterialPrefs(meihuaFilterIdKey + "_categoryId",
                    meihuaFilterIdKey + "_first", meihuaFilterIdKey + "_second", meihuaFilterIdKey + "_third"), true);
    /**
     * The suffix is appended with no separator. At versionCode 8292 the key becomes
     * "key_camera_image_process_meihua_filter_id_newbeauty_filter", so the key also changes with
     * the version threshold.
     */
    public static final PrefOption<Boolean> beautyFilterEnabled = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            meihuaFilterIdKey + "beauty_filter", Boolean.FALSE, true);
    /**
     * Built like meihuaFilterPref but on the key from defaultMeihuaFilterIdKey, with a different
     * third id, 20076051317L.
     */
    public static final PrefOption<AddressableMaterial> defaultMeihuaPref = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            defaultMeihuaFilterIdKey, new AddressableMaterial(Category.CAMERA_ADVANCED_FILTER_M.getCategoryId(), 2007605, 20076051317L, 0),
            Collections.singletonList(new AddressableMaterial(2007, 2007605, 20076051317L, 0)),
            new AddressableMaterialPrefs(defaultMeihuaFilterIdKey + "_categoryId",
                    defaultMeihuaFilterIdKey + "_first", defaultMeihuaFilterIdKey + "_second", defaultMeihuaFilterIdKey + "_third"), true);
    /**
     * Same versioning scheme with threshold 8211: versionCode 8210 uses the plain key, and 8211 or
     * higher appends "_new".
     */
    private static final String lastFilterAlphaKey = "key_camera_image_process_last_filter_alpha" + (AppVersion.versionCode < 8211 ? "" : "_new");
    /**
     * Default -1 sits at the bottom of the IntRange2(-1, 100) list, one below the first alpha
     * value of that range.
     */
    public static final PrefOption<Integer> lastFilterAlpha = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            lastFilterAlphaKey, -1, Collections.unmodifiableList(new IntRange2(-1, 100).toList()), true);
    public static final PrefOption<Boolean> beautyFaceAdjust = new PrefOption<>("key_camera_image_process_beauty_face_adjust", PrefOption.FALSE_VALUE);
    /**
     * lastArId clears the trailing flag, while lastTabArId below sets it; otherwise both build the
     * same sticker material twice, once as default and once in the singleton list.
     */
    public static final PrefOption<AddressableMaterial> lastArId = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_last_ar_id",
            new AddressableMaterial(Category.CAMERA_STICKER.getCategoryId(), Category.CAMERA_STICKER.getDefaultSubCategoryId(), 200199998L, 0),
            Collections.singletonList(new AddressableMaterial(Category.CAMERA_STICKER.getCategoryId(), Category.CAMERA_STICKER.getDefaultSubCategoryId(), 200199998L, 0)),
            new AddressableMaterialPrefs("key_camera_image_process_last_ar_id_categoryId",
                    "key_camera_image_process_last_ar_id_first", "key_camera_image_process_last_ar_id_second", "key_camera_image_process_last_ar_id_third"), false);
    public static final PrefOption<AddressableMaterial> lastTabArId = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_last_tab_ar_id", new AddressableMaterial(Category.CAMERA_STICKER.getCategoryId(), Category.CAMERA_STICKER.getDefaultSubCategoryId(), 200199998L, 0),
            Collections.singletonList(new AddressableMaterial(Category.CAMERA_STICKER.getCategoryId(), Category.CAMERA_STICKER.getDefaultSubCategoryId(), 200199998L, 0)),
            new AddressableMaterialPrefs("key_camera_image_process_last_tab_ar_id_categoryId",
                    "key_camera_image_process_last_tab_ar_id_first", "key_camera_image_process_last_tab_ar_id_second", "key_camera_image_process_last_tab_ar_id_third"), true);
    /**
     * The value list is copied into a mutable ArrayList, and the trailing flag is
     * PrefOption.FALSE_VALUE.booleanValue(), which is false.
     */
    public static final PrefOption<Integer> arTab = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_ar_tab", Integer.valueOf(0), new ArrayList(Collections.singletonList(1)), PrefOption.FALSE_VALUE.booleanValue());
    /**
     * Unlike the filter options, the four extra keys end in _categoryId, _subCategoryId,
     * _materialId and _innerIndex, so stored values for this option live under those names.
     */
    public static final PrefOption<AddressableMaterial> lastFaceShapeId = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_last_face_shape_id", new AddressableMaterial(Category.CAMERA_FACE.getCategoryId(), Category.CAMERA_FACE.getDefaultSubCategoryId(), 50001000L, 0),
            Collections.singletonList(new AddressableMaterial(Category.CAMERA_FACE.getCategoryId(), Category.CAMERA_FACE.getDefaultSubCategoryId(), 50001000L, 0)),
            new AddressableMaterialPrefs("key_camera_image_process_last_face_shape_id_categoryId",
                    "key_camera_image_process_last_face_shape_id_subCategoryId", "key_camera_image_process_last_face_shape_id_materialId", "key_camera_image_process_last_face_shape_id_innerIndex"), true);
    /**
     * Same key naming as lastFaceShapeId; the default differs only in the material id,
     * 5001505000L, which needs the L suffix to exceed the int range.
     */
    public static final PrefOption<AddressableMaterial> myFaceShapeId =
            new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_my_face_shape_id", new AddressableMaterial(Category.CAMERA_FACE.getCategoryId(),
            Category.CAMERA_FACE.getDefaultSubCategoryId(), 5001505000L, 0),
            Collections.singletonList(new AddressableMaterial(Category.CAMERA_FACE.getCategoryId(), Category.CAMERA_FACE.getDefaultSubCategoryId(), 5001505000L, 0)),
            new AddressableMaterialPrefs("key_camera_image_process_my_face_shape_id_categoryId",
            "key_camera_image_process_my_face_shape_id_subCategoryId", "key_camera_image_process_my_face_shape_id_materialId",
            "key_camera_image_process_my_face_shape_id_innerIndex"), true);

    /**
     * Keyed by the bare "last_scene", without the key_camera_ prefix most options use.
     */
    public static final CameraFeatures.TwoLevelPref lastScene = new CameraFeatures.TwoLevelPref("last_scene");
    public static final PrefOption<Boolean> lastArUseImplicitFilter = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_last_ar_use_implicit_filter", Boolean.TRUE, true);
    public static final PrefOption<Boolean> filterAnimShow = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_camera_filter_anim_show", Boolean.FALSE, true);
    /**
     * Both defaults are 50 and must stay declared above skeletonLength and faceLift; otherwise
     * Java reports an illegal forward reference. These fields are not final, but the options copy
     * the value at class load, so later changes do not alter their defaults.
     */
    private static int arFaceLiftDefault = 50, skeletonDefault = 50;

    public static final PrefOption<Integer> skeletonLength = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_ar_skeleton_length_intensity", skeletonDefault, Collections.unmodifiableList(new IntRange2(0, 100).toList()), true);
    /**
     * Uses the same IntRange2(0, 100) list as skeletonLength; 50 is the default.
     */
    public static final PrefOption<Integer> faceLift = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_ar_face_lift_intensity", arFaceLiftDefault, Collections.unmodifiableList(new IntRange2(0, 100).toList()), true);

    public static final PrefOption<Integer> screenOrientation = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_camera_screen_orientation"
            , 256, new ArrayList(Collections.singletonList(1)), true);
    public static final PrefOption<Boolean> autoTouchPhotograph = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_auto_touch_to_photograph", PrefOption.FALSE_VALUE, true);
    /**
     * The only device-mode option in this block with its trailing flag cleared; it defaults to
     * off.
     */
    public static final PrefOption<Boolean> huaweiHdrMode = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_huawei_hdr_mode", PrefOption.FALSE_VALUE, false);
    public static final PrefOption<Boolean> arMusic = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_ar_music", PrefOption.TRUE_VALUE, true);
    /**
     * Delay choices are listed as 0, 3 and 6, with 0 as the default.
     */
    public static final PrefOption<Integer> delayPhotograph = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_delay_photograph", 0, Arrays.asList(0, 3, 6), true);
    public static final PrefOption<Float> zoomValue = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_zoom_value",0f, new ArrayList(Collections.singletonList(1f)), PrefOption.FALSE_VALUE.booleanValue());
    public static final PrefOption<Boolean> smartStickerTips = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_show_smart_sticker_tips", PrefOption.TRUE_VALUE);
    public static final PrefOption<Boolean> saveDeployedVideo = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_save_deployed_video_and_pictures", PrefOption.TRUE_VALUE);
    public static final PrefOption<Boolean> resumeToHomePage = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_resume_to_normal_home_page", PrefOption.FALSE_VALUE);
    public static final PrefOption<Boolean> homePageOversea = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_home_page_oversea", PrefOption.FALSE_VALUE);
    /**
     * A plain static field, not backed by any stored key, so its value lasts only while the
     * process does.
     */
    public static boolean overseaFlag = false;

    /**
     * Raw PrefOption type, like removeAcne and takePictureQuality below, so reads need a cast.
     */
    public static final PrefOption overseaAutoSave = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_oversea_auto_save", PrefOption.FALSE_VALUE);
    public static final PrefOption takePictureQuality = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_camera_image_process_take_picture_quality", PrefOption.FALSE_VALUE);
    public static final PrefOption<Boolean> wifiFastUpload = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_community_wifi_fast_upload", PrefOption.TRUE_VALUE);

    /**
     * The photo editor's filter screen: with USE_LAST_FILTER off, it starts on the filter kept for
     * the picture's scene (SCENE_TYPE, by the image classification level), else on the last one.
     */
    public static final PrefOption<Boolean> USE_LAST_FILTER = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_meihua_use_last_filter", Boolean.FALSE, true);
    /**
     * Scene codes 0 to 5 are the only values in SCENE_TYPE's list below, and SCENE_OTHER (0) is
     * its default.
     */
    public static final int SCENE_OTHER = 0, SCENE_PEOPLE = 1, SCENE_BEAUTY = 2, SCENE_SELF = 3, SCENE_FLOWER = 4, SCENE_FOOD = 5;
    public static final PrefOption<Integer> SCENE_TYPE = new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera",
            "key_meihua_scene_type", SCENE_OTHER, Arrays.asList(SCENE_OTHER, SCENE_PEOPLE, SCENE_BEAUTY, SCENE_SELF, SCENE_FLOWER, SCENE_FOOD), true);
    /**
     * Each call creates a separate option whose keys embed the scene word, so the six scene
     * filters never share stored values.
     */
    public static final PrefOption<AddressableMaterial> FOOD_FILTER = sceneFilter("food");
    public static final PrefOption<AddressableMaterial> PEOPLE_FILTER = sceneFilter("people");
    public static final PrefOption<AddressableMaterial> FLOWER_FILTER = sceneFilter("flower");
    public static final PrefOption<AddressableMaterial> SELF_FILTER = sceneFilter("self");
    public static final PrefOption<AddressableMaterial> BEAUTY_FILTER = sceneFilter("beauty");
    public static final PrefOption<AddressableMaterial> OTHER_FILTER = sceneFilter("other");

    /** A scene's filter starts as the editor's default filter (meihuaFilterPref's default). */
    private static PrefOption<AddressableMaterial> sceneFilter(String scene) {
        // For "food", this yields "key_meihua_scene_filter_food", with sub-keys such as
        // "key_meihua_scene_filter_food_categoryId".
        String key = "key_meihua_scene_filter_" + scene;
        // A fresh material is built on every call and serves as both the default and the single
        // entry of the value list.
        AddressableMaterial material = new AddressableMaterial(Category.CAMERA_ADVANCED_FILTER_M.getCategoryId(), 2007605, 2007605116, 0);
        // The trailing flag is set, as for most material options in this class.
        return new PrefOption<>("ModularCameraPrefs_flavor_MeituCamera", key, material, Collections.singletonList(material),
                new AddressableMaterialPrefs(key + "_categoryId", key + "_first", key + "_second", key + "_third"), true);
    }
}
