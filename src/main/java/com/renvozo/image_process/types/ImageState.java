package com.renvozo.image_process.types;

/** The versions of the edited image that ImageProcessPipeline keeps apart. */
public enum ImageState {
    ORIGINAL,
    PRE_PROCESSED,
    PROCESSED,
    FIT_PREVIEW,
    PREVIEW_PROCESSED,
    PREVIEW_SKIN_CARE,
    FROM_CACHE
}
