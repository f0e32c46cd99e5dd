package com.renvozo.libmtsns.framwork.i;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Stand-in for the outside share SDK's image holder: a picture given by its uri or as a bitmap.
 */
public class ImageItem {
    public Uri uri;
    public Bitmap bitmap;
}
