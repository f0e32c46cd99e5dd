package com.renvozo.meitupic.meltenor.module;

import java.io.File;

/**
 * The downloadable model modules (segmentation, AR, defocus shapes, ...). Each one lives in its own
 * folder under the app's files folder; it is usable once that folder holds its files.
 */
public enum ModuleEnum {
    MODULE_BODY("body"),
    MODULE_HAIR("hair"),
    MODULE_HALF_BODY("half_body"),
    MODULE_SKIN_DETECT("skin_detect"),
    MODULE_POSE_DETECT("pose_detect"),
    MODULE_AR_BODY("ar_body"),
    MODULE_AR_HAIR("ar_hair"),
    MODULE_AR_3D_V1("ar_3d_v1"),
    MODULE_AR_3D_V2("ar_3d_v2"),
    MODULE_AR_CAT_DOG("ar_cat_dog"),
    MODULE_AR_SKY("ar_sky"),
    MODULE_AR_SKELETON("ar_skeleton"),
    MODULE_AR_GESTURE("ar_gesture"),
    MODULE_PIC_SKY("pic_sky"),
    MODULE_PIC_PERSON_MODEL_V2("pic_person_v2"),
    MODULE_PIC_FILL_MODEL_V1("pic_fill_v1"),
    MODULE_CUTOUT_FACE_DETECT__MODEL_V1("cutout_face_detect_v1"),
    MODULE_CUTOUT_SEGMENT_DETECT_BODY__MODEL_V1("cutout_segment_body_v1"),
    MODULE_CUTOUT_SEGMENT_DETECT_HAIR__MODEL_V1("cutout_segment_hair_v1"),
    MODULE_CUTOUT_CSKETCH__MODEL_V1("cutout_csketch_v1"),
    MODULE_DEFOCUS_DISK("defocus_disk"),
    MODULE_DEFOCUS_HEXAGONAL("defocus_hexagonal"),
    MODULE_DEFOCUS_HEART("defocus_heart"),
    MODULE_DEFOCUS_STAR("defocus_star"),
    MODULE_DEFOCUS_ROTATION_SOFT_SPINDLE("defocus_rotation_soft_spindle");

    private final String folderName;

    ModuleEnum(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }

    /** The folder that holds this module's files. */
    public String getModulePath() {
        return new File(ModulePaths.rootPath, folderName).getAbsolutePath();
    }

    /** True when the module's folder holds at least one file. */
    public boolean isUsable() {
        String[] names = new File(getModulePath()).list();
        return names != null && names.length > 0;
    }

    /** True for every module: none ships with the app, each is fetched by ModuleDownloadManager. */
    public boolean needPreDownload() {
        return true;
    }

    /** Deletes the module's folder, so that it is fetched again. */
    public boolean delete() {
        return deleteTree(new File(getModulePath()));
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return !file.exists() || file.delete();
    }
}
