/*
 * Static helpers that test image files by decoding only their bounds, and that load images into
 * views with Glide. All loads share one placeholder and one 150 ms cross-fade.
 */
package com.renvozo.album2.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.framework.R;

import java.io.File;

public class ImageUtils {

    private static RequestOptions placeholderOptions = new RequestOptions().placeholder(R.drawable.meitu_empty_photo);
    private static DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions().crossFade(150);

    public static boolean isSupportedImage(ImageInfo imageInfo) {
        // Videos are accepted without looking at the file. Images need isSupportedImagePath.
        if (isSupportedImagePath(imageInfo.getImagePath()) || imageInfo.isVideo()) {
            return true;
        }
        return false;
    }

    public static boolean isSupportedImagePath(String imgPath) {
        if (TextUtils.isEmpty(imgPath)) {
            return false;
        }

        if (!new File(imgPath).exists()){
            return false;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. An
        // undecodable file leaves them non-positive, which the check below catches.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, opts);
        if (opts.mCancel) {
            return false;
        }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return false;
        } else if (opts.outWidth > opts.outHeight * 14) {
            return false;
        } else if (opts.outHeight > opts.outWidth * 3) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only when the file exists, decodes, and meets both minimums. An 800 × 600 image passes
     * against 640 × 480.
     */
    public static boolean isLargeEnough(String imgPath, int lessWidth, int lessHeight) {
        if (!new File(imgPath).exists()) {
            return false;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, opts);
        if (opts.mCancel) {
            return false;
        }
        return opts.outWidth >= lessWidth &&
                opts.outHeight >= lessHeight;
    }


    public static void loadImageFromUri(Context context, Uri uri, ImageView image) {


        Glide.with(context)
                .load(uri)
                .transition(transitionOptions)
                .apply(placeholderOptions)
                .into(image);


    }

    public static void loadImageFromPath(Context context, String path, ImageView image) {

        Glide.with(context)
                .load(path)
                .transition(transitionOptions)
                .apply(placeholderOptions)
                .into(image);


    }
}
