package com.renvozo.album2.util;

import android.text.TextUtils;

import com.renvozo.album2.provider.ImageInfo;

import java.io.File;

public class ImageInfoUtils {

    /** An item that still stands for a file on the device. */
    public static boolean isValid(ImageInfo imageInfo) {
        return imageInfo != null && !TextUtils.isEmpty(imageInfo.getImagePath())
                && new File(imageInfo.getImagePath()).exists();
    }
}
