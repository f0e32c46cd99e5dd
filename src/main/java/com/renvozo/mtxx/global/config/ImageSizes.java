package com.renvozo.mtxx.global.config;

import display.DensityUtils;

public class ImageSizes {
    /**
     * Output image sizes for the picture quality options.
     */
    public static final int normalSize = (DensityUtils.getScreenSize() * 3) >> 1;
    /**
     * Twice the screen size. For example, 1080 gives 2160, against 1620 for normalSize.
     */
    public static final int hdSize = DensityUtils.getScreenSize() << 1;
}
