/*
 * Describes one live-camera sticker material whose annotated columns map to the CAMERA_STICKER
 * table, and loads its per-package settings from local files or app assets. initExtraFieldsIfNeed
 * reads configuration.plist, where each inner dictionary is one AR entry, and appends exactly one
 * value per entry to a set of parallel transient lists, so index i in every list describes the
 * same AR; it also builds the random-thumbnail list and sets the fully-initialized flag. The
 * positional getters and setters read those lists with bounds checks and fall back to defaults,
 * while mCurrentARIndex picks the active entry. Filter-related calls go through getCameraFilter,
 * which lazily builds, checks and caches a CameraFilter per AR position, and the alpha accessors
 * read and push values through that filter.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.utils.parse.MTDict;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.ListUtils;
import camera.effect.PictureData;
import files.FileUtils;
import com.renvozo.debug.Logger;
import filter.config.PlistParser;
import db.meta.ColumnMeta;
import db.meta.TableMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 实时编辑贴图素材
 */
@TableMeta(name = "CAMERA_STICKER", simpleName = "CS", version = 28)
@Keep
public class CameraSticker extends MaterialEntity {
    private static final String TAG = "CameraSticker";

    /**
     * Plain holder written by setArDistrictPlace and read by getArDistrictPlace; being transient,
     * Java serialization skips it.
     */
    private transient int mArDistrictPlace;

    public static final String MATERIAL_FOLDER_NAME = "res";
    /**
     * Sub-folder of the content directory whose entries are counted to build the random-sticker
     * thumbnail list in initExtraFieldsIfNeed.
     */
    public static final String FOLDER_STICKER = "randomImages";
    /**
     * Only the presence of a folder with this name matters; it sets mIsNewThumbnail, which
     * switches getThumbnailPath to the parent's new-thumbnail path.
     */
    public static final String FOLDER_NEW_STICKER = "newThumbnail";
    /**
     * Each generated random thumbnail path is randomImages/thumbnail_N with N counting from 1; no
     * file extension is appended here.
     */
    public static final String PREFIX_THUMBNAIL = "thumbnail_";

    /**
     * 贴纸单/多版本标记
     */
    public static final String CONFIG_NAME = "configuration.plist";
    /**
     * Keys looked up in each inner AR dictionary of configuration.plist; AR and Filter give
     * sub-directories relative to the content directory, and a missing key falls back to the
     * default chosen for it in initExtraFieldsIfNeed.
     */
    private static final String ROOT_CONFIG_KEY__AR = "AR";
    private static final String ROOT_CONFIG_KEY__FILTER = "Filter";
    private static final String ROOT_CONFIG_KEY__IS_MOVIE_FILTER = "IsMovieFilter";
    private static final String ROOT_CONFIG_KEY__ENABLE_FRONT_CAMERA = "EnableFrontFlash";
    private static final String ROOT_CONFIG_KEY__FRONT_FLASH_COLOR = "FrontFlashColor";
    private static final String ROOT_CONFIG_KEY__FRONT_FLASH_BRIGHTNESS = "ScreenLight";
    private static final String ROOT_CONFIG_KEY__FORCED_CAMERA_DIRECTION = "ChangeCamera";
    private static final String ROOT_CONFIG_KEY__FORCED_RATIO = "ChangeRatio";
    private static final String ROOT_CONFIG_KEY__LOCK_RATIO = "LockRatio";
    private static final String ROOT_CONFIG_KEY__FIXED_EXPOSURE = "Exposure";
    private static final String ROOT_CONFIG_KEY__IGNORE_FACE_DETECT = "IgnoreFace";
    /**
     * The TipText keys below are read one per entry, picked by the app language id; the EN key is
     * the fallback for any id without its own branch.
     */
    private static final String ROOT_CONFIG_KEY__TIPS_TYPE = "TipType";
    private static final String ROOT_CONFIG_KEY__TIPS_TEXT_CN = "TipTextCN";
    private static final String ROOT_CONFIG_KEY__TIPS_TEXT_TW = "TipTextTW";
    private static final String ROOT_CONFIG_KEY__TIPS_TEXT_IN = "TipTextIN";
    private static final String ROOT_CONFIG_KEY__TIPS_TEXT_VI = "TipTextVI";
    private static final String ROOT_CONFIG_KEY__TIPS_TEXT_TH = "TipTextTH";
    private static final String ROOT_CONFIG_KEY__TIPS_TEXT_HI = "TipTextHI";
    private static final String ROOT_CONFIG_KEY__TIPS_TEXT_EN = "TipTextEN";
    private static final String ROOT_CONFIG_KEY__TIPS_TEXT_JA = "TipTextJA";
    private static final String ROOT_CONFIG_KEY__TIPS_TEXT_KO = "TipTextKO";
    private static final String ROOT_CONFIG_KEY__TIPS_TEXT_BO = "TipTextBO";
    private static final String ROOT_CONFIG_KEY__TIPS_TEXT_ES = "TipTextES";
    private static final String ROOT_CONFIG_KEY__TIPS_TEXT_PT = "TipTextPT";
    /**
     * CtrlType is stored in mCtrlType and also decides, entry by entry, what goes into
     * mFaceLiftParamsAdjustable.
     */
    private static final String ROOT_CONFIG_KEY__CTRL_TYPE = "CtrlType";
    private static final String ROOT_CONFIG_KEY__MALE_CTRL_TYPE = "MaleCtrlType";
    private static final String ROOT_CONFIG_KEY__FEMALE_CTRL_TYPE = "FemaleCtrlType";
    /**
     * The value under this key goes into mSkeletonType; only "1" makes isSkeletonLengthAdjustable
     * return true.
     */
    private static final String ROOT_CONFIG_KEY_SKELETON_LENGTH = "isSpring";
    private static final String ROOT_CONFIG_KEY__NEW_THUMBNAIL_TAG = "NewThumbnail";
    /**
     * Tip types are compared as strings; getARTipsType returns AR_TIPS_TYPE_NONE for an
     * out-of-range position, while a missing TipType key is stored as an empty string instead.
     */
    public static final String AR_TIPS_TYPE_NONE = "0";
    public static final String AR_TIPS_TYPE_MOUTH = "1";
    public static final String AR_TIPS_TYPE_EYES = "2";
    /**
     * isCouplePackage compares the first AR entry's tip type with this value.
     */
    public static final String AR_TIPS_TYPE_INVITE_FRIENDS = "3";
    public static final String AR_TIPS_TYPE_NOD = "4";
    public static final String AR_TIPS_TYPE_POUT = "5";
    public static final String AR_TIPS_TYPE_SWITCH_CAMERA = "6";
    public static final String AR_TIPS_TYPE_SWITCH_BACK_CAMERA = "7";
    /**
     * 背景遮罩配置
     */
    public static final String BACKGROUND_CONFIG = "background.plist";

    /**
     * getNullCameraSticker uses this id for its placeholder; the value is the same as
     * STICKER_BUILTIN_FILTER_FACE below.
     */
    public static final long STICKER_NONE_ID = 200199998L;
    public static final long OPERATING_STICKER_NONE_ID = 200590000L;
    public static final long STICKER_AD_NONE_ID = 201190000L;
    /**
     * isNonBuiltInPureFace excludes materials carrying this id.
     */
    public static final long STICKER_BUILTIN_AR = 200199999L;
    public static final long STICKER_BUILTIN_FILTER_FACE = 200199998L; // 内置滤镜
    //分类属性配置
    public static final String COLUMN_ATTRIBUTE = "ATTRIBUTE";
    /**
     * 除小工具拍照页使用之外全部共用
     */
    public static final int ATTRIBUTE_ALL = 0;
    /**
     * 仅小工具拍照页使用之分类
     */
    public static final int ATTRIBUTE_TOOL_CAMERA_ONLY = 1;
    /**
     * 仅社区拍照使用之分类
     */
    public static final int ATTRIBUTE_COMMUNITY_CAMERA_ONLY = 2;

    /**
     * Boxed, so the column can be null; getAttribute turns null into ATTRIBUTE_ALL.
     */
    @ColumnMeta(columnName = COLUMN_ATTRIBUTE, interfaceName = "attribute")
    private Integer attribute;

    //编码名称
    public static final String COLUMN_CODE_NAME = "CODE_NAME";
    @ColumnMeta(columnName = CameraSticker.COLUMN_CODE_NAME, version = 47, interfaceName = "code_name")
    private String mCodeName;

    //是否携带音乐
    public static final String COLUMN_HAS_MUSIC = "HAS_MUSIC";
    /**
     * Boxed; hasMusic reports false when the column is null.
     */
    @ColumnMeta(columnName = CameraSticker.COLUMN_HAS_MUSIC, interfaceName = "has_music")
    private Boolean mHasMusic;

    //底部 素材保存分享到的客户端，图标，文案，scheme
    public static final String COLUMN_SAVE_BANNER_PIC = "SAVE_BANNER_PIC";
    @ColumnMeta(columnName = CameraSticker.COLUMN_SAVE_BANNER_PIC, version = 59, interfaceName = "save_banner_pic")
    private String mSave_banner_pic;

    public static final String COLUMN_SAVE_BANNER_ICON = "SAVE_BANNER_ICON";
    @ColumnMeta(columnName = CameraSticker.COLUMN_SAVE_BANNER_ICON, version = 80, interfaceName = "save_banner_icon")
    private String mSave_banner_icon;

    public static final String COLUMN_SAVE_BANNER_TEXT = "SAVE_BANNER_TEXT";
    @ColumnMeta(columnName = CameraSticker.COLUMN_SAVE_BANNER_TEXT, version = 80, interfaceName = "save_banner_text")
    private String mSave_banner_text;

    public static final String COLUMN_SAVE_BANNER_SCHEME = "SAVE_BANNER_SCHEME";
    @ColumnMeta(columnName = CameraSticker.COLUMN_SAVE_BANNER_SCHEME, version = 59, interfaceName = "save_banner_scheme")
    private String mSave_banner_scheme;

    /**
     * Handed to every CameraFilter this class creates or initializes, and pushed to the current
     * AR's filter by setFromBeauty.
     */
    private boolean mFromBeauty;
    /**
     * Written only at the end of initExtraFieldsIfNeed; volatile so a value written on one thread
     * is visible to isFullyInitialized on another. It stays false until the module and thumbnail
     * checks pass, so the full load reruns on each later call until then.
     */
    private transient volatile boolean mIsFullyInit = false;
    /**
     * Number of AR entries parsed, or 1 when the plist is absent or fails to parse; it bounds
     * setCurrentARIndex, the index cycling and the loop in setCameraFilter(filter).
     */
    private transient int mInnerARCount = 0;
    private transient int mCurrentARIndex = 0;
    /**
     * Parallel per-AR lists: reset empties them and the parser appends one value per non-null
     * dictionary in the same order, so element i of each belongs to AR entry i.
     */
    private transient List<String> mInnerARDirs = new ArrayList<>();
    private transient List<String> mInnerARFilterDirs = new ArrayList<>();
    private transient List<String> mInnerARTipsTypes = new ArrayList<>();
    private transient List<String> mInnerARTipsTexts = new ArrayList<>();
    private transient List<Boolean> mFaceLiftParamsAdjustable = new ArrayList<>();
    /**
     * Element 0 is the regular thumbnail and the rest are generated random-image paths; the list
     * stays empty when no random images were counted.
     */
    private transient List<String> mSubStickerThumbnail = new ArrayList<>();

    private static final String ROOT_CONFIG_KEY_IS_BACKLIGHT_ALPHA = "isBackLightAlpha"; // 是否应用背光插值系数
    private static final String ROOT_CONFIG_KEY_IS_CHANGE_FACELIFT = "isNeedFaceLiftChange"; // 是否需要根据选择性别自动调整美型参数
    /**
     * Stored and returned unchanged; -1 until setActuallyUsedBeautyIntensity is called.
     */
    private int actuallyUsedBeautyIntensity = -1;

    /**
     * 无滤镜 or 该素材对应 ar 不需要滤镜
     */
    public static final long CAMERA_FILTER_ID = 20076051873L;
    /**
     * 人像无高级滤镜ID
     */
    public static final long ADVANCED_FILTER_ID_ORIGINAL = 2007601000L;
    public static final long ADVANCED_FILTER_SHADOW_SUBCATEGORY = 2010999L;
    /**
     * 人像二级级分类节点
     */
    public static final long ADVANCE_FILTER_SUBCATEGORY_ID_ORIGINAL = ADVANCED_FILTER_ID_ORIGINAL / 1000;
    /**
     * 普通用户默认人像滤镜
     */
    public static final long DEFAULT_ADVANCED_FILTER_ID = 20076051317L;
    /**
     * 一级分类时的二级分类展示
     */
    public static final long SECOND_ADVANCED_FILTER_SUBCATEGORY_M_ID = 2007629L;
    /**
     * 会员用户默认人像滤镜
     */
    public static final long DEFAULT_ADVANCED_FILTER_M1_ID = 2007605116L;
    /**
     * 人像滤镜运营推荐默认二级类目
     */
    public static final long DEFAULT_ADVANCED_SUBCATEGORY_ID = 2007605L;
    /**
     * 人像滤镜会员默认二级类目
     */
    public static final long DEFAULT_ADVANCED_FILTER_SUBCATEGORY_M_ID = 2007605L;
    /**
     * 人像滤镜最新默认二级类目
     */
    public static final long DEFAULT_ADVANCED_FILTER_SUBCATEGORY_T_ID = 2008607L;
    /**
     * 人像滤镜最新默认二级类目
     */
    public static final long DEFAULT_ADVANCED_FILTER_SUBCATEGORY_P_ID = 2007629L;
    /**
     * 人像滤镜自我提升V2版默认二级类目
     */
    public static final long DEFAULT_ADVANCED_FILTER_SUBCATEGORY_V_ID = 2009608L;
    /**
     * 风景无高级滤镜ID
     */
    public static final long FILTER_SCENERY_ID = 2008607977L;
    public static final long FILTER_FOOD_ID = 2008607569L;
    public static final long FILTER_ARCH_ID = 2008607302L;
    public static final long FILTER_ANIMAL_ID = 20076051068L;
    public static final long FILTER_FIGURE_ID = 20076291633L;
    public static final long FILTER_OTHER_ID = 20076291628L;
    /**
     * 当前贴纸的滤镜alpha值
     */
    private int filterAlpha = -1;
    /**
     * Refreshed by getBeautyAlpha and setBeautyAlpha; -1 until either runs.
     */
    private int beautyAlpha = -1;

    /**
     * 素材中新增建议alpha字段，默认为-1
     */
    private int mSuggestedFilterAlpha = -1;
    /**
     * Written by setSuggestedBeautyAlpha and by setBeautyAlpha(alpha, true).
     */
    private int mSuggestedBeautyAlpha = -1;

    /**
     * Primary-key column for the table mapping; no method in this class reads or writes it.
     */
    @ColumnMeta(columnName = "MATERIAL_ID", primaryKey = true, interfaceName = "material_id")
    public Long primaryMaterialId;

    //分类控制类型配置
    /**
     * 分类控制类型
     * "0": 默认控制面板
     * "1":纯手势，需要显示滑杆调节
     * "2":纯手动, 不显示滑杆
     */
    private String mCtrlType = "0";
    /**
     * 男性分类控制类型
     */
    private String maleCtrlType = "-1";

    /**
     * 女性分类控制类型
     */
    private String mFemaleCtrlType = "-1";
    /**
     * 立体骨骼控制类型
     */
    private String mSkeletonType = "-1";

    /**
     * Parallel per-AR lists filled by the parser; the positional accessors below read them with
     * pos checked against each list's own size.
     */
    private transient List<Boolean> mInnerARIsMovieFilter = new ArrayList<>(); //是否使用录制滤镜系数
    private transient List<Boolean> mInnerARIsFrontFlashEnabled = new ArrayList<>();//前摄闪光灯开关
    private transient List<Integer> mInnerARFrontFlashColor = new ArrayList<>();//前摄闪光灯颜色
    private transient List<Float> mInnerARFrontFlashBrightness = new ArrayList<>();//前摄闪光灯亮度
    /**
     * Holds the raw ChangeCamera codes (0, 1, 2 or other parsed ints); getForcedCameraFacing
     * translates them into camera facing constants.
     */
    private transient List<Integer> mInnerARForcedCameraFacing = new ArrayList<>();//强制镜头方向
    /**
     * Holds raw ChangeRatio codes; getForcedRatio turns 1, 2 and 3 into aspect ratios.
     */
    private transient List<Integer> mInnerARForcedRatio = new ArrayList<>();//强制拍摄比例
    /**
     * Only the value CONFIG_LOCK_RATIO (1) is read as locked by isLockRatio.
     */
    private transient List<Integer> mInnerARLockRatio = new ArrayList<>();//锁定比例
    /**
     * 固定曝光
     */
    public static final float CONFIG_FIXED_EXPOSURE_NONE = -1000f;

    /**
     * 强制相机朝向
     */
    public static final int CONFIG_FORCED_CAMERA_FACING_FRONT = 1;
    /**
     * ChangeCamera value 1 forces front and 2 forces back; CONFIG_DEFAULT (0) means no forcing.
     */
    public static final int CONFIG_FORCED_CAMERA_FACING_BACK = 2;

    /**
     * 强制1:1
     */
    public static final int CONFIG_FORCED_RATIO_11 = 1;
    /**
     * 强制4:3
     */
    public static final int CONFIG_FORCED_RATIO_43 = 2;
    /**
     * 强制全面屏
     */
    public static final int CONFIG_FORCED_RATIO_FULL_SCREEN = 3;

    /**
     * Holds CONFIG_FIXED_EXPOSURE_NONE (-1000) for entries whose Exposure key is missing or
     * unparsable.
     */
    private transient List<Float> mInnerARFixedExposureCompensation = new ArrayList<>();//固定曝光补偿
    private transient List<Integer> mInnerARIgnoreFaceDetect = new ArrayList<>();//忽略人脸检测
    /**
     * One CameraFilter per AR position, filled by getCameraFilter and both setCameraFilter
     * methods; reset does not touch it, so bindings survive a re-parse.
     */
    private transient HashMap<Integer, CameraFilter> mInnerARFilterMap = new HashMap<>();//记录AR与filter绑定关系
    public boolean isWildMaterial = false;

    /**
     * Raw isBackLightAlpha codes; needApplyBackLight treats any non-zero value as on.
     */
    private transient List<Integer> mInnerARIsBackLightAlpha = new ArrayList(); // 是否使用背光插值系数

    /**
     * Raw isNeedFaceLiftChange codes; needApplyChangeFaceLift treats any non-zero value as on.
     */
    private transient List<Integer> mInnerARIsChangeFaceLift = new ArrayList();  // 是否需要根据选择性别调整美型发生改变

    /**
     * Default stored for each integer setting whose key is missing or cannot be parsed; the
     * needApply methods treat every other value as active.
     */
    public static final int CONFIG_DEFAULT = 0;
    public static final int CONFIG_INVALID = -1;
    /**
     * isLockRatio and isFaceDetectIgnore accept only exactly 1; other non-zero codes read as off.
     */
    public static final int CONFIG_LOCK_RATIO = 1; //锁定比例
    public static final int CONFIG_IGNORE_FACE_DETECT = 1;

    /**
     * Set by initExtraFieldsIfNeed from the presence of the newThumbnail folder; before that runs
     * it is false and getThumbnailPath returns the parent's regular path.
     */
    private transient boolean mIsNewThumbnail = false;
    public static final int UNINITIALIZED_FILTER_ALPHA = -1;

    /**
     * Picks between the parent's two thumbnail paths by mIsNewThumbnail; initExtraFieldsIfNeed
     * sets the flag before its own thumbnail existence check calls this, so that check tests the
     * same path later callers receive.
     */
    @Override
    public String getThumbnailPath() {
        if (mIsNewThumbnail) {
            return super.getNewThumbnailPath();
        }
        return super.getThumbnailPath();
    }

    public CameraSticker() {

    }

    /**
     * @return AR Tips Type
     */
    public String getARTipsType(int pos) {
        // Any exception from the lookup, such as a position past the list end, is printed and
        // turned into AR_TIPS_TYPE_NONE ("0").
        try {
            return mInnerARTipsTypes.get(pos);
        } catch (Exception e) {
            e.printStackTrace();
            return AR_TIPS_TYPE_NONE;
        }
    }

    @Nullable
    public String getARTipsText(int pos) {
        // Out-of-range positions give null; in-range ones are never null, since the parser stores
        // "" for a missing text.
        try {
            return mInnerARTipsTexts.get(pos);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isFaceLiftParamAdjustable() {
        try {
            // Indexes by the current AR via getInnerARIndex; when the list is shorter than that
            // index, for example empty after a missing plist, the catch yields false.
            return mFaceLiftParamsAdjustable.get(getInnerARIndex());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the field itself, so caller changes show up here, and reset empties this same list
     * in place.
     */
    public List<String> getSubStickerThumbnail() {
        return mSubStickerThumbnail;
    }

    /**
     * Offline placeholder with STICKER_NONE_ID; being offline it passes the download-status gate
     * in initExtraFieldsIfNeed and getCameraFilter.
     */
    public static CameraSticker getNullCameraSticker() {
        CameraSticker sticker = new CameraSticker();
        sticker.setMaterialId(STICKER_NONE_ID);
        sticker.setOnline(false);
        return sticker;
    }

    /**
     * Same offline placeholder pattern, carrying ADVANCED_FILTER_ID_ORIGINAL as its material id.
     */
    public static CameraSticker getNullAdvancedFilter() {
        CameraSticker sticker = new CameraSticker();
        sticker.setMaterialId(ADVANCED_FILTER_ID_ORIGINAL);
        sticker.setOnline(false);
        return sticker;
    }

    /**
     * Full load in fixed order: gates, reset, thumbnail scan, plist parse, then readiness check.
     * It returns true at once when already initialized; otherwise all per-AR state is rebuilt from
     * scratch, so a call after a failed readiness check re-reads everything.
     */
    @Override
    public boolean initExtraFieldsIfNeed() {
        // An online material is read only when its download status equals 2; otherwise the method
        // returns false before touching any state.
        if (isOnline() && getDownloadStatus() != 2) {
            return false;
        }
        // Every path below is built by appending to getContentDir, so an empty directory ends the
        // load with false.
        if (TextUtils.isEmpty(getContentDir())) {
            return false;
        }
        if (isFullyInitialized()) {
            return true;
        }
        // Clearing first keeps repeated loads from appending a second copy of each entry to the
        // parallel lists.
        reset();
        // configuration.plist, randomImages and newThumbnail are all expected directly inside the
        // content directory.
        String path = getContentDir() + CONFIG_NAME;
        String randomImagesFolderPath = FOLDER_STICKER;
        String newThumbnailPath = FOLDER_NEW_STICKER;
        randomImagesFolderPath = getContentDir() + randomImagesFolderPath;
        newThumbnailPath = getContentDir() + newThumbnailPath;
        AssetManager assetManager = BaseApplication.getApplication().getAssets();
        String[] subThumbnailsName = null;
        int fileSize = 0;
        // 随机贴纸预览图
        if (isOnline()) {
            // Online materials are inspected on the file system: the newThumbnail folder sets the
            // flag, and the names listed in randomImages give the count.
            boolean existingNateThumbnailPath = new File(newThumbnailPath).exists();
            if (!existingNateThumbnailPath) {
                mIsNewThumbnail = false;
            } else {
                mIsNewThumbnail = true;
            }
            File randomImagesFolder = new File(randomImagesFolderPath);
            if (randomImagesFolder.exists()) {
                File[] images = randomImagesFolder.listFiles();
                fileSize = images.length;
                subThumbnailsName = new String[fileSize];
                for (int i = 0; i < fileSize; i++) {
                    subThumbnailsName[i] = images[i].getName();
                }
            }
        } else if (assetManager != null) {
            // Bundled materials live in the APK assets, so AssetManager.list is used instead of
            // File.
            try {
                String newThumbnailDir = getContentDir();
                // Drops the last character of the content directory, the separator that the
                // concatenations in this method assume it ends with, because the asset listing
                // takes a bare folder path.
                subThumbnailsName = assetManager.list(newThumbnailDir.substring(0, newThumbnailDir.length() - 1));

                mIsNewThumbnail = false;
                // Searches the content directory listing for an entry named newThumbnail; its
                // contents are not read.
                for (int i = 0; i < subThumbnailsName.length; ++i) {
                    if (subThumbnailsName[i].equals(FOLDER_NEW_STICKER)) {
                        mIsNewThumbnail = true;
                        break;
                    }
                }

                // Replaces the first listing with the randomImages listing; fileSize stays 0 when
                // it is null, which skips the thumbnail list below.
                subThumbnailsName = assetManager.list(randomImagesFolderPath);
                if (subThumbnailsName != null) {
                    fileSize = subThumbnailsName.length;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Names starting with "." or containing "@" are not counted; e.g. five names with one
        // hidden entry give fileSize 4, so the list becomes the base thumbnail plus thumbnail_1 to
        // thumbnail_4.
        if (subThumbnailsName != null && fileSize != 0) {
            for (String aSubThumbnailsName : subThumbnailsName) {
                if (aSubThumbnailsName.startsWith(".") || aSubThumbnailsName.contains("@")) {
                    fileSize--;
                }
            }
            // Element 0 comes straight from the parent's getThumbnailPath, so it is the regular
            // thumbnail regardless of mIsNewThumbnail.
            this.mSubStickerThumbnail.add((super.getThumbnailPath()));
            for (int i = 0; i < fileSize; i++) {
                int index = i + 1;
                // Real file names are used only for counting; entries are generated as
                // thumbnail_1, thumbnail_2 and so on, starting at 1.
                this.mSubStickerThumbnail.add(randomImagesFolderPath + File.separator + PREFIX_THUMBNAIL + (index));
            }
        }


        new PlistParser();
        try {
            // Each value of the root dictionary is cast to MTDict as one AR entry, visited by
            // valueAt index; a value of another type throws, which the outer catch turns into a
            // count of 1.
            MTDict dict = PlistParser.parse(path, assetManager);
            if (dict != null) {
                for (int i = 0; i < dict.size(); i++) {
                    MTDict electionDict = (MTDict) dict.valueAt(i);
                    // Null entries are skipped before counting, so mInnerARCount matches the
                    // number of values appended to each list.
                    if (electionDict == null) continue;
                    mInnerARCount++;
                    // AR and Filter directories may be stored as null when their keys are missing;
                    // getConfigPath returns null for such an entry.
                    mInnerARDirs.add((String) electionDict.get(ROOT_CONFIG_KEY__AR));
                    mInnerARFilterDirs.add((String) electionDict.get(ROOT_CONFIG_KEY__FILTER));
                    Boolean isMovieFilter = (Boolean) electionDict.get(ROOT_CONFIG_KEY__IS_MOVIE_FILTER);
                    if (mInnerARIsMovieFilter == null) {
                        mInnerARIsMovieFilter = new ArrayList<>();
                    }
                    // A missing IsMovieFilter key is stored as false.
                    mInnerARIsMovieFilter.add(isMovieFilter != null ? isMovieFilter : false);

                    Boolean isFrontFlashEnable = (Boolean) electionDict.get(ROOT_CONFIG_KEY__ENABLE_FRONT_CAMERA);
                    if (mInnerARIsFrontFlashEnabled == null) {
                        mInnerARIsFrontFlashEnabled = new ArrayList<>();
                    }
                    mInnerARIsFrontFlashEnabled.add(isFrontFlashEnable != null ? isFrontFlashEnable : false);

                    // FrontFlashColor is a bracketed "r,g,b,a" list of 0–1 floats: "{1,0.5,0,1}"
                    // loses its first and last characters, splits into four parts and gives
                    // argb(255, 255, 127, 0); a missing value, a part count other than four or a
                    // bad number leaves 0.
                    int color = 0;
                    String colorStr = (String) electionDict.get(ROOT_CONFIG_KEY__FRONT_FLASH_COLOR);
                    if (!TextUtils.isEmpty(colorStr)) {
                        try {
                            colorStr = colorStr.substring(1, colorStr.length() - 1);
                            String[] split = colorStr.split(",");
                            if (split.length == 4) {
                                color = Color.argb((int) (255 * Float.valueOf(split[3])),
                                        (int) (255 * Float.valueOf(split[0])),
                                        (int) (255 * Float.valueOf(split[1])),
                                        (int) (255 * Float.valueOf(split[2])));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (mInnerARFrontFlashColor == null) {
                        mInnerARFrontFlashColor = new ArrayList<>();
                    }
                    mInnerARFrontFlashColor.add(color);

                    // A missing ScreenLight value is stored as -1, the same fallback
                    // getFrontFlashBrightness returns for an out-of-range position.
                    Float brightness = (Float) electionDict.get(ROOT_CONFIG_KEY__FRONT_FLASH_BRIGHTNESS);
                    if (brightness == null) {
                        brightness = -1f;
                    }
                    if (mInnerARFrontFlashBrightness == null) {
                        mInnerARFrontFlashBrightness = new ArrayList<>();
                    }
                    mInnerARFrontFlashBrightness.add(brightness);

                    // ChangeCamera is stored as a string and parsed here; an unparsable value is
                    // logged and CONFIG_DEFAULT is kept, meaning no forced facing.
                    String cameraDirectionStr = (String) electionDict.get(ROOT_CONFIG_KEY__FORCED_CAMERA_DIRECTION);
                    int cameraDirection = CONFIG_DEFAULT;
                    if (!TextUtils.isEmpty(cameraDirectionStr)) {
                        try {
                            cameraDirection = Integer.valueOf(cameraDirectionStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Logger.e(TAG, "parse forced camera direction failed, string cannot be cast to int");
                        }
                    }
                    if (mInnerARForcedCameraFacing == null) {
                        mInnerARForcedCameraFacing = new ArrayList<>();
                    }
                    mInnerARForcedCameraFacing.add(cameraDirection);

                    // Same string-to-int pattern for ChangeRatio; codes 1 to 3 are read by
                    // getForcedRatio.
                    String forcedRatioStr = (String) electionDict.get(ROOT_CONFIG_KEY__FORCED_RATIO);
                    int ratio = CONFIG_DEFAULT;
                    if (!TextUtils.isEmpty(forcedRatioStr)) {
                        try {
                            ratio = Integer.valueOf(forcedRatioStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Logger.e(TAG, "parse forced ratio failed, string cannot be cast to int");
                        }
                    }
                    if (mInnerARForcedRatio == null) {
                        mInnerARForcedRatio = new ArrayList<>();
                    }
                    mInnerARForcedRatio.add(ratio);

                    // Same pattern for LockRatio; only 1 later counts as locked.
                    String lockRatioStr = (String) electionDict.get(ROOT_CONFIG_KEY__LOCK_RATIO);
                    int lockRatio = CONFIG_DEFAULT;
                    if (!TextUtils.isEmpty(lockRatioStr)) {
                        try {
                            lockRatio = Integer.valueOf(lockRatioStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Logger.e(TAG, "parse lock ratio failed, string cannot be cast to int");
                        }
                    }
                    if (mInnerARLockRatio == null) {
                        mInnerARLockRatio = new ArrayList<>();
                    }
                    mInnerARLockRatio.add(lockRatio);

                    // Exposure is parsed as a float, e.g. "-0.5" stores -0.5; absent or unparsable
                    // values keep the -1000 marker that isFixedExposure reads as no fixed
                    // exposure.
                    String exposureStr = (String) electionDict.get(ROOT_CONFIG_KEY__FIXED_EXPOSURE);
                    float fixedExposure = CONFIG_FIXED_EXPOSURE_NONE;
                    if (!TextUtils.isEmpty(exposureStr)) {
                        try {
                            fixedExposure = Float.valueOf(exposureStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Logger.e(TAG, "parse fixed exposure failed, string cannot be cast to float");
                        }
                    }
                    if (mInnerARFixedExposureCompensation == null) {
                        mInnerARFixedExposureCompensation = new ArrayList<>();
                    }
                    mInnerARFixedExposureCompensation.add(fixedExposure);

                    // Same string-to-int pattern for IgnoreFace; only 1 later counts as ignored.
                    String faceDetectStr = (String) electionDict.get(ROOT_CONFIG_KEY__IGNORE_FACE_DETECT);
                    int faceDetectIgnored = CONFIG_DEFAULT;
                    if (!TextUtils.isEmpty(faceDetectStr)) {
                        try {
                            faceDetectIgnored = Integer.valueOf(faceDetectStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Logger.e(TAG, "parse ignore face detect failed, string cannot be cast to int");
                        }
                    }

                    if (mInnerARIgnoreFaceDetect == null) {
                        mInnerARIgnoreFaceDetect = new ArrayList<>();
                    }
                    mInnerARIgnoreFaceDetect.add(faceDetectIgnored);

                    String tipText = "";
                    // 按当前应用语言选取提示文案
                    int languageId = AppConfig.getInstance().getAppLanguage(BaseApplication.getApplication(), true);
                    if (languageId == 1) {
                        tipText = (String) electionDict.get(ROOT_CONFIG_KEY__TIPS_TEXT_CN);
                    } else if (languageId == 2) {
                        tipText = (String) electionDict.get(ROOT_CONFIG_KEY__TIPS_TEXT_TW);
                    } else if (languageId == 7) {
                        tipText = (String) electionDict.get(ROOT_CONFIG_KEY__TIPS_TEXT_IN);
                    } else if (languageId == 8) {
                        tipText = (String) electionDict.get(ROOT_CONFIG_KEY__TIPS_TEXT_VI);
                    } else if (languageId == 6) {
                        tipText = (String) electionDict.get(ROOT_CONFIG_KEY__TIPS_TEXT_TH);
                    } else if (languageId == 9) {
                        tipText = (String) electionDict.get(ROOT_CONFIG_KEY__TIPS_TEXT_HI);
                    } else if (languageId == 5) {
                        tipText = (String) electionDict.get(ROOT_CONFIG_KEY__TIPS_TEXT_JA);
                    } else if (languageId == 4) {
                        tipText = (String) electionDict.get(ROOT_CONFIG_KEY__TIPS_TEXT_KO);
                    } else if (languageId == 11 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tipText = (String) electionDict.get(ROOT_CONFIG_KEY__TIPS_TEXT_BO);
                    } else if (languageId == 12) {
                        tipText = (String) electionDict.get(ROOT_CONFIG_KEY__TIPS_TEXT_ES);
                    } else if (languageId == 13) {
                        tipText = (String) electionDict.get(ROOT_CONFIG_KEY__TIPS_TEXT_PT);
                    } else {
                        tipText = (String) electionDict.get(ROOT_CONFIG_KEY__TIPS_TEXT_EN);
                    }
                    // Storing "" for a missing text keeps the list aligned and makes getARTipsText
                    // non-null for every in-range position.
                    if (tipText == null) {
                        tipText = "";
                    }
                    this.mInnerARTipsTexts.add(tipText);

                    // A missing TipType is stored as "", which differs from the AR_TIPS_TYPE_NONE
                    // returned for out-of-range positions.
                    String tipType = (String) electionDict.get(ROOT_CONFIG_KEY__TIPS_TYPE);
                    if (tipType == null) {
                        tipType = "";
                    }
                    this.mInnerARTipsTypes.add(tipType);

                    // 新增分类控制类型配置
                    mCtrlType = (String) electionDict.get(ROOT_CONFIG_KEY__CTRL_TYPE);
                    // 是否可以调整美型滑杆
                    if (mCtrlType != null) {
                        // CtrlType "1" or "2" marks this entry's face-lift slider as adjustable;
                        // any other value or a missing key gives false. mCtrlType itself is a
                        // single field, so after the loop it holds the last entry's value,
                        // possibly null.
                        if (mCtrlType.equals("1") || mCtrlType.equals("2")) {
                            mFaceLiftParamsAdjustable.add(true);
                        } else {
                            mFaceLiftParamsAdjustable.add(false);
                        }
                    } else {
                        mFaceLiftParamsAdjustable.add(false);
                    }
                    // These control types and mSkeletonType are single fields overwritten per
                    // entry, so they reflect the last parsed entry; a missing key becomes "-1".
                    maleCtrlType = (String) electionDict.get(ROOT_CONFIG_KEY__MALE_CTRL_TYPE);
                    mFemaleCtrlType = (String) electionDict.get(ROOT_CONFIG_KEY__FEMALE_CTRL_TYPE);
                    if (maleCtrlType == null) {
                        maleCtrlType = "-1";
                    }
                    if (mFemaleCtrlType == null) {
                        mFemaleCtrlType = "-1";
                    }

                    mSkeletonType = (String) electionDict.get(ROOT_CONFIG_KEY_SKELETON_LENGTH);
                    if (mSkeletonType == null) {
                        mSkeletonType = "-1";
                    }

                    // isBackLightAlpha follows the string-to-int pattern; a non-zero result makes
                    // needApplyBackLight true for this entry.
                    String isBackLightAlpha = (String) electionDict.get(ROOT_CONFIG_KEY_IS_BACKLIGHT_ALPHA);
                    int isBackLightVal = CONFIG_DEFAULT;
                    if (!TextUtils.isEmpty(isBackLightAlpha)) {
                        try {
                            isBackLightVal = Integer.valueOf(isBackLightAlpha);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Logger.e(TAG, "parse isBackLightAlpha failed, string cannot be cast to int");
                        }
                    }

                    if (mInnerARIsBackLightAlpha == null) {
                        mInnerARIsBackLightAlpha = new ArrayList<>();
                    }
                    mInnerARIsBackLightAlpha.add(isBackLightVal);

                    // isNeedFaceLiftChange follows the same pattern and feeds
                    // needApplyChangeFaceLift.
                    String isChangeFaceLift = (String) electionDict.get(ROOT_CONFIG_KEY_IS_CHANGE_FACELIFT);
                    int isChangeFaceLiftVal = CONFIG_DEFAULT;
                    if (!TextUtils.isEmpty(isChangeFaceLift)) {
                        try {
                            isChangeFaceLiftVal = Integer.valueOf(isChangeFaceLift);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Logger.e(TAG, "parse isChangeFaceLift failed, string cannot be cast to int");
                        }
                    }

                    if (mInnerARIsChangeFaceLift == null) {
                        mInnerARIsChangeFaceLift = new ArrayList<>();
                    }
                    mInnerARIsChangeFaceLift.add(isChangeFaceLiftVal);
                }
            } else {
                // A null root still counts as one AR so the index logic has a valid entry; the
                // lists stay empty and the positional getters return their defaults.
                mInnerARCount = 1;
            }
        } catch (Exception e) {
            // On a parse failure the count is forced to 1, while the lists keep whatever was
            // appended before the failure.
            e.printStackTrace();
            mInnerARCount = 1;
        }
        try {
            // Readiness needs ModuleDownloadManager to report the module ready and, for online
            // materials, the file at getThumbnailPath to exist; bundled materials skip the file
            // test.
            boolean isFullyInit = ModuleDownloadManager.getInstance().isModuleReady(this);
            //初始化完成
            boolean hasThumbnail = !isOnline() || FileUtils.isFileExists(getThumbnailPath());
            isFullyInit = isFullyInit && hasThumbnail;
            mIsFullyInit = isFullyInit;
        } catch (Exception e) {
            e.printStackTrace();
            // An exception here returns false and leaves mIsFullyInit unchanged, so the next call
            // runs the whole load again.
            return false;
        }
        // Parsed data stays in place even when this is false; only the flag decides whether later
        // calls re-parse.
        return mIsFullyInit;
    }

    @Override
    public boolean isFullyInitialized() {
        return mIsFullyInit;
    }

    /**
     * Creates each list when null and empties it in place, so lists handed out earlier through
     * getSubStickerThumbnail or getInnerARDirs see the cleared content; mCurrentARIndex, the
     * filter map and the scalar control types are left as they are.
     */
    private void reset() {
        if (mInnerARDirs == null) {
            mInnerARDirs = new ArrayList<>();
        }
        mInnerARDirs.clear();

        if (mInnerARFilterDirs == null) {
            mInnerARFilterDirs = new ArrayList<>();
        }
        mInnerARFilterDirs.clear();

        if (mInnerARTipsTypes == null) {
            mInnerARTipsTypes = new ArrayList<>();
        }
        mInnerARTipsTypes.clear();

        if (mInnerARTipsTexts == null) {
            mInnerARTipsTexts = new ArrayList<>();
        }
        mInnerARTipsTexts.clear();

        if (mInnerARForcedRatio == null) {
            mInnerARForcedRatio = new ArrayList<>();
        }
        mInnerARForcedRatio.clear();

        if (mInnerARLockRatio == null) {
            mInnerARLockRatio = new ArrayList<>();
        }
        mInnerARLockRatio.clear();

        if (mInnerARFixedExposureCompensation == null) {
            mInnerARFixedExposureCompensation = new ArrayList<>();
        }
        mInnerARFixedExposureCompensation.clear();

        if (mFaceLiftParamsAdjustable == null) {
            mFaceLiftParamsAdjustable = new ArrayList<>();
        }
        mFaceLiftParamsAdjustable.clear();

        if (mSubStickerThumbnail == null) {
            mSubStickerThumbnail = new ArrayList<>();
        }
        mSubStickerThumbnail.clear();

        if (mInnerARIsBackLightAlpha == null) {
            mInnerARIsBackLightAlpha = new ArrayList<>();
        }
        mInnerARIsBackLightAlpha.clear();

        if (mInnerARIsChangeFaceLift == null) {
            mInnerARIsChangeFaceLift = new ArrayList<>();
        }
        mInnerARIsChangeFaceLift.clear();

        if (mInnerARIsMovieFilter == null) {
            mInnerARIsMovieFilter = new ArrayList<>();
        }
        mInnerARIsMovieFilter.clear();

        if (mInnerARIsFrontFlashEnabled == null) {
            mInnerARIsFrontFlashEnabled = new ArrayList<>();
        }
        mInnerARIsFrontFlashEnabled.clear();

        if (mInnerARFrontFlashColor == null) {
            mInnerARFrontFlashColor = new ArrayList<>();
        }
        mInnerARFrontFlashColor.clear();

        if (mInnerARFrontFlashBrightness == null) {
            mInnerARFrontFlashBrightness = new ArrayList<>();
        }
        mInnerARFrontFlashBrightness.clear();

        if (mInnerARForcedCameraFacing == null) {
            mInnerARForcedCameraFacing = new ArrayList<>();
        }
        mInnerARForcedCameraFacing.clear();

        if (mInnerARIgnoreFaceDetect == null) {
            mInnerARIgnoreFaceDetect = new ArrayList<>();
        }
        mInnerARIgnoreFaceDetect.clear();

        mInnerARCount = 0;
    }

    /**
     * Only the first AR entry decides; with nothing parsed getARTipsType falls back to "0" and
     * this returns false.
     */
    public boolean isCouplePackage() {
        return AR_TIPS_TYPE_INVITE_FRIENDS.equals(getARTipsType(0));
    }

    /**
     * True only for two or more entries; the fallback count of 1 after an absent or failed plist
     * counts as a single package.
     */
    public boolean isMultipleARPackage() {
        return mInnerARCount > 1;
    }

    public int getAttribute() {
        return attribute != null ? attribute : ATTRIBUTE_ALL;
    }

    /**
     * Example: with content directory D/ and AR directory ar1 the result is
     * D/ar1/configuration.plist; a null directory or out-of-range position gives null.
     */
    public String getConfigPath(int pos) {
        if (mInnerARDirs == null) {
            return null;
        }
        if (pos >= 0 && pos < mInnerARDirs.size()) {
            if (mInnerARDirs.get(pos) != null) {
                return getContentDir() + mInnerARDirs.get(pos) + File.separator + CONFIG_NAME;
            }
        }
        return null;
    }

    /**
     * Same layout ending in background.plist; the built path is also logged at debug level under
     * the tag "ARComponentNodesBase".
     */
    public String getBackgroundConfigPath(int pos) {
        if (mInnerARDirs == null) {
            return null;
        }
        if (pos >= 0 && pos < mInnerARDirs.size()) {
            String path = getContentDir() + mInnerARDirs.get(pos) + File.separator + BACKGROUND_CONFIG;
            Logger.d("ARComponentNodesBase", path);
            return path;
        }
        return null;
    }

    public int getCurrentARIndex() {
        return mCurrentARIndex;
    }

    /**
     * Values at or above mInnerARCount are ignored, so before any plist has been parsed, when the
     * count is 0, every call leaves the index unchanged.
     */
    public void setCurrentARIndex(int currentARIndex) {
        if (currentARIndex < mInnerARCount) {
            this.mCurrentARIndex = currentARIndex;
        }
    }

    public String getCodeName() {
        return mCodeName;
    }

    public void setCodeName(String mCodeName) {
        this.mCodeName = mCodeName;
    }

    public void setHasMusic(boolean hasMusic) {
        this.mHasMusic = hasMusic;
    }

    /**
     * Unboxes the column value, giving false when it was never set.
     */
    public boolean hasMusic() {
        return mHasMusic != null ? mHasMusic : false;
    }

    public String getSaveBannerPic() {
        return mSave_banner_pic;
    }

    public void setSaveBannerPic(String save_banner_pic) {
        this.mSave_banner_pic = save_banner_pic;
    }

    public String getSaveBannerIcon() {
        return mSave_banner_icon;
    }

    public void setSaveBannerIcon(String save_banner_icon) {
        this.mSave_banner_icon = save_banner_icon;
    }

    public String getSaveBannerText() {
        return mSave_banner_text;
    }

    public void setSaveBannerText(String save_banner_text) {
        this.mSave_banner_text = save_banner_text;
    }

    public String getSaveBannerScheme() {
        return mSave_banner_scheme;
    }

    public void setSaveBannerScheme(String save_banner_scheme) {
        this.mSave_banner_scheme = save_banner_scheme;
    }

    /**
     * Out-of-range positions and null elements both read as false.
     */
    public boolean isMovieFilter(int pos) {
        if (mInnerARIsMovieFilter == null) {
            mInnerARIsMovieFilter = new ArrayList<>();
        }
        if (pos >= 0 && pos < mInnerARIsMovieFilter.size()) {
            Boolean isMovie = mInnerARIsMovieFilter.get(pos);
            return isMovie != null ? isMovie : false;
        } else {
            return false;
        }
    }

    /**
     * Overwrites an existing position only and never grows the list, so it has no effect until
     * initExtraFieldsIfNeed has parsed that entry; the other positional setters follow the same
     * rule.
     */
    public void setIsMovieFilter(int pos, boolean isMovieFilter) {
        if (mInnerARIsMovieFilter == null) {
            mInnerARIsMovieFilter = new ArrayList<>();
        }
        if (pos >= 0 && pos < mInnerARIsMovieFilter.size()) {
            mInnerARIsMovieFilter.set(pos, isMovieFilter);
        }
    }

    /**
     * Unboxing a null element would throw NullPointerException; the Throwable catch turns that
     * into false.
     */
    public boolean isFrontFlashEnable(int pos) {
        if (mInnerARIsFrontFlashEnabled == null) {
            mInnerARIsFrontFlashEnabled = new ArrayList<>();
        }
        if (pos >= 0 && pos < mInnerARIsFrontFlashEnabled.size()) {
            try {
                return mInnerARIsFrontFlashEnabled.get(pos);
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public void setIsFrontFlashEnabled(int pos, boolean isFrontFlashEnabled) {
        if (mInnerARIsFrontFlashEnabled == null) {
            mInnerARIsFrontFlashEnabled = new ArrayList<>();
        }
        if (pos >= 0 && pos < mInnerARIsFrontFlashEnabled.size()) {
            mInnerARIsFrontFlashEnabled.set(pos, isFrontFlashEnabled);
        }
    }

    /**
     * Out-of-range positions give Color.TRANSPARENT (0), the same value the parser stores when the
     * color is missing or malformed.
     */
    public int getFrontFlashColor(int pos) {
        if (mInnerARFrontFlashColor == null) {
            mInnerARFrontFlashColor = new ArrayList<>();
        }
        if (pos >= 0 && pos < mInnerARFrontFlashColor.size()) {
            return mInnerARFrontFlashColor.get(pos);
        } else {
            return Color.TRANSPARENT;
        }
    }

    public void setFrontFlashColor(int pos, int frontFlashColor) {
        if (mInnerARFrontFlashColor == null) {
            mInnerARFrontFlashColor = new ArrayList<>();
        }
        if (pos >= 0 && pos < mInnerARFrontFlashColor.size()) {
            mInnerARFrontFlashColor.set(pos, frontFlashColor);
        }
    }

    /**
     * Gives -1 when the position is out of range or the element is not a Float.
     */
    public float getFrontFlashBrightness(int pos) {
        if (mInnerARFrontFlashBrightness == null) {
            mInnerARFrontFlashBrightness = new ArrayList<>();
        }
        if (pos >= 0 && pos < mInnerARFrontFlashBrightness.size()) {
            Object flashBrightness = mInnerARFrontFlashBrightness.get(pos);
            return flashBrightness instanceof Float ? (Float) flashBrightness : -1f;
        } else {
            return -1f;
        }
    }

    public void setFrontFlashBrightness(int pos, float frontFlashBrightness) {
        if (mInnerARFrontFlashBrightness == null) {
            mInnerARFrontFlashBrightness = new ArrayList<>();
        }
        if (pos >= 0 && pos < mInnerARFrontFlashBrightness.size()) {
            mInnerARFrontFlashBrightness.set(pos, frontFlashBrightness);
        }
    }

    /**
     * Translates the raw code: 1 becomes Camera.CameraInfo.CAMERA_FACING_FRONT, 2 becomes
     * CAMERA_FACING_BACK, and 0, any other code or an out-of-range position gives -1, which
     * matches neither constant.
     */
    public int getForcedCameraFacing(int pos) {
        if (mInnerARForcedCameraFacing == null) {
            mInnerARForcedCameraFacing = new ArrayList<>();
        }
        if (pos >= 0 && pos < mInnerARForcedCameraFacing.size()) {
            int forcedCameraFacing = mInnerARForcedCameraFacing.get(pos);
            if(forcedCameraFacing == CONFIG_FORCED_CAMERA_FACING_FRONT){
                return Camera.CameraInfo.CAMERA_FACING_FRONT;
            }else if(forcedCameraFacing == CONFIG_FORCED_CAMERA_FACING_BACK){
                return Camera.CameraInfo.CAMERA_FACING_BACK;
            }
        }
        return -1;
    }
    /**
     * True when the position passes ListUtils.isValidIndex and the stored code is non-null and
     * non-zero.
     */
    public boolean needApplyForcedCameraFacing(int pos) {
        if (mInnerARForcedCameraFacing == null) {
            mInnerARForcedCameraFacing = new ArrayList<>();
        }
        return ListUtils.isValidIndex(mInnerARForcedCameraFacing, pos)
               && mInnerARForcedCameraFacing.get(pos) != null
                && mInnerARForcedCameraFacing.get(pos) != CONFIG_DEFAULT;
    }


    /**
     * True for any non-zero isNeedFaceLiftChange code at a valid position.
     */
    public boolean needApplyChangeFaceLift(int pos) {
        if (mInnerARIsChangeFaceLift == null) {
            mInnerARIsChangeFaceLift = new ArrayList<>();
        }

        return pos >= 0
                && pos < mInnerARIsChangeFaceLift.size()
                && mInnerARIsChangeFaceLift.get(pos) != null
                && mInnerARIsChangeFaceLift.get(pos) != CONFIG_DEFAULT;
    }

    /**
     * Reads the value from the last parsed entry; the default "-1" gives false.
     */
    public boolean isSkeletonLengthAdjustable() {
        return mSkeletonType.equals("1");
    }

    /**
     * Asks the current AR's filter; when no filter can be found or built the answer is true.
     */
    public boolean isForceUseAR() {
        CameraFilter cameraFilter = getCameraFilter(getInnerARIndex(), false);
        if (cameraFilter != null) {
            return cameraFilter.isForceUseAR();
        }
        return true;
    }

    /**
     * Same delegation as isForceUseAR, again defaulting to true without a filter.
     */
    public boolean isForceAlpha() {
        CameraFilter cameraFilter = getCameraFilter(getInnerARIndex(), false);
        if (cameraFilter != null) {
            return cameraFilter.isForceAlpha();
        }
        return true;
    }

    /**
     * Replaces the stored code at an existing position only; isFaceDetectIgnore treats 1 as
     * ignore.
     */
    public void setIgnoreFaceDetect(int pos, int isIgnore) {
        if (mInnerARIgnoreFaceDetect == null) {
            mInnerARIgnoreFaceDetect = new ArrayList<>();
        }
        if (pos >= 0 && pos < mInnerARIgnoreFaceDetect.size()) {
            mInnerARIgnoreFaceDetect.set(pos, isIgnore);
        }
    }

    /**
     * The Integer is unboxed for the comparison, so only a stored value of exactly 1 returns true.
     */
    public boolean isFaceDetectIgnore(int pos) {
        if (mInnerARIgnoreFaceDetect == null) {
            mInnerARIgnoreFaceDetect = new ArrayList<>();
        }
        if (pos >= 0 && pos < mInnerARIgnoreFaceDetect.size()) {
            Integer isIgnore = mInnerARIgnoreFaceDetect.get(pos);
            return isIgnore == CONFIG_IGNORE_FACE_DETECT;
        } else {
            return false;
        }
    }

    /**
     * 是否要强制锁定比例
     */
    public boolean isLockRatio(int pos) {
        if (mInnerARLockRatio == null) {
            mInnerARLockRatio = new ArrayList<>();
        }
        if (pos >= 0 && pos < mInnerARLockRatio.size()) {
            Integer ratio = mInnerARLockRatio.get(pos);
            // Only CONFIG_LOCK_RATIO (1) locks; 0 and any other code do not.
            return ratio == CONFIG_LOCK_RATIO;
        } else {
            return false;
        }
    }

    /**
     * Any stored value other than the -1000 marker counts as fixed, including 0.
     */
    public boolean isFixedExposure(int pos) {
        if (mInnerARFixedExposureCompensation == null) {
            mInnerARFixedExposureCompensation = new ArrayList<>();
        }
        if (ListUtils.isValidIndex(mInnerARFixedExposureCompensation, pos)) {
            Float fixedExposure = mInnerARFixedExposureCompensation.get(pos);
            return fixedExposure != null && fixedExposure != CONFIG_FIXED_EXPOSURE_NONE;
        } else {
            return false;
        }
    }

    /**
     * Pushes the flag only to the current AR's filter; filters for other positions receive it when
     * getCameraFilter or setCameraFilter next initializes them. getCameraFilter may itself trigger
     * initExtraFieldsIfNeed.
     */
    public void setFromBeauty(boolean isFromBeauty){
        mFromBeauty = isFromBeauty;
        CameraFilter cameraFilter = getCameraFilter(getInnerARIndex(), false);
        if(cameraFilter != null) {
            cameraFilter.setFromBeauty(mFromBeauty);
        }
    }

    /**
     * 对应配置中的：ChangeRatio
     */
    public float getForcedRatio(int pos) {
        if (mInnerARForcedRatio == null) {
            mInnerARForcedRatio = new ArrayList<>();
        }
        // Code 1 gives 1.0, 2 gives 4/3 (about 1.333), 3 gives 16/9 (about 1.778); code 0, unknown
        // codes and out-of-range positions give -1.
        if (pos >= 0 && pos < mInnerARForcedRatio.size()) {
            int ratio = mInnerARForcedRatio.get(pos);
            if (ratio == CONFIG_FORCED_RATIO_11) {
                return 1f;
            } else if (ratio == CONFIG_FORCED_RATIO_43) {
                return 4 / 3f;
            } else if (ratio == CONFIG_FORCED_RATIO_FULL_SCREEN) {
                return 16 / 9f;
            }
        }
        return -1f;
    }

    /**
     * 是否需要强制拍摄比例（判断依据不是 Ratio 是否为默认值，而是 ChangeRatio 字段是否为默认值）
     */
    public boolean needApplyForcedRatio(int pos) {
        if (mInnerARForcedRatio == null) {
            mInnerARForcedRatio = new ArrayList<>();
        }
        return pos >= 0
                && pos < mInnerARForcedRatio.size()
                && mInnerARForcedRatio.get(pos) != null
                && mInnerARForcedRatio.get(pos) != CONFIG_DEFAULT;
    }


    /**
     * Value from the last parsed entry, "-1" when its key was missing.
     */
    public String getMaleCtrlType() {
        return maleCtrlType;
    }

    /**
     * Value from the last parsed entry, "-1" when its key was missing.
     */
    public String getFemaleCtrlType() {
        return mFemaleCtrlType;
    }

    /**
     * 设置建议的beautyAlpha，当前素材使用该值
     *
     * @param suggestedBeautyAlpha
     */
    public void setSuggestedBeautyAlpha(int suggestedBeautyAlpha) {
        // Unlike setBeautyAlpha(alpha, true), this also pushes the value to the current filter
        // with the extra flag set to true.
        mSuggestedBeautyAlpha = suggestedBeautyAlpha;
        CameraFilter cameraFilter = getCameraFilter(getInnerARIndex(), false);
        if(cameraFilter != null) {
            cameraFilter.setBeautyAlphaByUser(mSuggestedBeautyAlpha, true);
        }
    }

    /**
     *
     * @return beauty alpha of the current filter, or 35 when there is no filter
     */
    public int getBeautyAlpha() {
        // Reads the live value from the current filter on each call and caches it in beautyAlpha.
        CameraFilter cameraFilter = getCameraFilter(getInnerARIndex(), false);
        if (cameraFilter != null) {
            beautyAlpha = cameraFilter.getBeautyAlpha();
            return beautyAlpha;
        }
        return 35;
    }

    public void setBeautyAlpha(int alpha) {
        setBeautyAlpha(alpha, false);
    }

    public void setBeautyAlpha(int alpha, boolean isSuggest) {
        // With isSuggest true only the suggested field changes; the filter and the beautyAlpha
        // cache keep their values.
        if (isSuggest) {
            mSuggestedBeautyAlpha = alpha;
            return;
        }
        // Otherwise the value goes to the current filter as a user setting, if a filter exists,
        // and is cached even when none does.
        CameraFilter cameraFilter = getCameraFilter(getInnerARIndex(), false);
        if (cameraFilter != null) {
            cameraFilter.setBeautyAlphaByUser(alpha);
        }
        this.beautyAlpha = alpha;
    }


    /**
     * 设置建议的filterAlpha，当前素材使用该值
     *
     * @param suggestedFilterAlpha
     */
    public void setSuggestedFilterAlpha(int suggestedFilterAlpha) {
        // Unlike setFilterAlpha(alpha, true), this also pushes the value to the current filter
        // with the extra flag set to true.
        mSuggestedFilterAlpha = suggestedFilterAlpha;
        CameraFilter cameraFilter = getCameraFilter(getInnerARIndex(), false);
        if (cameraFilter != null) {
            cameraFilter.setFilterAlphaByUser(mSuggestedFilterAlpha, true);
        }
    }

    /**
     * 获取滤镜alpha
     *
     * @return filter alpha, or 70 when it is not set. integer range : [0 , 100]
     */
    public int getFilterAlpha() {
        // The filter is read only while the cache is -1, and PictureData's known-gender flag is
        // handed to the filter before the read. Any negative result gives 70; with no filter the
        // cache stays -1, so the next call tries again.
        if (filterAlpha == -1) {
            CameraFilter cameraFilter = getCameraFilter(getInnerARIndex(), false);
            boolean gender = PictureData.getInstance().faceGenderKnown.value;
            if (cameraFilter != null) {
                cameraFilter.setGender(gender);
                filterAlpha = cameraFilter.getFilterAlpha();
            }
        }
        return filterAlpha >= 0 ? filterAlpha : 70;
    }

    /**
     * 优先返回建议的滤镜alpha
     *
     * @return filter alpha or -1
     */
    public int getFilterAlpha(boolean useSuggested) {
        // A suggested value of 0 or more wins; otherwise the same lazy read runs, but the raw
        // cache is returned, so the result can be -1 with no 70 fallback.
        if (useSuggested && mSuggestedFilterAlpha >= 0) {
            return mSuggestedFilterAlpha;
        }
        if (filterAlpha == -1) {
            CameraFilter cameraFilter = getCameraFilter(getInnerARIndex(), false);
            if (cameraFilter != null) {
                cameraFilter.setGender(PictureData.getInstance().faceGenderKnown.value);
                filterAlpha = cameraFilter.getFilterAlpha();
            }
        }
        return filterAlpha;
    }

    public void setFilterAlpha(int alpha, boolean isSuggest) {
        // With isSuggest true only the suggested field changes; the filter and the filterAlpha
        // cache keep their values.
        if (isSuggest) {
            mSuggestedFilterAlpha = alpha;
            return;
        }
        // Otherwise the value goes to the current filter as a user setting, if a filter exists,
        // and is cached even when none does.
        CameraFilter cameraFilter = getCameraFilter(getInnerARIndex(), false);
        if (cameraFilter != null) {
            cameraFilter.setFilterAlphaByUser(alpha);
        }
        filterAlpha = alpha;
    }

    /**
     *
     * @return filter alpha or -1. integer range : [0 , 100]
     */
    public int getSubFilterAlpha() {
        // Always re-reads from the filter and overwrites the cache, so a value cached by
        // setFilterAlpha is replaced by whatever the filter now reports.
        CameraFilter cameraFilter = getCameraFilter(getInnerARIndex(), false);
        if (cameraFilter != null) {
            cameraFilter.setGender(PictureData.getInstance().faceGenderKnown.value);
            filterAlpha = cameraFilter.getFilterAlpha();
            return filterAlpha;
        }
        return -1;
    }

    /**
     * 优先返回建议的滤镜alpha
     *
     * @return filter alpha or -1. integer range : [0 , 100]
     */
    public int getSubFilterAlpha(boolean useSuggested) {
        // The suggested value is returned when it is 0 or more; otherwise this re-reads and
        // overwrites the cache like getSubFilterAlpha().
        if (useSuggested && mSuggestedFilterAlpha >= 0) {
            return mSuggestedFilterAlpha;
        }
        CameraFilter cameraFilter = getCameraFilter(getInnerARIndex(), false);
        if (cameraFilter != null) {
            cameraFilter.setGender(PictureData.getInstance().faceGenderKnown.value);
            filterAlpha = cameraFilter.getFilterAlpha();
            return filterAlpha;
        }
        return -1;
    }

    public void setFilterAlpha(int alpha) {
        setFilterAlpha(alpha, false);
    }

    /**
     * An uninitialized filter is first given this sticker's beauty flag and initialized, then
     * bound to pos, replacing any earlier binding; getCameraFilter still re-checks its existence
     * on each call.
     */
    public void setCameraFilter(@NonNull CameraFilter filter, int pos) {
        if(!filter.isFullyInitialized()){
            filter.setFromBeauty(mFromBeauty);
            filter.initExtraFieldsIfNeed();
        }
        if (mInnerARFilterMap == null) {
            mInnerARFilterMap = new HashMap<>();
        }

        mInnerARFilterMap.put(pos, filter);
    }

    /**
     * Binds the same filter to positions 0 through mInnerARCount - 1; when the count is still 0
     * nothing is bound.
     */
    public void setCameraFilter(@NonNull CameraFilter filter) {
        if(!filter.isFullyInitialized()){
            filter.setFromBeauty(mFromBeauty);
            filter.initExtraFieldsIfNeed();
        }
        if (mInnerARFilterMap == null) {
            mInnerARFilterMap = new HashMap<>();
        }

        // 所有AR共用同一滤镜
        for (int i = 0; i < mInnerARCount; i++) {
            mInnerARFilterMap.put(i, filter);
        }
    }


    /**
     * Returns the filter for one AR position, built and cached on first use, and re-checks on
     * every call that its files exist before re-initializing it with the wild-material flags; null
     * means no filter could be found or built.
     */
    @Nullable
    public CameraFilter getCameraFilter(int pos, boolean wildMaterial) {
        // Same download-status gate as initExtraFieldsIfNeed; null is returned without touching
        // the cache.
        if (isOnline() && getDownloadStatus() != 2) {
            return null;
        }
        // Loads the plist first so mInnerARFilterDirs is populated before it is read.
        if (!isFullyInitialized()) {
            initExtraFieldsIfNeed();
        }
        if (mInnerARFilterMap == null) {
            mInnerARFilterMap = new HashMap<>();
        }

        CameraFilter filter = mInnerARFilterMap.get(pos);
        if (filter == null) {
            // With no Filter directories parsed, no filter can be built for any position.
            if (mInnerARFilterDirs == null || mInnerARFilterDirs.size() <= 0) {
                return null;
            }
            String filterPath = getContentDir() + mInnerARFilterDirs.get(pos);
            AssetManager assetManager = BaseApplication.getApplication().getAssets();
            boolean isFilterExists = false;

            // Online materials check the filter directory on disk; bundled ones check that the
            // filter's configuration_filter.plist asset opens, closing the stream at once since
            // only the open matters.
            if (isOnline()) {
                isFilterExists = new File(filterPath).exists();
            } else {
                try {
                    InputStream is = assetManager.open(filterPath + File.separator + "configuration_filter.plist");
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    isFilterExists = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A new filter copies the online flag, download status, material, category and
            // subcategory ids and topic scheme from the sticker, uses the filter folder as its
            // content dir, and is cached for reuse; when nothing is found, null is returned and
            // nothing is cached, so the next call tries again.
            if (isFilterExists) {
                filter = new CameraFilter();
                filter.isWildMaterial = wildMaterial;
                filter.actAsWildMaterial = wildMaterial;
                filter.setOnline(isOnline());
                filter.setDownloadStatus(getDownloadStatus());
                filter.setMaterialId(getMaterialId());
                filter.setSubCategoryId(getSubCategoryId());
                filter.setCategoryId(getCategoryId());
                filter.setContentDir((filterPath));
                filter.setFromBeauty(mFromBeauty);
                filter.initExtraFieldsIfNeed();
                filter.setTopicScheme(getTopicScheme());
                mInnerARFilterMap.put(pos, filter);
            }
        } else {
            // For a cached filter its own online flag and content dir drive the check, because
            // setCameraFilter accepts any filter, not only ones built here.
            boolean isFilterExists = false;
            String filterPath = filter.getContentDir();
            AssetManager assetManager = BaseApplication.getApplication().getAssets();
            if (filter.isOnline()) {
                isFilterExists = new File(filterPath).exists();
            } else {
                try {
                    InputStream is = assetManager.open(filterPath + File.separator + "configuration_filter.plist");
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    isFilterExists = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The sticker's topic scheme is copied only into an empty one, and this happens even
            // when the existence check fails.
            if (TextUtils.isEmpty(filter.getTopicScheme())) {
                filter.setTopicScheme(getTopicScheme());
            }
            // When the check fails the cached filter is still returned, without the wild-material
            // update or re-initialization.
            if (isFilterExists) {
                filter.isWildMaterial = wildMaterial;
                filter.actAsWildMaterial = wildMaterial;
                filter.setFromBeauty(mFromBeauty);
                filter.initExtraFieldsIfNeed();
            }
        }
        return filter;
    }

    /**
     * Returns the field itself; reset empties this same list in place.
     */
    public List<String> getInnerARDirs() {
        return mInnerARDirs;
    }

    public int getInnerARCount() {
        return mInnerARCount;
    }

    /**
     * In a multi-AR package a random step advances and wraps: with 3 entries the index goes 0, 1,
     * 2, 0; a single package is always pinned to 0.
     */
    public int updateInnerARIndex(boolean isRandom) {
        if (isMultipleARPackage()) {
            if (isRandom) {
                mCurrentARIndex++;
                if (mCurrentARIndex > mInnerARCount - 1) {
                    mCurrentARIndex = 0;
                }
            }
        } else {
            mCurrentARIndex = 0;
        }
        return mCurrentARIndex;
    }

    /**
     * With 3 entries, position 2 is kept and position 5 falls back to 0; a single package always
     * ends at 0.
     */
    public int updateInnerARIndex(int selectedPosition) {
        if (isMultipleARPackage()) {
            if (selectedPosition > mInnerARCount - 1) {
                mCurrentARIndex = 0;
            } else {
                mCurrentARIndex = selectedPosition;
            }
        } else {
            mCurrentARIndex = 0;
        }
        return mCurrentARIndex;
    }

    /**
     * Passing false keeps a multi-AR index as it is but forces 0 for a single package, which also
     * resets a stale index after a re-parse into one entry.
     */
    public int getInnerARIndex() {
        updateInnerARIndex(false);
        return mCurrentARIndex;
    }

    /**
     * True for any non-zero isBackLightAlpha code at a valid position.
     */
    public boolean needApplyBackLight(int pos) {
        if (mInnerARIsBackLightAlpha == null) {
            mInnerARIsBackLightAlpha = new ArrayList<>();
        }
        return pos >= 0
                && pos < mInnerARIsBackLightAlpha.size()
                && mInnerARIsBackLightAlpha.get(pos) != null
                && mInnerARIsBackLightAlpha.get(pos) != CONFIG_DEFAULT;
    }

    public void setActuallyUsedBeautyIntensity(int intensity) {
        actuallyUsedBeautyIntensity = intensity;
    }

    public int getActuallyUsedBeautyIntensity() {
        return actuallyUsedBeautyIntensity;
    }

    /**
     * Uses mCtrlType from the last parsed entry; TextUtils.isEmpty covers a null value, and the
     * built-in AR id is excluded.
     */
    public boolean isNonBuiltInPureFace() {
        return !TextUtils.isEmpty(mCtrlType) && mCtrlType.equals("2") && getMaterialId() != STICKER_BUILTIN_AR;
    }

    public void setArDistrictPlace(int arDistrictPlace) {
        this.mArDistrictPlace=arDistrictPlace;
    }

    public int getArDistrictPlace() {
        return this.mArDistrictPlace;
    }

}
