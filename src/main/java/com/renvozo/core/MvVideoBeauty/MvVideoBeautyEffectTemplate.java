/*
 * Static bridge that creates, updates and removes video-beauty effects on a native timeline, and
 * keeps a process-wide map from each effect id to the VideoBeautyInfo last passed for it. Create
 * stores the info under the id the native side returns and records the MV width from MTMVConfig.
 * Most update methods call native first and then copy the new scale, angle or center into the
 * cached info, while the time update writes into the info before handing over its native handle.
 * updateTextEffectViewPort reads that cache back to rescale every effect, so it depends on earlier
 * Create calls, and Remove and RemoveAll drop the matching entries.
 */
package com.renvozo.core.MvVideoBeauty;

import com.renvozo.core.mvtexteffect.NativeBaseClass;
import com.renvozo.media.mtmvcore.MTMVConfig;
import com.renvozo.media.mtmvcore.MTMVTimeLine;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MvVideoBeautyEffectTemplate extends NativeBaseClass {
    /**
     * Static, so one map and one key space serve every timeline. Each entry holds the Java object
     * whose native handle the effect was created or last updated with.
     */
    private static ConcurrentHashMap<Integer, VideoBeautyInfo> mTextInfoObjMap = new ConcurrentHashMap();
    /**
     * MV width recorded at the most recent successful Create, and zero until then.
     * updateTextEffectViewPort divides by it to get its scale factor.
     */
    private static int mMvSizeWidth = 0;

    private static native int nCreateVideoBeautyAnimationEffectTemplate(long nativeTimeLine, long info);

    private static native boolean nUpdateVideoBeautyAnimationEffectTemplate(long nativeTimeLine, int effectID, long info, boolean iFlipStateChanged);

    private static native boolean nRemoveAnimationEffectTemplate(long nativeTimeLine, int EffectOrderID);

    private static native void nRemoveAllAnimationEffectTemplate(long nativeTimeLine);

    private static native boolean nSetTextTrackScaleInfo(long nativeTimeLine, int bindVideoTrackOrder, float fWdelta, float fHdelta);

    private static native boolean nSetTextTrackRotateAngle(long nativeTimeLine, int bindVideoTrackOrder, float angleTobaseDeg);

    private static native boolean nSetTextTrackCenter(long nativeTimeLine, int bindVideoTrackOrder, float x, float y);

    private static native boolean nSetTextTrackTimeInfo(long nativeTimeLine, int bindVideoTrackOrder, int startPos, int duration);

    private static native boolean nSetTextTrackTimeInfoWithRule(long nativeTimeLine, int bindVideoTrackOrder, int startPos, int duration, long info);

    private static native void nChangeTextEffectOrder(long nativePtr, int uniqueId);

    private static native int nGetMaxTextEffectOrder();

    private static native void nResetTextEffectOrder();

    private static native int nGetTextEffectOrder(long nativePtr, int uniqueId);

    private static native boolean nGetTextEffectVisible(long nativePtr, int uniqueId);

    private static native void nSetTextEffectVisible(long nativePtr, int uniqueId, boolean visible);

    /**
     * Returns -1 if either argument is null. Otherwise returns the id from the native side; only a
     * non-negative id becomes a map key.
     */
    public static int CreateVideoBeautyAnimationEffectTemplate(MTMVTimeLine pTimeline, VideoBeautyInfo info) {
        int iEffectOrder = -1;
        if (!(pTimeline == null || info == null)) {
            iEffectOrder = nCreateVideoBeautyAnimationEffectTemplate(pTimeline.getNativeTimeLine(), info.nativeInstance());
            if (iEffectOrder >= 0) {
                putConcurrentHashMapValue(mTextInfoObjMap, Integer.valueOf(iEffectOrder), info);
                // Set only when creation succeeds, so the viewport rescale uses the MV width in
                // force when the latest effect was created.
                mMvSizeWidth = MTMVConfig.getMVSizeWidth();
            }
        }
        return iEffectOrder;
    }

    /**
     * Returns false for a null timeline, a null info or a negative id. The info is cached under
     * effectID whatever the native update returns, and it replaces any earlier object for that id.
     */
    public static boolean UpdateVideoBeautyAnimationEffectTemplate(MTMVTimeLine pTimeline, int effectID, VideoBeautyInfo info, boolean iFlipStateChanged) {
        boolean bSetOK = false;
        if (!(pTimeline == null || info == null || effectID < 0)) {
            bSetOK = nUpdateVideoBeautyAnimationEffectTemplate(pTimeline.getNativeTimeLine(), effectID, info.nativeInstance(), iFlipStateChanged);
            putConcurrentHashMapValue(mTextInfoObjMap, Integer.valueOf(effectID), info);
        }
        return bSetOK;
    }

    public static boolean RemoveAnimationEffectTemplate(MTMVTimeLine pTimeline, int EffectID) {
        boolean bResult = false;
        if (!(pTimeline == null || EffectID < 0)) {
            bResult = nRemoveAnimationEffectTemplate(pTimeline.getNativeTimeLine(), EffectID);
            // The cache entry is dropped even when the native remove reports false.
            mTextInfoObjMap.remove(Integer.valueOf(EffectID));
        }
        return bResult;
    }

    public static void RemoveAllAnimationEffectTemplate(MTMVTimeLine pTimeline) {
        if (pTimeline != null) {
            nRemoveAllAnimationEffectTemplate(pTimeline.getNativeTimeLine());
            mTextInfoObjMap.clear();
        }
    }

    /**
     * bindVideoTrackOrder is both the native target and the cache key, that is, the number Create
     * returned. Native runs first, then the cached info gets the same deltas if it exists. The
     * result is the native one alone.
     */
    public static boolean updateTextTrackScaleInfo(MTMVTimeLine pTimeline, int bindVideoTrackOrder, float fwDelta, float fhDelta) {
        boolean bRet = false;
        if (!(pTimeline == null || bindVideoTrackOrder < 0)) {
            bRet = nSetTextTrackScaleInfo(pTimeline.getNativeTimeLine(), bindVideoTrackOrder, fwDelta, fhDelta);
            VideoBeautyInfo info = (VideoBeautyInfo) mTextInfoObjMap.get(Integer.valueOf(bindVideoTrackOrder));
            if (info != null) {
                info.setScaleInfo(fwDelta, fhDelta);
            }
        }
        return bRet;
    }

    /**
     * Same pattern as updateTextTrackScaleInfo, copying the angle into the cached info.
     */
    public static boolean updateTextTrackRotateAngle(MTMVTimeLine pTimeline, int bindVideoTrackOrder, float angleTobaseDeg) {
        boolean bRet = false;
        if (!(pTimeline == null || bindVideoTrackOrder < 0)) {
            bRet = nSetTextTrackRotateAngle(pTimeline.getNativeTimeLine(), bindVideoTrackOrder, angleTobaseDeg);
            VideoBeautyInfo videoBeautyInfo = (VideoBeautyInfo) mTextInfoObjMap.get(Integer.valueOf(bindVideoTrackOrder));
            if (videoBeautyInfo != null) {
                videoBeautyInfo.setRotateAngle(angleTobaseDeg);
            }
        }
        return bRet;
    }

    /**
     * Same pattern as updateTextTrackScaleInfo, copying the center into the cached info.
     */
    public static boolean updateTextTrackCenter(MTMVTimeLine pTimeline, int bindVideoTrackOrder, float x, float y) {
        boolean bRet = false;
        if (!(pTimeline == null || bindVideoTrackOrder < 0)) {
            bRet = nSetTextTrackCenter(pTimeline.getNativeTimeLine(), bindVideoTrackOrder, x, y);
            VideoBeautyInfo info = (VideoBeautyInfo) mTextInfoObjMap.get(Integer.valueOf(bindVideoTrackOrder));
            if (info != null) {
                info.setCenter(x, y);
            }
        }
        return bRet;
    }

    /**
     * Unlike the other updates, this needs a cached info and returns false without calling native
     * if there is none. Start and duration go into the info first, so the handle passed alongside
     * them already carries the new values.
     */
    public static boolean updateTextTrackTimeInfo(MTMVTimeLine pTimeline, int bindVideoTrackOrder, int startPos, int duration) {
        boolean bRet = false;
        if (!(pTimeline == null || bindVideoTrackOrder < 0)) {
            VideoBeautyInfo info = (VideoBeautyInfo) mTextInfoObjMap.get(Integer.valueOf(bindVideoTrackOrder));
            if (info != null) {
                info.setStartTime(startPos);
                info.setDuration(duration);
                bRet = nSetTextTrackTimeInfoWithRule(pTimeline.getNativeTimeLine(), bindVideoTrackOrder, startPos, duration, info.nativeInstance());
            }
        }
        return bRet;
    }

    public static void changeTextEffectOrder(MTMVTimeLine pTimeline, int uniqueId) {
        if (pTimeline != null && uniqueId >= 0) {
            nChangeTextEffectOrder(pTimeline.getNativeTimeLine(), uniqueId);
        }
    }

    public static int getMaxTextEffectOrder() {
        return nGetMaxTextEffectOrder();
    }

    public static void resetTextEffectOrder() {
        nResetTextEffectOrder();
    }

    /**
     * -1 is the sentinel for a null timeline or a negative id.
     */
    public static int getTextEffectOrder(MTMVTimeLine pTimeline, int uniqueId) {
        if (pTimeline == null || uniqueId < 0) {
            return -1;
        }
        return nGetTextEffectOrder(pTimeline.getNativeTimeLine(), uniqueId);
    }

    public static boolean getTextEffectVisible(MTMVTimeLine pTimeline, int uniqueId) {
        if (pTimeline == null || uniqueId < 0) {
            return false;
        }
        return nGetTextEffectVisible(pTimeline.getNativeTimeLine(), uniqueId);
    }

    public static void setTextEffectVisible(MTMVTimeLine pTimeline, int uniqueId, boolean visible) {
        if (pTimeline != null && uniqueId >= 0) {
            nSetTextEffectVisible(pTimeline.getNativeTimeLine(), uniqueId, visible);
        }
    }

    /**
     * Rescales every cached effect for a new viewport width. The factor is S = viewportWidth /
     * mMvSizeWidth. For example, 540 over 1080 gives S = 0.5, so an effect whose current scale is
     * 1.2 is set to 0.6 on both axes, and its center is re-sent unchanged. bRet is overwritten for
     * each entry, so it reports only the last entry in map iteration order, and it is false for an
     * empty map.
     */
    public static boolean updateTextEffectViewPort(MTMVTimeLine pTimeline, int viewportWidth) {
        boolean bRet = false;
        if (mTextInfoObjMap != null) {
            Set<Integer> keys = mTextInfoObjMap.keySet();
            for (Integer id : keys) {
                VideoBeautyInfo info = (VideoBeautyInfo) mTextInfoObjMap.get(id);
                if (info != null) {
                    // Computed in double and then narrowed to float. The value is the same for
                    // every entry.
                    float S = (float) ((1.0d * ((double) viewportWidth)) / (((double) mMvSizeWidth) * 1.0d));
                    float scale = info.getEffectScaleInfo() * S;
                    float[] center = info.getEffectCenterInfo();
                    boolean centerSet = nSetTextTrackCenter(pTimeline.getNativeTimeLine(), id.intValue(), center[0], center[1]);
                    boolean scaleSet = nSetTextTrackScaleInfo(pTimeline.getNativeTimeLine(), id.intValue(), scale, scale);
                    if (centerSet && scaleSet) {
                        bRet = true;
                    } else {
                        bRet = false;
                    }
                }
            }
        }
        return bRet;
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null key is ignored and a null value
     * removes the key instead.
     */
    private static void putConcurrentHashMapValue(ConcurrentHashMap map, Object key, Object value) {
        if (map != null && key != null) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }
    }
}
