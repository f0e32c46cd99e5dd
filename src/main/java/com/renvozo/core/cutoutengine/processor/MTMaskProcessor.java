/*
 * Runs three native mask operations on Bitmaps: cutting a list of masks down to a count, softening
 * one mask by feather, smooth and expand sizes, and merging several masks into one. Each public
 * method that takes a list or array screens empty input in Java before the native call. The
 * constructor only passes an empty runnable through the base class.
 */
package com.renvozo.core.cutoutengine.processor;

import android.graphics.Bitmap;

import com.renvozo.core.cutoutengine.CutoutNativeBaseClass;
import com.renvozo.core.cutoutengine.DebugLog;

import java.util.ArrayList;

public class MTMaskProcessor extends CutoutNativeBaseClass {
    private DebugLog mLog = new DebugLog();

    public MTMaskProcessor()
    {
        // 空任务，只经过基类的同步调用流程
        CutoutNativeBaseClass.trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    /**
     * 限制Mask的个数
     */
    public ArrayList<Bitmap> limitMaskCount(ArrayList<Bitmap> bitmaps, int limitCount) {
        // Null or empty input is logged and returned as is, so null stays null.
        if (bitmaps == null || bitmaps.size() == 0) {
            mLog.e("bitmaps == null || bitmaps.length == 0");
            return bitmaps;
        }
        // Within the limit the same list object comes back with no native call. For example, 3
        // masks with limit 3 return the input list itself.
        if (bitmaps.size() <= limitCount) {
            return bitmaps;
        }
        Bitmap[] bitmapArray = bitmaps.toArray(new Bitmap[bitmaps.size()]);
        // The native result holds indices into bitmapArray, and each must lie in 0..size-1. For
        // example, 5 masks with limit 3 and ret {0,2,4} give those three bitmaps in that order.
        int[] ret = nLimitMaskCount(bitmapArray, limitCount);
        // A null or empty native result falls back to the full input list, so the returned size
        // can exceed limitCount.
        if (ret != null && ret.length > 0) {
            ArrayList<Bitmap> limited = new ArrayList<>();
            for (int i = 0; i < ret.length; i++) {
                limited.add(bitmapArray[ret[i]]);
            }
            return limited;
        }
        else {
            mLog.e("LimitMaskCount return error.");
            return bitmaps;
        }
    }
    /**
     * 传入的是单个mask
     */
    public Bitmap maskEmergence(Bitmap bitmap,int featherSize,int smoothSize,int expandSize) {
        return nMaskEmergence(bitmap, featherSize, smoothSize, expandSize);
    }

    /**
     * 传入一组mask，返回叠加后的mask；只有一个时直接返回该mask
     */
    public Bitmap maskOverlay(Bitmap[] bitmaps) {
        if (bitmaps == null || bitmaps.length == 0) {
            mLog.e("bitmaps == null || bitmaps.length == 0");
            return null;
        }
        // A single mask is returned as the same Bitmap with no native work. Two or more go to
        // nMaskOverlay.
        if (bitmaps.length == 1) {
            return bitmaps[0];
        }
        return nMaskOverlay(bitmaps);
    }

    /**
     * 传入的是单个mask，featherSize 固定为 8
     */
    public Bitmap maskEmergence(Bitmap bitmap, int smoothSize, int expandSize) {
        return maskEmergence(bitmap, 8, smoothSize, expandSize);
    }

    private static native int[] nLimitMaskCount(Bitmap[] bitmaps, int limitcount);
    private static native Bitmap nMaskEmergence(Bitmap bitmap,int featherSize,int smoothSize,int expandSize);
    private static native Bitmap nMaskOverlay(Bitmap[] bitmaps);
}
