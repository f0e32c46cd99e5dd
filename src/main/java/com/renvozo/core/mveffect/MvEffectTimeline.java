/*
 * Owns a native effect-timeline object, whose handle is created in the constructor through a
 * Runnable given to trySyncRunNativeMethod. From that handle it builds MTMVTimeLine objects for a
 * plist and MvEffectPlistData wrappers. It hands the handle to nFinalizer when the object is
 * finalized.
 */
package com.renvozo.core.mveffect;

import com.renvozo.core.mvtexteffect.NativeBaseClass;
import com.renvozo.media.mtmvcore.MTMVTimeLine;

public class MvEffectTimeline extends NativeBaseClass {

    private long instance = 0;

    public MvEffectTimeline() {
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                instance = nCreate();
            }
        });
    }

    private native long nCreate();
    private native long nCreateEffectTimeline(long instance, String plist);
    private native long nGetEffectPlistData(long instance);
    private native void nFinalizer(long instance);

    /**
     * 创建TimeLine
     */
    public MTMVTimeLine createEffectTimeline(String plist) {
        // A zero native result means no timeline was built, and the method then returns null.
        long nativeTimeline = nCreateEffectTimeline(instance, plist);
        MTMVTimeLine timeline = null;
        if(nativeTimeline != 0){
            timeline = new MTMVTimeLine(nativeTimeline, true);
        }
        return timeline;
    }

    public MvEffectPlistData getEffectPlistData() {
        // Unlike createEffectTimeline, the returned handle is wrapped without a zero check.
        long nativePldata = nGetEffectPlistData(instance);
        return new MvEffectPlistData(nativePldata);
    }

    /**
     * Runs when the garbage collector finalizes this object. The finally block still calls
     * super.finalize even if nFinalizer throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try{
            nFinalizer(instance);
        }finally {
            super.finalize();
        }
    }
}
