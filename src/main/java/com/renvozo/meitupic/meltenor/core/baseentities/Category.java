/*
 * Describes each material category as a fixed record: a sub-module id, a category id, a display
 * string resource, the sub-category and material entity classes, a default sub-category id and a
 * flag for several sub-categories. Each constructor passes its values on to the seven-argument
 * one, which alone assigns the fields. getCategory scans the constants in declaration order by
 * category id, and getCategoryBySubCategory reads a category id from the first four digits of a
 * sub-category id and passes it to getCategory. Both lookups fall back to NON_EXIST, and two
 * static predicates test fixed sets of category ids.
 */
package com.renvozo.meitupic.meltenor.core.baseentities;

import androidx.annotation.StringRes;

import com.renvozo.framework.R;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.VideoFrameEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.BodyLineStickEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraJalroTroMaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraJalroTroMusicEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraFilter;
import com.renvozo.meitupic.meltenor.core.entities.CameraMusic;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.ColorFrameEntity;
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.FaceEntity;
import com.renvozo.meitupic.meltenor.core.entities.FilterEntity;
import com.renvozo.meitupic.meltenor.core.entities.ObvaVik;
import com.renvozo.meitupic.meltenor.core.entities.MagicPhotoEntity;
import com.renvozo.meitupic.meltenor.core.entities.MakeupEntity;
import com.renvozo.meitupic.meltenor.core.entities.MosaicPen;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleBackgroundEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleFreeEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleJointEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzlePosterEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleTemplateEntity;
import com.renvozo.meitupic.meltenor.core.entities.NinePatchedFrameEntity;
import com.renvozo.meitupic.meltenor.core.entities.PosterEntity;
import com.renvozo.meitupic.meltenor.core.entities.StickerCustomizeMaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryAdvancedCameraFilter;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryCameraGaltaRen;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryFilter;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryStickerCustomize;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextVideoBackground;
import com.renvozo.meitupic.meltenor.core.entities.TextVideoTemplate;
import com.renvozo.meitupic.meltenor.core.entities.VideoGaltaRenEntity;
import com.renvozo.meitupic.meltenor.core.entities.VideoEditFilterEntity;
import com.renvozo.meitupic.meltenor.core.entities.VideoEditTranslationEntity;
import com.renvozo.meitupic.meltenor.core.entities.VideoSceneEntity;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryInsertAt2;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryInsertAt6NoReprocess;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryInsertAtFirst;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryForcedUpdate;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryInsertAt5NoReprocess;
import com.renvozo.meitupic.meltenor.core.entities.OfflineCountSubCategory;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryInsertAt1;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryInsertAtStart;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryInsertAtHead;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryInsertAt1NoReprocess;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryInsertAt1Strict;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryInsertAt3;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryInsertAt1Plain;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryObvaVik;
import com.renvozo.meitupic.meltenor.core.entities.MagicPhotoSubCategory;
import com.renvozo.meitupic.meltenor.core.entities.MakeupSubCategory;
import com.renvozo.meitupic.meltenor.core.entities.LocationFourSubCategory;
import com.renvozo.meitupic.meltenor.core.entities.QuickInsertSubCategory;
import com.renvozo.meitupic.meltenor.core.entities.BuiltInTopSubCategory;
import com.renvozo.meitupic.meltenor.core.entities.PlainSubCategory2;
import com.renvozo.meitupic.meltenor.core.entities.SortedMaterialSubCategory;
import com.renvozo.meitupic.meltenor.core.entities.BuiltInFirstSubCategory;
import com.renvozo.meitupic.meltenor.core.entities.CustomInsertSubCategory;
import com.renvozo.meitupic.meltenor.core.entities.PlainSubCategory;
import com.renvozo.meitupic.meltenor.core.entities.DefaultInsertCutoutEntity;

/**
 * 素材分类枚举
 *
 */
public enum Category {
    /**
     * Sentinel that both lookups return for unknown or non-positive ids; its derived default
     * sub-category id is 9999100, and getCategory(9999) also resolves to it through the scan.
     */
    NON_EXIST(-1, 9999, R.string.material_category_name_un_exist, SubCategoryEntity.class, MaterialEntity.class),

    /**
     * Reachable by getCategory(9998); with the five-argument constructor its default sub-category
     * id is 9998100 and its flag is false.
     */
    SPECIAL_TOPIC(-1, 9998, R.string.material_center_special_district, SubCategoryEntity.class, MaterialEntity.class),

    // 113 滤镜
    FILTER(113, 1010, R.string.style_effect, SubCategoryFilter.class, FilterEntity.class, true),
    /**
     * Has the same sub-module and category ids as FILTER and differs only in the flag, so
     * getCategory(1010) returns FILTER, which is declared first, and this constant is reached only
     * by name.
     */
    VIRTUAL_FILTER(113, 1010, R.string.style_effect, SubCategoryFilter.class, FilterEntity.class, false),

    // 111 贴图下载大分类
    STICKER(111, 1012, R.string.sticker_words, SortedMaterialSubCategory.class, TextEntity.class, true),
    /**
     * Shares sub-module 111 with STICKER but has its own category id; the five-argument
     * constructor gives it default sub-category 1015100 and no multiple sub-categories.
     */
    STICKER_MATERIAL(111, 1015, R.string.customized_sticker, SubCategoryStickerCustomize.class, StickerCustomizeMaterialEntity.class),

    // 109  文字下载大分类
    LOGO_SUIT(109, 2401, R.string.meitu_text__logo_suit, BuiltInFirstSubCategory.class, TextEntity.class),    // 美图LOGO
    /**
     * The three text categories share sub-module 109 and are told apart only by category id (2401,
     * 1013, 1011).
     */
    WORD_WATER_MARK(109, 1013, R.string.watermark, BuiltInFirstSubCategory.class,
            TextEntity.class),    // 水印分类
    WORD_BUBBLE(109, 1011, R.string.bubble_words, BuiltInFirstSubCategory.class, TextEntity.class),// 气泡下载分类

    // 103 马赛克, 默认子分类ID为1007000
    MOSAIC(103, 1007, R.string.mainmenu_mosaic, LocationFourSubCategory.class, MosaicPen.class, 1007000, true),

    /*背景*/
    TEXT_VIDEO_BACKGROUND(523, 2203, R.string.meitu_text_video_bagkground, CustomInsertSubCategory.class,
            TextVideoBackground.class),
    /*模板*/
    TEXT_VIDEO_TEMPLATE(521, 2201, R.string.meitu_puzzle__template, SubCategoryInsertAt2.class, TextVideoTemplate.class),
    // 101  相框下载大分类
    FRAME_POSTER(101, 1009, R.string.poster_frame, SubCategoryInsertAt1Plain.class, PosterEntity.class),
    /**
     * The frame categories share sub-module 101 and the sub-category class but differ in material
     * class, with derived defaults 1001100 and 1002100.
     */
    FRAME_SIMPLE(101, 1001, R.string.simple_frame, SubCategoryInsertAt1Plain.class, NinePatchedFrameEntity.class),
    FRAME_COLOR(101, 1002, R.string.color_frame, SubCategoryInsertAt1Plain.class, ColorFrameEntity.class),

    // 105  指尖魔笔下载大分类
    MAGIC_PEN(105, 1014, R.string.magic_pen, SubCategoryObvaVik.class, ObvaVik.class),

    /** 118 魔法照片*/
    MAGIC_PHOTO(118, 1018, R.string.magic_photo_title, MagicPhotoSubCategory.class, MagicPhotoEntity.class),
    /**
     * Every value matches MAGIC_PHOTO, so getCategory(1018) and any sub-category id beginning with
     * 1018 resolve to MAGIC_PHOTO, never to this constant.
     */
    CUTOUT_EFFECT(118, 1018, R.string.magic_photo_title, MagicPhotoSubCategory.class, MagicPhotoEntity.class),


    /**
     * The explicit default 2001000 keeps the category id as its four-digit prefix, so
     * getCategoryBySubCategory(2001000) returns this constant.
     */
    CAMERA_STICKER(501, 2001, R.string.material_category_name_camera_sticker, SubCategoryCameraGaltaRen.class,
            CameraSticker.class, 2001000, false),

    /**
     * Shares sub-module 501 and the name string with CAMERA_STICKER; only the category id 2005 and
     * its default 2005000 differ.
     */
    CAMERA_AR_OPERATE_STICKER(501, 2005, R.string.material_category_name_camera_sticker, SubCategoryCameraGaltaRen.class,
            CameraSticker.class, 2005000, false),

    /**
     * Third sticker category under sub-module 501; default sub-category 2012000 maps back here
     * through its prefix 2012.
     */
    CAMERA_AR_STYLE(501, 2012, R.string.material_category_name_camera_sticker, SubCategoryCameraGaltaRen.class,
            CameraSticker.class, 2012000, false),

    CAMERA_FILTER(502, 2002, R.string.material_category_name_camera_filter, OfflineCountSubCategory.class,
            CameraFilter.class, true),
    /**
     * Duplicates CAMERA_FILTER's ids and differs only in the flag, so lookups by 2002 return
     * CAMERA_FILTER.
     */
    CAMERA_VIRTUAL_FILTER(502, 2002, R.string.material_category_name_camera_filter, OfflineCountSubCategory.class,
            CameraFilter.class, false),
    /**
     * CAMERA_MUSIC and COMMUNITY_MUSIC share the sub-category and material classes but sit under
     * different sub-modules (503 and 522).
     */
    CAMERA_MUSIC(503, 2003, R.string.material_category_name_camera_music, SubCategoryInsertAt1.class, CameraMusic.class,
            2003000, false),
    /**
     * Its default 2202101 does not follow the "100" suffix rule, but its prefix 2202 still leads
     * getCategoryBySubCategory back here.
     */
    COMMUNITY_MUSIC(522, 2202, R.string.material_category_name_camera_music, SubCategoryInsertAt1.class, CameraMusic.class,
            2202101, false),

    /**
     * The six-argument constructor derives the default sub-category as 2004100.
     */
    CAMERA_WATERMARK(504, 2004, R.string.material_category_name_camera_watermark, SubCategoryInsertAtHead.class, TextEntity.class,
            false),

    CAMERA_TEXT_STICKER(505, 2006, R.string.material_category_name_camera_text_sticker, SubCategoryInsertAtStart.class,
            TextEntity.class, 2006000, false),

    /**
     * The four advanced filter categories share sub-module 506, each with an explicit default
     * whose first four digits are its own category id, e.g. 2007605 to 2007.
     */
    CAMERA_ADVANCED_FILTER_M(506, 2007, R.string.material_category_name_camera_filter_m, SubCategoryAdvancedCameraFilter.class,
            CameraSticker.class, 2007605, true),
    CAMERA_ADVANCED_FILTER_T(506, 2008, R.string.material_category_name_camera_filter_t, SubCategoryAdvancedCameraFilter.class,
            CameraSticker.class, 2008607, true),
    CAMERA_ADVANCED_FILTER_V(506, 2009, R.string.material_category_name_camera_filter_v, SubCategoryAdvancedCameraFilter.class,
            CameraSticker.class, 2009608, true),
    CAMERA_ADVANCED_FILTER_S(506, 2010, R.string.material_category_name_camera_filter_s, SubCategoryAdvancedCameraFilter.class,
            CameraSticker.class, 2010999, true),

    /*美图拼图*/
    /*自由背景*/
    NEW_PUZZLE_FREE_BACKGROUND(307, 3003, R.string.sub_module_puzzle_frame_freedom_name, QuickInsertSubCategory.class,
            NewPuzzleBackgroundEntity.class, 3003000, false),
    /*拼图模板*/
    NEW_PUZZLE_TEMPLATE(305, 3001, R.string.sub_module_puzzle_frame_template_name, PlainSubCategory2.class,
            NewPuzzleTemplateEntity.class, 3001901, true),
    /*美图拼接*/
    NEW_PUZZLE_JOINT(308, 3004, R.string.sub_module_puzzle_frame_joint_name, QuickInsertSubCategory.class,
            NewPuzzleJointEntity.class, 3004000, false),
    /*自由拼图*/
    NEW_PUZZLE_FREE(309, 3005, R.string.sub_module_puzzle_frame_freedom_name, QuickInsertSubCategory.class,
            NewPuzzleFreeEntity.class, 3005901, false),
    /*专题*/
    NEW_PUZZLE_POSTER_1(306, 3011, R.string.material_center_support_pic_1, BuiltInTopSubCategory.class,
            NewPuzzlePosterEntity.class, 3011000, false),
    /**
     * The nine poster categories 3011 to 3019 share sub-module 306 and are exactly the ids that
     * isNeedFilterMaterialsInSpecialTopic accepts.
     */
    NEW_PUZZLE_POSTER_2(306, 3012, R.string.material_center_support_pic_2, BuiltInTopSubCategory.class,
            NewPuzzlePosterEntity.class, 3012000, false),
    NEW_PUZZLE_POSTER_3(306, 3013, R.string.material_center_support_pic_3, BuiltInTopSubCategory.class,
            NewPuzzlePosterEntity.class, 3013000, false),
    NEW_PUZZLE_POSTER_4(306, 3014, R.string.material_center_support_pic_4, BuiltInTopSubCategory.class,
            NewPuzzlePosterEntity.class, 3014000, false),
    NEW_PUZZLE_POSTER_5(306, 3015, R.string.material_center_support_pic_5, BuiltInTopSubCategory.class,
            NewPuzzlePosterEntity.class, 3015000, false),
    NEW_PUZZLE_POSTER_6(306, 3016, R.string.material_center_support_pic_6, BuiltInTopSubCategory.class,
            NewPuzzlePosterEntity.class, 3016000, false),
    NEW_PUZZLE_POSTER_7(306, 3017, R.string.material_center_support_pic_7, BuiltInTopSubCategory.class,
            NewPuzzlePosterEntity.class, 3017000, false),
    NEW_PUZZLE_POSTER_8(306, 3018, R.string.material_center_support_pic_8, BuiltInTopSubCategory.class,
            NewPuzzlePosterEntity.class, 3018000, false),
    NEW_PUZZLE_POSTER_9(306, 3019, R.string.material_center_support_pic_9, BuiltInTopSubCategory.class,
            NewPuzzlePosterEntity.class, 3019000, false),


    /*
    * 素材中心模块: 美图美妆
    * */
    MAKEUP_MOUTH(400, 4001, R.string.beauty_makeup, MakeupSubCategory.class, MakeupEntity.class),
    /**
     * All makeup categories share sub-module 400 and one name string, so only the category id
     * tells them apart; 4003 is declared before 4002, which does not matter because the lookup
     * matches exact ids.
     */
    MAKEUP_EYE(400, 4003, R.string.beauty_makeup, MakeupSubCategory.class, MakeupEntity.class),
    MAKEUP_EYEBROW(400, 4002, R.string.beauty_makeup, MakeupSubCategory.class, MakeupEntity.class),
    MAKEUP_FACIAL(400, 4004, R.string.beauty_makeup, MakeupSubCategory.class, MakeupEntity.class),
    MAKEUP_AUTO(400, 4005, R.string.beauty_makeup, MakeupSubCategory.class, MakeupEntity.class),

    /*素材中心模块: 相机变脸*/
    CAMERA_FACE(509, 5001, R.string.material_category_name_camera_face, SubCategoryInsertAt3.class, FaceEntity.class, 5001505, false),

    /*素材中心模块: 萌琪琪背景音乐*/
    JALROTRO_MUSIC(510, 2106, R.string.material_category_name_mqq_music, SubCategoryInsertAt1Strict.class,
            CameraJalroTroMusicEntity.class, false),

    /*萌琪琪素材*/
    JALROTRO_MATERIAL_SUIT(511, 2101, R.string.material_category_name_mqq_suit, SubCategoryInsertAt1NoReprocess.class,
            CameraJalroTroMaterialEntity.class, false),
    /**
     * The material categories share sub-module 511 and cover ids 2101 to 2113 except 2106, which
     * belongs to JALROTRO_MUSIC under 510.
     */
    JALROTRO_MATERIAL_HAIR(511, 2102, R.string.material_category_name_mqq_hair, SubCategoryInsertAt1NoReprocess.class,
            CameraJalroTroMaterialEntity.class, false),
    JALROTRO_MATERIAL_CLOTHES(511, 2103, R.string.material_category_name_mqq_clothes, SubCategoryInsertAt1NoReprocess.class,
            CameraJalroTroMaterialEntity.class, false),
    JALROTRO_MATERIAL_ACCESSORIES(511, 2104, R.string.material_category_name_mqq_accessories, SubCategoryInsertAt1NoReprocess.class,
            CameraJalroTroMaterialEntity.class, false),
    JALROTRO_MATERIAL_BACKGROUND(511, 2105, R.string.material_category_name_mqq_background, SubCategoryInsertAt1NoReprocess.class,
            CameraJalroTroMaterialEntity.class, false),
    JALROTRO_FEATURE_FACE(511, 2107, R.string.material_category_name_mqq_features, SubCategoryInsertAt1NoReprocess.class,
            CameraJalroTroMaterialEntity.class, false),
    JALROTRO_FEATURE_EYE(511, 2108, R.string.material_category_name_mqq_features, SubCategoryInsertAt1NoReprocess.class,
            CameraJalroTroMaterialEntity.class, false),
    JALROTRO_FEATURE_EYEBROW(511, 2109, R.string.material_category_name_mqq_features, SubCategoryInsertAt1NoReprocess.class,
            CameraJalroTroMaterialEntity.class, false),
    JALROTRO_FEATURE_MOUTHES(511, 2110, R.string.material_category_name_mqq_features, SubCategoryInsertAt1NoReprocess.class,
            CameraJalroTroMaterialEntity.class, false),
    JALROTRO_FEATURE_SKIN(511, 2111, R.string.material_category_name_mqq_features, SubCategoryInsertAt1NoReprocess.class,
            CameraJalroTroMaterialEntity.class, false),
    JALROTRO_FEATURE_OTHER(511, 2112, R.string.material_category_name_mqq_features, SubCategoryInsertAt1NoReprocess.class,
            CameraJalroTroMaterialEntity.class, false),
    JALROTRO_FEATURE_NOSE(511, 2113, R.string.material_category_name_mqq_features, SubCategoryInsertAt1NoReprocess.class,
            CameraJalroTroMaterialEntity.class, false),

    /** 身型-线条*/
    SHAPE_LINE(215, 1031, R.string.meitu_body__abdom_text, PlainSubCategory.class, BodyLineStickEntity.class),

    /** 短视频 滤镜 */
    VIDEO_FILTER(602, 6020, R.string.meitu_app__video_filter, SubCategoryInsertAt5NoReprocess.class, VideoEditFilterEntity.class),

    /** 短视频 文字 包含普通文字和花字 */
    VIDEO_TEXT_NORMAL(605, 6050, R.string.meitu_app__edit_word, BuiltInFirstSubCategory.class, TextEntity.class),
    /**
     * Differs from VIDEO_TEXT_NORMAL only in category id 6051, with derived default 6051100.
     */
    VIDEO_TEXT_FLOWER(605, 6051, R.string.meitu_app__edit_word, BuiltInFirstSubCategory.class, TextEntity.class),

    /** 短视频 转场 */
    VIDEO_TRANSLATION(603, 6030, R.string.meitu_app__video_edit_menu_transition, SubCategoryInsertAt6NoReprocess.class,
            VideoEditTranslationEntity.class),

    /** 短视频 场景 */
    VIDEO_SCENE(604, 6040, R.string.meitu_app__video_edit_menu_scene, SubCategoryInsertAtFirst.class,
            VideoSceneEntity.class, true),

    /** 短视频 贴图 */
    VIDEO_STICKER(606, 6060, R.string.meitu_app__video_edit_menu_sticker, SubCategoryForcedUpdate.class,
            TextEntity.class, true),

    /** 抠图 */
    CUTOUT_IMG__EFFECT(526, 2601, R.string.cutout_img_special_effects, DefaultInsertCutoutEntity.class, CutoutImgMaterialEntity.class),
    /**
     * The cutout categories share sub-module 526 and both classes; their ids are 2601 to 2604 and
     * 2607.
     */
    CUTOUT_IMG__FILTER(526, 2602, R.string.cutout_img_filter, DefaultInsertCutoutEntity.class, CutoutImgMaterialEntity.class),
    CUTOUT_IMG__STROKE(526, 2604, R.string.cutout_img_outline, DefaultInsertCutoutEntity.class, CutoutImgMaterialEntity.class),
    CUTOUT_IMG__BACK_GROUND(526, 2603, R.string.cutout_img_background, DefaultInsertCutoutEntity.class, CutoutImgMaterialEntity.class),
    CUTOUT_IMG__SHAPE(526, 2607, R.string.cutout_img_shape, DefaultInsertCutoutEntity.class, CutoutImgMaterialEntity.class),

    /** 短视频 AR贴图 */
    VIDEO_AR_STICKER(606, 6061, R.string.meitu_app__video_edit_menu_ar_sticker, SubCategoryForcedUpdate.class,
            VideoGaltaRenEntity.class, true),

    /** 短视频 边框 */
    VIDEO_FRAME(607, 6070, R.string.video_edit_frame, com.renvozo.meitupic.meltenor.core.baseentities.bean.BuiltInLocationSubModuleEntity.class, VideoFrameEntity.class, false);

    /**
     * 美图拼图专题（3011-3019）这些分类需要进行素材过滤
     */
    public static boolean isNeedFilterMaterialsInSpecialTopic(long categoryId) {
        // True only for the nine poster category ids 3011 to 3019; any other id, including their
        // sub-module id 306, gives false.
        return categoryId == 3011L || categoryId == 3012L || categoryId == 3013L || categoryId == 3014L
                || categoryId == 3015L || categoryId == 3016L || categoryId == 3017L || categoryId == 3018L
                || categoryId == 3019L;
    }

    /**
     * Not unique: several categories share one sub-module id, e.g. 306 for all posters and 511 for
     * the JALROTRO materials.
     */
    private long mSubModuleId;//子模块ID
    /**
     * The lookup key for getCategory; it is not unique (1010, 1018 and 2002 each appear twice), so
     * the constant declared first wins.
     */
    private long mCategoryId;
    /**
     * Several constants share one resource, e.g. all makeup entries and all camera sticker
     * entries.
     */
    private
    @StringRes
    int mCategoryNameResId;
    /**
     * Stored and returned by its getter unchanged; nothing in this enum creates instances of it.
     */
    private Class<? extends SubCategoryEntity> mSubCategoryClass;
    private Class<? extends MaterialEntity> mMaterialClass;
    /**
     * Either passed explicitly or built as the category id followed by the digits "100"; in both
     * forms here the first four digits equal the category id.
     */
    private long mDefaultSubCategoryId;//默认子分类ID
    /**
     * False unless a constructor passes true; the five-argument constructor always passes false.
     */
    private boolean mHasMultiSubCategory;//分类是否有多个子分类

    Category(long subModuleId, long categoryId, @StringRes int categoryNameResId,
             Class<? extends SubCategoryEntity> subCategoryClass, Class<? extends MaterialEntity> materialClass) {
        // Passes false as the flag, which sends the call through the constructor that derives the
        // default sub-category id.
        this(subModuleId, categoryId, categoryNameResId, subCategoryClass, materialClass, false);
    }

    Category(long subModuleId, long categoryId, @StringRes int categoryNameResId,
             Class<? extends SubCategoryEntity> subCategoryClass, Class<? extends MaterialEntity> materialClass,
             boolean hasMultiSubCategory) {
        // Decimal string concatenation, e.g. 1012 gives "1012100" and then 1012100; for positive
        // ids this equals categoryId * 1000 + 100, and it keeps the category id as the prefix that
        // getCategoryBySubCategory reads back.
        this(subModuleId, categoryId, categoryNameResId, subCategoryClass, materialClass,
                Long.parseLong(categoryId + "100"), hasMultiSubCategory);
    }

    /**
     * Every other constructor ends here, so all seven fields are set for each constant.
     */
    Category(long subModuleId, long categoryId, @StringRes int categoryNameResId,
             Class<? extends SubCategoryEntity> subCategoryClass, Class<? extends MaterialEntity> materialClass,
             long defaultSubCategoryId, boolean hasMultiSubCategory) {
        this.mSubModuleId = subModuleId;
        this.mCategoryId = categoryId;
        this.mCategoryNameResId = categoryNameResId;
        this.mSubCategoryClass = subCategoryClass;
        this.mMaterialClass = materialClass;
        this.mDefaultSubCategoryId = defaultSubCategoryId;
        this.mHasMultiSubCategory = hasMultiSubCategory;
    }

    public static Category getCategory(long categoryId) {
        // Zero and negative ids return the sentinel without scanning.
        if (categoryId <= 0) {
            return NON_EXIST;
        }

        // Linear scan in declaration order, so for duplicated ids the first declared constant is
        // returned, e.g. 2002 gives CAMERA_FILTER.
        for (Category category : Category.values()) {
            if (category.getCategoryId() == categoryId) {
                return category;
            }
        }

        // An unknown positive id gives NON_EXIST rather than null.
        return NON_EXIST;
    }

    /**
     * 对于子分类ID, 前四位是分类ID
     */
    public static Category getCategoryBySubCategory(long subCategoryId) {
        // The decimal form keeps a minus sign, so -12345 becomes "-12345", its prefix "-123"
        // parses to -123, and getCategory returns NON_EXIST.
        String subCategoryIdStr = String.valueOf(subCategoryId);
        // Ids shorter than four characters, such as 999, give NON_EXIST; longer ids use only their
        // first four digits, e.g. 2003000 gives 2003 and then CAMERA_MUSIC.
        if (subCategoryIdStr.length() >= 4) {
            String strCategoryId = subCategoryIdStr.substring(0, 4);
            Category category = getCategory(Long.parseLong(strCategoryId));
            return category == null ? NON_EXIST : category;
        } else {
            return NON_EXIST;
        }
    }

    public long getCategoryId() {
        return mCategoryId;
    }

    public int getCategoryNameResId() {
        return mCategoryNameResId;
    }

    /**
     * Either the explicit value or the "100"-suffixed derivation, e.g. 1010100 for FILTER and
     * 1007000 for MOSAIC.
     */
    public long getDefaultSubCategoryId() {
        return mDefaultSubCategoryId;
    }

    public Class<? extends MaterialEntity> getMaterialClass() {
        return mMaterialClass;
    }

    public Class<? extends SubCategoryEntity> getSubCategoryClass() {
        return mSubCategoryClass;
    }

    public long getSubModuleId() {
        return mSubModuleId;
    }

    /**
     * True only where a constructor passed true, e.g. FILTER, STICKER, MOSAIC and the advanced
     * camera filters.
     */
    public boolean hasMultiSubCategory() {
        return mHasMultiSubCategory;
    }

    // 内置素材是否需要解压到SD卡
    public static boolean isInnerMaterialNeedUncompressedToSD(long categoryId) {
        // True only for 1018 (MAGIC_PHOTO, CUTOUT_EFFECT), 6020 (VIDEO_FILTER), 6030
        // (VIDEO_TRANSLATION) and 6070 (VIDEO_FRAME); all other ids give false.
        return categoryId == 1018L || categoryId == 6020L || categoryId == 6030L
                || categoryId == 6070L;//6070: 短视频相框
    }
}
