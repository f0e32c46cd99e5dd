/*
 * Owns one native filter-group manager created for a timeline. It forwards filter, alpha and
 * live-filter requests to that manager, either for the whole timeline (the 2All methods) or for a
 * single MTMVGroup. The handle lives in mNativeContext. release frees it and sets it to 0, after
 * which each instance method returns -1, or 0.0f for the getters, without calling native. Two
 * static methods apply a background Gaussian setting directly to a track and need no manager.
 */
package com.renvozo.core.MvVideoBeauty;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.renvozo.core.mvtexteffect.NativeBaseClass;
import com.renvozo.media.mtmvcore.MTITrack;
import com.renvozo.media.mtmvcore.MTMVGroup;
import com.renvozo.media.mtmvcore.MTMVTimeLine;

public class MvVideoBeautyFilterGroupManager extends NativeBaseClass {
    /**
     * Kept by name for code shrinkers. 0 means no native object or an already released one.
     */
    @Keep
    protected long mNativeContext = 0;

    private static native void nFinalizer(long nativeContext);

    private static native int nSetFilter3Grid(long nativeContext);

    private static native int nRemoveFilter3Grid(long nativeContext, int mask);

    private static native int nSetFilter3GridWithWaterMark(long nativeContext, String watermarkPath, float scale, float centerX, float centerY, float rotate);

    private static native int nSetFilter2All(long nativeContext, String path);

    private static native int nRemoveFilter2All(long nativeContext);

    private static native int nRemoveFilter2Group(long nativeContext, long group);

    private static native int nRemoveAllFilter2Group(long nativeContext);

    private static native int nSetAlpha2All(long nativeContext, float alpha);

    private static native int nSetAlpha2Group(long nativeContext, long group, float alpha);

    private static native int nSetLiveFilter2All(long nativeContext, String path);

    private static native int nSetLiveFilter2Group(long nativeContext, long group, String path);

    private static native int nSetComposeLiveFilter2All(long nativeContext, String[] path);

    private static native int nSetComposeLiveFilter2Group(long nativeContext, long group, String[] path);

    private static native int nSetGrayValue2All(long nativeContext, float value);

    private static native float nGetAlpha2All(long nativeContext);

    private static native float nGetAlpha2Group(long nativeContext, long group);

    private static native float nGetGrayValue2All(long nativeContext);

    private static native long nCreateFilterGroupManager(long timeLine);

    private static native int nSetNewBgGaussToTrack(long native_track_, float radius, float touchScreenX, float touchScreenY);

    private static native int nSetBgGaus2Track(long native_track_, float radius);

    /**
     * Returns -1 for a null track or a negative radius. A radius of zero is passed through.
     */
    public static int SetBgGauss2Track(MTITrack pTrack, float radius) {
        if (pTrack == null || radius < 0.0f) {
            return -1;
        }
        return nSetBgGaus2Track(MTITrack.getCPtr(pTrack), radius);
    }

    /**
     * Same checks as SetBgGauss2Track. The touch coordinates are forwarded as given.
     */
    public static int SetNewBgGauss2Track(MTITrack pTrack, float radius, float touchScreenX, float touchScreenY) {
        if (pTrack == null || radius < 0.0f) {
            return -1;
        }
        return nSetNewBgGaussToTrack(MTITrack.getCPtr(pTrack), radius, touchScreenX, touchScreenY);
    }

    /**
     * Creates the native manager immediately. The caller owns it and must call release.
     */
    public MvVideoBeautyFilterGroupManager(MTMVTimeLine timeLine) {
        this.mNativeContext = nCreateFilterGroupManager(timeLine.getNativeTimeLine());
    }

    public int removeFilte2All() {
        if (this.mNativeContext == 0) {
            return -1;
        }
        return nRemoveFilter2All(this.mNativeContext);
    }

    public int removeFilte2Group(MTMVGroup group) {
        if (this.mNativeContext == 0 || group == null) {
            return -1;
        }
        return nRemoveFilter2Group(this.mNativeContext, MTMVGroup.d(group));
    }

    public int removeAllFilte2Group() {
        if (this.mNativeContext == 0) {
            return -1;
        }
        return nRemoveAllFilter2Group(this.mNativeContext);
    }

    public int setAlpha2All(float value) {
        if (this.mNativeContext == 0) {
            return -1;
        }
        return nSetAlpha2All(this.mNativeContext, value);
    }

    public int setAlpha2Group(MTMVGroup group, float value) {
        if (this.mNativeContext == 0 || group == null) {
            return -1;
        }
        return nSetAlpha2Group(this.mNativeContext, MTMVGroup.d(group), value);
    }

    /**
     * filterParams needs at least three values. Index 1 selects the mode and index 2, truncated to
     * int, is a frame count. Only when index 1 is exactly 1.0 and the count is positive is the
     * path expanded into per-frame scripts; otherwise the single file is loaded. Example: {0, 1.0,
     * 3.7} gives a count of 3.
     */
    public int setLiveFilter2All(String filePath, float[] filterParams) {
        if (this.mNativeContext == 0 || filterParams.length < 3) {
            return -1;
        }
        int frame_num = (int) filterParams[2];
        if (filterParams[1] != 1.0f || frame_num <= 0) {
            return nSetLiveFilter2All(this.mNativeContext, filePath);
        }
        // replaceAll takes a regex, so the dot in run.lua matches any character. The script name
        // becomes a slash, e.g. "/t/run.lua" turns into "/t//", a directory with a trailing
        // separator.
        return setComposeLiveFilter2All(filePath.replaceAll("run.lua", "/"), frame_num);
    }

    /**
     * Builds number paths of the form dir + i + "/run.lua" for i from 0 to number-1. For example,
     * "/t/" and 2 give "/t/0/run.lua" and "/t/1/run.lua", and both are sent as one array.
     */
    public int setComposeLiveFilter2All(String stemplateDir, int number) {
        if (this.mNativeContext == 0) {
            return -1;
        }
        String[] luaFilePathArray = new String[number];
        for (int i = 0; i < luaFilePathArray.length; i++) {
            luaFilePathArray[i] = stemplateDir + String.valueOf(i) + "/run.lua";
            if (TextUtils.isEmpty(luaFilePathArray[i])) {
                return -1;
            }
        }
        return nSetComposeLiveFilter2All(this.mNativeContext, luaFilePathArray);
    }

    /**
     * Group variant of setLiveFilter2All with the same filterParams rules. It also returns -1 for
     * a null group.
     */
    public int setLiveFilter2Group(MTMVGroup group, String filePath, float[] filterParams) {
        if (this.mNativeContext == 0 || group == null || filterParams.length < 3) {
            return -1;
        }
        int frame_num = (int) filterParams[2];
        if (filterParams[1] != 1.0f || frame_num <= 0) {
            return nSetLiveFilter2Group(this.mNativeContext, MTMVGroup.d(group), filePath);
        }
        return setComposeLiveFilter2Group(group, filePath.replaceAll("run.lua", "/"), frame_num);
    }

    /**
     * Like setComposeLiveFilter2All, but it also returns -1 for a count below 1.
     */
    public int setComposeLiveFilter2Group(MTMVGroup group, String stemplateDir, int number) {
        if (this.mNativeContext == 0 || group == null || number < 1) {
            return -1;
        }
        String[] luaFilePathArray = new String[number];
        for (int i = 0; i < luaFilePathArray.length; i++) {
            luaFilePathArray[i] = stemplateDir + String.valueOf(i) + "/run.lua";
            if (TextUtils.isEmpty(luaFilePathArray[i])) {
                return -1;
            }
        }
        return nSetComposeLiveFilter2Group(this.mNativeContext, MTMVGroup.d(group), luaFilePathArray);
    }

    /**
     * After release this returns 0.0f, which looks the same as a real alpha of zero.
     */
    public float getAlpha2All() {
        if (this.mNativeContext == 0) {
            return 0.0f;
        }
        return nGetAlpha2All(this.mNativeContext);
    }

    public float getAlpha2Group(MTMVGroup group) {
        if (this.mNativeContext == 0 || group == null) {
            return 0.0f;
        }
        return nGetAlpha2Group(this.mNativeContext, MTMVGroup.d(group));
    }

    /**
     * Throws if the object is finalized while it still holds a live handle, so every instance has
     * to be released explicitly.
     */
    @Override
    protected void finalize() throws Throwable {
        if (this.mNativeContext != 0) {
            throw new RuntimeException("MvVideoBeautyFilterGroupManager native res leak, please call func `release`");
        }
        super.finalize();
    }

    /**
     * Calling this twice does nothing the second time, because the handle is zeroed after it is
     * freed.
     */
    public void release() {
        if (this.mNativeContext != 0) {
            nFinalizer(this.mNativeContext);
            this.mNativeContext = 0;
        }
    }
}
