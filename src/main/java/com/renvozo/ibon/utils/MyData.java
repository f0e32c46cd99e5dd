/*
 * Process-wide static slots for native bitmaps at each editing stage, plus the original image
 * size, shared by whatever code fills them. releaseAllNativeBitmap is synchronized, so two
 * releases can't recycle the same bitmap at once. mOrgbmpSize is never cleared here.
 */
package com.renvozo.ibon.utils;

import com.renvozo.core.types.NativeBitmap;

public class MyData {

    // 原图的小尺寸Nativebitmap
    public static NativeBitmap mOrgNativebmpSmall;

    // 用于显示和处理的原图Nativebitmap
    public static NativeBitmap mProcNativebmp;
    // 经过旋转的Nativebitmap
    public static NativeBitmap mPrerotateNativebmp;
    // 经过裁减的Nativebitmap
    public static NativeBitmap mPrecutNativebmp;

    // 经过了预处理滤镜效果的nativebitmap
    public static NativeBitmap mPreDecorateNativeBmp;
    // 用来画在界面上的最终的带滤镜效果的nativebitmap
    public static NativeBitmap mDecorateBmpToDraw;

    // 原图的尺寸
    public static int[] mOrgbmpSize;

    /**
     * 回收并释放bitmap，其余的只在小尺寸原图存在时释放
     */
    public static synchronized void releaseAllNativeBitmap() {
        // The processing bitmap is freed on every call, whatever the state of the others.
        if (mProcNativebmp != null) {
            mProcNativebmp.recycle();
            // Each slot is set to null after recycle, so a repeat call skips it and no reader gets
            // a recycled bitmap.
            mProcNativebmp = null;
        }
        if (mOrgNativebmpSmall != null) {
            mOrgNativebmpSmall.recycle();
            mOrgNativebmpSmall = null;
            if (mPrerotateNativebmp != null) {
                mPrerotateNativebmp.recycle();
                mPrerotateNativebmp = null;
            }
            if (mPrecutNativebmp != null) {
                mPrecutNativebmp.recycle();
                mPrecutNativebmp = null;
            }
            if (mPreDecorateNativeBmp != null) {
                mPreDecorateNativeBmp.recycle();
                mPreDecorateNativeBmp = null;
            }
            if (mDecorateBmpToDraw != null) {
                mDecorateBmpToDraw.recycle();
                mDecorateBmpToDraw = null;
            }
        }
    }
}
