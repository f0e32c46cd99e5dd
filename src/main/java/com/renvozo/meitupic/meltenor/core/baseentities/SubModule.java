/*
 * Enumerates the sub-modules that material is grouped under, each pairing a parent module id, its
 * own sub-module id, a string resource for its name and the category types it covers, plus flags
 * for showing in MelteNor and fetching online data. Static lookups scan values() in declaration
 * order, finding a constant either by sub-module id or by any category id it contains. The
 * constants are fixed at class load, and callers read them only through the getters.
 */
package com.renvozo.meitupic.meltenor.core.baseentities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.renvozo.framework.R;

/**
 * 二级模块分类
 */
public enum SubModule {

	/**
	 * Sentinel with id -1 and no categories; getSubModule rejects ids at or below zero, so it
	 * never returns this constant, and getSubModuleByCategoryId cannot match it because its
	 * category array is empty.
	 */
	NON_EXIST(-1, -1, R.string.material_category_name_un_exist, new Category[0]),
	/**
	 * Uses the four-argument form, so it ends with isNeedShowInMelteNor false and
	 * isNeedFetchOnlineData true.
	 */
	FILTER(11, 113, R.string.style_effect, new Category[]{Category.FILTER}),
	/**
	 * Six arguments set both flags directly; here both are false, while FILTER above, with the
	 * same module id and name resource, keeps online fetching on.
	 */
	VIRTUAL_FILTER(11, 9113, R.string.style_effect, new Category[]{Category.VIRTUAL_FILTER}, false, false),
	/**
	 * Five-argument form: the true sets isNeedShowInMelteNor, and isNeedFetchOnlineData defaults
	 * to true.
	 */
	MOSAIC(11, 103, R.string.mainmenu_mosaic, new Category[]{Category.MOSAIC}, true),
	TEXT_VIDEO_BACKGROUND(15, 523, R.string.meitu_text_video_bagkground, new Category[]{Category.TEXT_VIDEO_BACKGROUND}),
	TEXT_VIDEO_TEMPLATE(15, 521, R.string.meitu_puzzle__template, new Category[]{Category.TEXT_VIDEO_TEMPLATE}),
	/**
	 * A sub-module may cover several category types; getSubModuleByCategoryId returns FRAME for
	 * the id of any of these three.
	 */
	FRAME(11, 101, R.string.mainmenu_frame, new Category[]{Category.FRAME_POSTER, Category.FRAME_SIMPLE, Category.FRAME_COLOR}, true),
	STICKER(11, 111, R.string.sticker_words, new Category[]{Category.STICKER}, true),
	STICKER_MATERIAL(11, 112, R.string.sticker_words, new Category[]{Category.STICKER_MATERIAL}, false, true),
	WORD(11, 109, R.string.mainmenu_word, new Category[]{Category.WORD_WATER_MARK, Category.WORD_BUBBLE}, true),
	LOGO(11, 524, R.string.mainmenu_logo, new Category[]{Category.LOGO_SUIT}, false, true),
	MAGIC_PEN(11, 105, R.string.magic_pen, new Category[]{Category.MAGIC_PEN}, true),
	MAGIC_PHOTO(11, 118, R.string.magic_photo_title, new Category[]{Category.MAGIC_PHOTO},false,true),
	CAMERA_STICKER(15, 501, R.string.material_category_name_camera_sticker, new Category[]{Category.CAMERA_STICKER,Category.CAMERA_AR_OPERATE_STICKER,Category.CAMERA_AR_STYLE}),
	CAMERA_FILTER(15, 502, R.string.material_category_name_camera_filter, new Category[]{Category.CAMERA_FILTER}),
	CAMERA_VIRTUAL_FILTER(15, 9502, R.string.material_category_name_camera_filter, new Category[]{Category.CAMERA_VIRTUAL_FILTER}, false, false),
	CAMERA_MUSIC(15, 503, R.string.material_category_name_camera_music, new Category[]{Category.CAMERA_MUSIC}),
    COMMUNITY_MUSIC(15, 522, R.string.material_category_name_camera_music, new Category[]{Category.COMMUNITY_MUSIC}),
    CAMERA_WATERMARK(15, 504, R.string.material_category_name_camera_watermark, new Category[]{Category.CAMERA_WATERMARK}, false, false),
    CAMERA_TEXT_STICKER(15, 505, R.string.material_category_name_camera_text_sticker, new Category[]{Category.CAMERA_TEXT_STICKER}, false, false),
    CAMERA_ADVANCED_FILTER(15, 506, R.string.material_category_name_camera_filter, new Category[]{Category.CAMERA_ADVANCED_FILTER_M,
            Category.CAMERA_ADVANCED_FILTER_T, Category.CAMERA_ADVANCED_FILTER_V,
            Category.CAMERA_ADVANCED_FILTER_S}, true),
    //拼图边框
    NEW_PUZZLE_FREE_BACKGROUND(13, 307, R.string.sub_module_puzzle_frame_freedom_name, new Category[]{Category.NEW_PUZZLE_FREE_BACKGROUND}, true),
    NEW_PUZZLE_POSTER(13, 306, R.string.sub_module_puzzle_frame_poster_name, new Category[]{Category.NEW_PUZZLE_POSTER_1
            , Category.NEW_PUZZLE_POSTER_2
            , Category.NEW_PUZZLE_POSTER_3
            , Category.NEW_PUZZLE_POSTER_4
            , Category.NEW_PUZZLE_POSTER_5
            , Category.NEW_PUZZLE_POSTER_6
            , Category.NEW_PUZZLE_POSTER_7
            , Category.NEW_PUZZLE_POSTER_8
            , Category.NEW_PUZZLE_POSTER_9}, true),
    NEW_PUZZLE_TEMPLATE(13, 305, R.string.sub_module_puzzle_frame_template_name, new Category[]{Category.NEW_PUZZLE_TEMPLATE}, false, false),
    NEW_PUZZLE_JOINT(13, 308, R.string.sub_module_puzzle_frame_joint_name, new Category[]{Category.NEW_PUZZLE_JOINT}, true),
    /**
     * Shares its name resource with NEW_PUZZLE_FREE_BACKGROUND, so the two show the same label
     * while keeping the distinct sub-module ids 309 and 307.
     */
    NEW_PUZZLE_FREE(13, 309, R.string.sub_module_puzzle_frame_freedom_name, new Category[]{Category.NEW_PUZZLE_FREE}, false, false),

    //美颜美妆
    MAKEUP(12, 400, R.string.beauty_makeup, new Category[]{Category.MAKEUP_AUTO, Category.MAKEUP_MOUTH, Category.MAKEUP_EYE, Category.MAKEUP_EYEBROW, Category.MAKEUP_FACIAL}),
    CAMERA_ADVANCED_FACE(15, 509, R.string.material_category_name_camera_face, new Category[]{Category.CAMERA_FACE}),
    //美型
    SHAPE_LINE(12, 215, R.string.meitu_body__abdom_text, new Category[]{Category.SHAPE_LINE}, false, true),

    MQQ_MUSIC(16, 510, R.string.material_category_name_mqq_music, new Category[]{Category.JALROTRO_MUSIC}),
	MQQ_MATERIAL(16, 511, R.string.material_category_name_mqq_background, new Category[]{Category.JALROTRO_MATERIAL_SUIT
			, Category.JALROTRO_MATERIAL_HAIR
			, Category.JALROTRO_MATERIAL_CLOTHES
			, Category.JALROTRO_MATERIAL_ACCESSORIES
			, Category.JALROTRO_MATERIAL_BACKGROUND
			, Category.JALROTRO_FEATURE_FACE
			, Category.JALROTRO_FEATURE_EYE
			, Category.JALROTRO_FEATURE_EYEBROW
			, Category.JALROTRO_FEATURE_OTHER
			, Category.JALROTRO_FEATURE_NOSE
			, Category.JALROTRO_FEATURE_MOUTHES
			, Category.JALROTRO_FEATURE_SKIN}),
	/**
	 * 以下为视频编辑的二级分类
	 */
	VIDEO_EDIT_FILTER(19, 602, R.string.meitu_app__video_filter, new Category[]{Category.VIDEO_FILTER}),
	VIDEO_EDIT_TEXT(19, 605, R.string.meitu_app__edit_word, new Category[]{Category.VIDEO_TEXT_NORMAL, Category.VIDEO_TEXT_FLOWER}),
	VIDEO_EDIT_TRANSLATION(19, 603, R.string.meitu_app__video_edit_menu_transition, new Category[]{Category.VIDEO_TRANSLATION}),
	VIDEO_EDIT_STICKER(19, 606, R.string.meitu_app__video_edit_menu_sticker, new Category[]{Category.VIDEO_STICKER, Category.VIDEO_AR_STICKER}),
	VIDEO_EDIT_SCENE(19, 604, R.string.meitu_app__video_edit_menu_scene, new Category[]{Category.VIDEO_SCENE}),

	//抠图
	CUTOUT_IMG(11, 526, R.string.cutout_img_title, new Category[]{Category.CUTOUT_IMG__EFFECT,
			Category.CUTOUT_IMG__BACK_GROUND, Category.CUTOUT_IMG__FILTER, Category.CUTOUT_IMG__STROKE, Category.CUTOUT_IMG__SHAPE}, false, true),
	VIDEO_EDIT_FRAME(19, 607, R.string.video_edit_frame, new Category[]{Category.VIDEO_FRAME});

	/**
	 * Assigned only in the six-argument constructor and never changed afterwards, as there are no
	 * setters.
	 */
	private long mModuleId;
	private long mSubModuleId;
	private Category[] mSubCategories;
	private int mSubModuleNameId;
	private boolean isNeedShowInMelteNor;
	private boolean isNeedFetchOnlineData;

	/**
	 * Chains to the five-argument constructor with isNeedShowInMelteNor false, which in turn
	 * chains to the six-argument one with isNeedFetchOnlineData true, so every path ends in the
	 * one constructor that assigns all fields.
	 */
	SubModule(long moduleId, long subModuleId, @StringRes int subModuleNameId, @NonNull Category[] subCategories) {
		this(moduleId, subModuleId, subModuleNameId, subCategories, false);
	}

	SubModule(long moduleId, long subModuleId, @StringRes int subModuleNameId, @NonNull Category[] subCategories, boolean isNeedShowInMelteNor) {
		this(moduleId, subModuleId, subModuleNameId, subCategories, isNeedShowInMelteNor, true);
	}

	SubModule(long moduleId, long subModuleId, @StringRes int subModuleNameId, @NonNull Category[] subCategories, boolean isNeedShowInMelteNor, boolean isNeedFetchOnlineData) {
		this.mModuleId = moduleId;
		this.mSubModuleId = subModuleId;
		this.mSubCategories = subCategories;
		this.mSubModuleNameId = subModuleNameId;
		this.isNeedShowInMelteNor = isNeedShowInMelteNor;
		this.isNeedFetchOnlineData = isNeedFetchOnlineData;
	}

	/**
	 * Ids of zero or below return null before the scan; otherwise the first constant in
	 * declaration order with a matching sub-module id is returned, e.g. 9113 gives VIRTUAL_FILTER
	 * and 42 gives null.
	 */
	@Nullable
	public static SubModule getSubModule(long subModuleId) {
		if (subModuleId <= 0) {
			return null;
		}
		for (SubModule subModule : values()) {
			if (subModule.getSubModuleId() == subModuleId) {
				return subModule;
			}
		}
		return null;
	}

	/**
	 * Checks every category type of every constant in declaration order and returns the first
	 * constant that lists the id, or null if none does; unlike getSubModule it applies no range
	 * check to the id.
	 */
	public static SubModule getSubModuleByCategoryId(long categoryId) {
		for (SubModule subModule : values()) {
			Category[] subCategories = subModule.getSubCategoryTypes();
			for (Category category : subCategories) {
				if (category.getCategoryId() == categoryId) {
					return subModule;
				}
			}
		}
		return null;
	}

	public long getModuleId() {
		return mModuleId;
	}

	/**
	 * Returns the stored array itself, so an element changed by a caller is seen by every later
	 * reader of this constant.
	 */
	@NonNull
	public Category[] getSubCategoryTypes() {
		return mSubCategories;
	}

	public long getSubModuleId() {
		return mSubModuleId;
	}

	public int getSubModuleNameId() {
		return mSubModuleNameId;
	}

	/**
	 * Derived by adding the SPECIAL_TOPIC category id to this sub-module's id; for FILTER the
	 * result is 113 plus that category id.
	 */
	public long getSubModuleSpecialTopicId() {
		return mSubModuleId + Category.SPECIAL_TOPIC.getCategoryId();
	}

	public boolean isNeedFetchOnlineData() {
		return isNeedFetchOnlineData;
	}

	public boolean isNeedShowInMelteNor() {
		return isNeedShowInMelteNor;
	}
}
