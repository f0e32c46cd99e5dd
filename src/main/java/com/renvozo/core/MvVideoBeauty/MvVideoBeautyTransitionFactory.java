/*
 * Wraps a one-shot native transition setup built from a path, transition names with matching
 * versions, and a background filter path, and applies it to a timeline. A successful
 * applyToTimeline frees the native object, so an instance applies at most once and later calls
 * return false. After a failed apply the caller still has to call release, or finalize throws.
 */
package com.renvozo.core.MvVideoBeauty;

import androidx.annotation.Keep;

import com.renvozo.core.mvtexteffect.NativeBaseClass;
import com.renvozo.media.mtmvcore.MTMVTimeLine;

public class MvVideoBeautyTransitionFactory extends NativeBaseClass {
    @Keep
    protected long mNativeContext = 0;

    private native boolean nApplyToTimeline(long timeLine, long nativeContext, int mode);

    private native long nCreateInstance(String path, String[] tranNames, float[] versions, String bgFilterPath);

    private native void nFinalize(long nativeContext);

    public MvVideoBeautyTransitionFactory(String path, String[] tran_names, float[] version, String bg_filter_path) {
        this.mNativeContext = nCreateInstance(path, tran_names, version, bg_filter_path);
        // Prints the native handle in hex to standard output.
        System.out.printf("MvVideoBeautyTransitionFactory hh [%x] \n", new Object[]{Long.valueOf(this.mNativeContext)});
    }

    public boolean applyToTimeline(MTMVTimeLine timeline) {
        if (timeline == null || this.mNativeContext == 0) {
            return false;
        }
        // The mode is always passed as 1.
        boolean ret = nApplyToTimeline(timeline.getNativeTimeLine(), this.mNativeContext, 1);
        if (ret) {
            release();
        }
        return ret;
    }

    @Override
    protected void finalize() throws Throwable {
        if (this.mNativeContext != 0) {
            throw new RuntimeException("MvVideoBeautyTransitionFactory native res leak, please call func `release`");
        }
        super.finalize();
    }

    public void release() {
        if (this.mNativeContext != 0) {
            nFinalize(this.mNativeContext);
            this.mNativeContext = 0;
        }
    }
}
