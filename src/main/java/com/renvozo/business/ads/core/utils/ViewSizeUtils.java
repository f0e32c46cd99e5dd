/*
 * Derives two ad sizes in pixels from the screen width reported by ActivityUtils.getResolution.
 */
package com.renvozo.business.ads.core.utils;

import android.content.Context;
import android.text.TextUtils;

import com.renvozo.util.ActivityUtils;

/**
 * 广告显示尺寸计算工具
 */
public class ViewSizeUtils {

    /**
     * 按屏幕宽度计算尺寸数组，未取到分辨率时为{0, 0}
     */
    public static int[] getSizeHint(Context context) {
        int[] resultSize = new int[2];
        String ratio = ActivityUtils.getResolution(context);
        if (!TextUtils.isEmpty(ratio)) {
            // Expects "WIDTHxHEIGHT". Any other part count leaves width 0, so both sizes fall back
            // to the margin alone. A non-numeric width throws NumberFormatException.
            String[] nums = ratio.split("x");
            int width = 0;
            if (nums.length == 2) {
                width = (int) Float.parseFloat(nums[0]);
            }
            // 50dp 组件留白
            int base = ActivityUtils.dip2px(context, 50f);
            // Example: "1080x1920" with a 150 px margin gives 150 + 596.16, truncated to 746, and
            // 150 + 476.928, truncated to 626.
            resultSize[0] = (int) (base + widthBias[0] * width);
            resultSize[1] = (int) (base + widthBias[1] * width);
        }
        return resultSize;
    }

    /**
     * 固定的比例
     */
    private final static double[] widthBias =
            new double[]{0.552, 0.44160000000000005};

}
