package com.renvozo.core.MvVideoBeauty;

import androidx.annotation.Keep;

import com.renvozo.core.mvtexteffect.NativeBaseClass;
import com.renvozo.media.mtmvcore.MTMVTimeLine;

import lombok.SneakyThrows;

/**
 * 视频美颜 相机特效管理类
 */
public class MvVideoBeautyCameraEffectFactory extends NativeBaseClass {

    /**
     * 用来保存 MvVideoBeautyCameraEffectFactory 类的地址
     */
    @Keep
    protected long mNativeContext = 0;

    MTMVTimeLine mtmvTimeLinen;

    private static native long nCreateCameraEffectFactoryWithTimeline(long simpleTimeline);

    private static native void nFinalizer(long nativeContext);

    private static native long nSetVideoBeautyCameraEffect(long nativeContext, String configPath, int startTime, int duration);

    private static native boolean nRemoveAllCameraEffect(long nativeContext);

    private static native boolean nRemoveCameraEffect(long nativeContext, long effectId);

    private static native boolean nUpdateVideoBeautyCameraEffect(long nativeContext, long effectId, int startTime, int duration);

    /**
     * Instantiates a new Mv video beauty camera effect factory.
     *
     * @param partTL the part tl
     */
    public MvVideoBeautyCameraEffectFactory(MTMVTimeLine partTL) {
        mtmvTimeLinen = partTL;
        // partTL must be non-null. Its native timeline handle is taken once.
        mNativeContext = nCreateCameraEffectFactoryWithTimeline(partTL.getNativeTimeLine());
    }

    /**
     * 设置相机特效
     *
     * @param TemplateConfigInfoPath the template config info path
     * @param startTime              the start time
     * @param duration               the duration
     * @return long long
     */
    public  long setVideoBeautyCameraEffect(String TemplateConfigInfoPath, int startTime, int duration) {
        // Returns -1 when there is no context or either time is negative. Otherwise it returns the
        // native effect id used by removeCameraEffect and updateVideoBeautyCameraEffect.
        if (mNativeContext == 0 || startTime < 0 || duration < 0) {
            return -1;
        }
        return nSetVideoBeautyCameraEffect(mNativeContext, TemplateConfigInfoPath, startTime, duration);

    }

    /**
     * 移除所有相机特效
     */
    public boolean removeAllCameraEffect() {
        if (mNativeContext == 0) {
            return false;
        }
        return nRemoveAllCameraEffect(mNativeContext);
    }

    /**
     * 移除相机特效
     *
     * @param effectId the effect id
     * @return boolean boolean
     */
    public boolean removeCameraEffect(long effectId) {
        if (mNativeContext == 0) {
            return false;
        }
        return nRemoveCameraEffect(mNativeContext, effectId);
    }

    /**
     * 更新相机特效时间
     *
     * @param effectId  the effect id
     * @param starttime the starttime
     * @param duration  the duration
     * @return boolean boolean
     */
    public boolean updateVideoBeautyCameraEffect(long effectId, int starttime, int duration) {
        // Same guards as setVideoBeautyCameraEffect, but reported as false.
        if (mNativeContext == 0 || starttime < 0 || duration < 0) {
            return  false;
        }
        return nUpdateVideoBeautyCameraEffect(mNativeContext, effectId, starttime, duration);
    }

    /**
     * finalize release
     */
    public void release() {
        // Idempotent: the context is zeroed after freeing, so finalize will not throw.
        if (mNativeContext != 0) {
            nFinalizer(mNativeContext);
            mNativeContext = 0;
        }
    }

    /**
     * MvVideoBeauty camera EffFactory release
     */
    @SneakyThrows
    @Override
    protected void finalize() {
        // Throws if release was never called. The finalizer thread drops the exception, so the
        // native factory stays allocated.
        if (mNativeContext != 0) {
            throw new RuntimeException("MvVideoBeautyCameraEffectFactory native res leak, please call func `release`");
        }
        super.finalize();
    }

}
