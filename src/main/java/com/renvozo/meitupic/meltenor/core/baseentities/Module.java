/*
 * Groups SubModule constants under top-level material modules, each with an id, a sort value and a
 * name string. getAllModuleBySort orders the constants by sort value, while getModuleByModuleId
 * and getModuleBySubModuleId scan them in declaration order and return null when nothing matches.
 * setId changes the id on a shared enum constant, which changes what getModuleByModuleId finds for
 * every later caller.
 */
package com.renvozo.meitupic.meltenor.core.baseentities;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.renvozo.framework.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum Module {
    /**
     * BEAUTIFY_PIC, BEAUTIFY_FACE and VIDEO_EDIT all have sort 0, so the sorted order is
     * BEAUTIFY_PIC, BEAUTIFY_FACE, VIDEO_EDIT, PUZZLE (1), CAMERA (2), MENGQIQI_CAMERA (3).
     */
    BEAUTIFY_PIC(11, 0, R.string.meitu_app__photo_edit, new SubModule[] { SubModule.MAGIC_PEN, SubModule.MAGIC_PHOTO,
            SubModule.FRAME,
            SubModule.MOSAIC, SubModule.WORD, SubModule.LOGO, SubModule.STICKER, SubModule.STICKER_MATERIAL,
            SubModule.CUTOUT_IMG }),
    PUZZLE(13, 1, R.string.material_center_module_name_pintu, new SubModule[] { SubModule.NEW_PUZZLE_FREE_BACKGROUND,
            SubModule.NEW_PUZZLE_POSTER, SubModule.NEW_PUZZLE_TEMPLATE, SubModule.NEW_PUZZLE_JOINT,
            SubModule.NEW_PUZZLE_FREE }),
    CAMERA(15, 2, R.string.material_center_module_name_camera,
            new SubModule[] { SubModule.CAMERA_STICKER, SubModule.CAMERA_ADVANCED_FILTER, SubModule.CAMERA_FILTER,
                    SubModule.COMMUNITY_MUSIC, SubModule.CAMERA_MUSIC, SubModule.CAMERA_WATERMARK,
                    SubModule.CAMERA_TEXT_STICKER, SubModule.CAMERA_ADVANCED_FACE, SubModule.TEXT_VIDEO_BACKGROUND,
                    SubModule.TEXT_VIDEO_TEMPLATE }),
    /**
     * Reuses the camera name string, so it shows the same name as CAMERA.
     */
    MENGQIQI_CAMERA(16, 3, R.string.material_center_module_name_camera,
            new SubModule[] { SubModule.MQQ_MUSIC, SubModule.MQQ_MATERIAL }),
    BEAUTIFY_FACE(12, 0, R.string.material_center_module_name_beautify,
            new SubModule[] { SubModule.MAKEUP, SubModule.SHAPE_LINE }),
    VIDEO_EDIT(19, 0, R.string.meitu_app__video_edit,
            new SubModule[] { SubModule.VIDEO_EDIT_FILTER, SubModule.VIDEO_EDIT_TRANSLATION, SubModule.VIDEO_EDIT_TEXT,
                    SubModule.VIDEO_EDIT_SCENE, SubModule.VIDEO_EDIT_STICKER });

    /**
     * Not final; setId can replace it at runtime.
     */
    private long mId;
    private int mSort;
    private
    @StringRes
    int mModuleNameResId;
    private
    @NonNull
    SubModule[] mSubModule;

    /**
     * The array is stored by reference and returned by reference from getSubModuleTypes, so
     * changes a caller makes to the returned array change this module.
     */
    Module(long moduleId, int sort, @StringRes int moduleName, @NonNull SubModule[] map) {
        this.mId = moduleId;
        this.mSort = sort;
        this.mModuleNameResId = moduleName;
        this.mSubModule = map;
    }

    /**
     * 按排序值返回所有模块
     */
    public static List<Module> getAllModuleBySort() {
        // Sorted by mSort; the sort is stable, so modules sharing a value keep declaration order.
        // The list is a fixed-size view over a fresh values() array, so add or remove throws
        // UnsupportedOperationException.
        List<Module> modules = Arrays.asList(values());
        Collections.sort(modules, (a, b) -> Integer.compare(a.mSort, b.mSort));
        return modules;
    }

    /**
     * Compares the argument against module ids, not material ids, and returns null rather than a
     * sentinel when none matches.
     */
    public static Module getModuleByModuleId(long materialId) {
        for (Module module : values()) {
            if (module.getId() == materialId) {
                return module;
            }
        }
        return null;
    }

    /**
     * Returns the first module in declaration order that lists a sub-module with this id, or null
     * if none does.
     */
    public static Module getModuleBySubModuleId(long subModuleId) {
        for (Module module : values()) {
            SubModule[] subModules = module.getSubModuleTypes();
            // A null array counts as empty, so that module is skipped.
            int length = subModules == null ? 0 : subModules.length;
            for (int i = 0; i < length; i++) {
                if (subModules[i].getSubModuleId() == subModuleId) {
                    return module;
                }
            }
        }
        return null;
    }

    public long getId() {
        return this.mId;
    }

    public int getModuleNameResId() {
        return mModuleNameResId;
    }

    public int getSort() {
        return mSort;
    }

    @NonNull
    public SubModule[] getSubModuleTypes() {
        return mSubModule;
    }

    /**
     * The int is widened to long and stored on the enum constant itself, which every user of the
     * enum shares.
     */
    public void setId(int id) {
        this.mId = id;
    }
	
}
