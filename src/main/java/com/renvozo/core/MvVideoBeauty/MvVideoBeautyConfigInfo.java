/*
 * Static helpers that ask native code for duration limits and default parameters stored in effect,
 * camera, filter, transition and face-lift config files. Each returns null for a null or
 * zero-length path without calling native code, and otherwise returns the native array unchanged.
 * No instance state is used.
 */
package com.renvozo.core.MvVideoBeauty;

import android.text.TextUtils;

import com.renvozo.core.mvtexteffect.NativeBaseClass;

/**
 * 视频美颜配置信息
 *
 */
public class MvVideoBeautyConfigInfo extends NativeBaseClass {

    /**
     * 获取特效配置文件的最小持续时间和最大持续时间
     *
     * @param vbEffectConfigPath 特效配置文件路径
     * @return int []，长度为2 0:最小持续时间，1：最大持续时间 , 如果出错，则返回 null
     */
    public static int[] getVbExEffectConfigMaxAndMinDuration(String vbEffectConfigPath) {
        // TextUtils.isEmpty is true for both a null and a zero-length path, so either one skips
        // the native call.
        if (TextUtils.isEmpty(vbEffectConfigPath)) {
            return null;
        }
        // The array length is not checked here, so callers reading indexes 0 and 1 rely on native
        // code returning two entries or null.
        return nGetVbExEffectConfigMaxAndMinDuration(vbEffectConfigPath);
    }

    private static native int[] nGetVbExEffectConfigMaxAndMinDuration(String vbExEffectConfigPath);

    /**
     * 获取相机特效配置文件的最小持续时间和最大持续时间
     *
     * @param vbEffectConfigPath 相机配置文件路径
     * @return int []，长度为2 0:最小持续时间，1：最大持续时间 , 如果出错，则返回 null
     */
    public static int[] getCameraConfigMaxAndMinDuration(String vbEffectConfigPath) {
        if (TextUtils.isEmpty(vbEffectConfigPath)) {
            return null;
        }
        return nGetCameraConfigMaxAndMinDuration(vbEffectConfigPath);
    }

    private static native int[] nGetCameraConfigMaxAndMinDuration(String vbEffectConfigPath);

    /**
     * 获取视频美颜滤镜配置文件默认参数
     *
     * @param vbEffectFilterPath 滤镜配置文件路径
     * @return float []，长度为5 0:肤色，1：嫩滑嫩皮，2：腮红，3：美白，4：磨皮
     */
    public static float[] getFilterConfigDefaultParam(String vbEffectFilterPath) {
        if (TextUtils.isEmpty(vbEffectFilterPath)) {
            return null;
        }
        return nGetFilterConfigDefaultParam(vbEffectFilterPath);
    }

    private static native float[] nGetFilterConfigDefaultParam(String vbEffectFilterPath);

    /**
     * 获取转场配置文件默认参数
     *
     * @param vbEffectConfigPath 转场配置文件路径
     * @return float对象 长度为4 0:形状 1:锐度 2:仿射 3:透视
     */
    public static float[] getTransitionConfigDefaultParam(String vbEffectConfigPath) {
        if (TextUtils.isEmpty(vbEffectConfigPath)) {
            return null;
        }
        return nGetTransitionConfigDefaultParam(vbEffectConfigPath);
    }

    private static native float[] nGetTransitionConfigDefaultParam(String vbEffectConfigPath);


    /**
     * 获取哈哈镜配置文件默认参数
     *
     * @param vbEffectConfigPath 哈哈镜配置文件路径
     * @return float 数组，如果出错，则返回 null
     *
     */
    public static float[] getVbExFaceLiftConfigMaxAndMinDuration(String vbEffectConfigPath) {
        // Returns a float array, not the int pair of the other MaxAndMin getters; its contents are
        // whatever the native call produces.
        if (TextUtils.isEmpty(vbEffectConfigPath)) {
            return null;
        }
        return nGetVbExFaceLiftConfigMaxAndMinDuration(vbEffectConfigPath);
    }

    private static native float[] nGetVbExFaceLiftConfigMaxAndMinDuration(String vbEffectConfigPath);

}
