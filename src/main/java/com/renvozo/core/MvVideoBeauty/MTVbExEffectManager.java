/*
 * Wraps a native effect context tied to an MTMVTimeLine, created from the timeline's native
 * pointer and duration in either the constructor or MTVbExEffectManagerWithNotDetect. Beauty
 * values, filters, face-lift settings and effect lists are forwarded to that context, and the
 * methods that change effects or the face-lift config follow with nRenderToTexture. Each guarded
 * method returns early, or gives false or 0, when mNativeContext is 0, and some also require
 * mTimeLine. setCallbackObject and clearCallbackObject forward without checks. release must be
 * called before the object is collected, because finalize throws while a context is still held.
 */
package com.renvozo.core.MvVideoBeauty;

import androidx.annotation.Keep;

import com.renvozo.core.mvtexteffect.NativeBaseClass;
import com.renvozo.media.mtmvcore.MTMVTimeLine;

import lombok.SneakyThrows;

/**
 * 视频美颜高级特效Manager
 *
 */
public class MTVbExEffectManager extends NativeBaseClass {

    /**
     * Each value ORs bit 12 (4096) with low bits, and << binds tighter than |. So BIG_EYE is 4097,
     * SMALL_FACE 4098, JAW_FLEX 4099, SCALE_ALANASI 4100, MOUTH_ALANS 4101, Narrow_Face 4096 + 15
     * = 4111, FACE_WHITTLE 4112, SHORT_FACE 4113 and FOREHEAD 4114.
     */
    public static class MTVbExFaceliftType{
        /*
         * 大眼
         */
        public static final int MTVbFacelift_BIG_EYE = 1 << 12 | 1 << 0;
        /*
         * 小脸
         */
        public static final int MTVbFacelift_SMALL_FACE = 1 << 12 | 1 << 1;
        /*
         * 下颚
         */
        public static final int MTVbFacelift_JAW_FLEX   = 1 << 12 | 1 << 1 | 1 << 0;
        /*
         * 鼻翼
         */
        public static final int MTVbFacelift_SCALE_ALANASI = 1 << 12 | 1 << 2;
        /*
         * 小嘴
         */
        public static final int MTVbFacelift_MOUTH_ALANS = 1 << 12 | 1 << 2 | 1 << 0;
        /*
         * 窄脸
         */
        public static final int MTbFacelift_Narrow_Face = 1 << 12 | 1 << 3 | 1 << 2 | 1 << 1 | 1 << 0;
        /*
         * 瘦脸
         */
        public static final int  MTVbFacelift_FACE_WHITTLE = 1 << 12 | 1 << 4;
        /*
         * 短脸
         */
        public static final int MTVbFacelift_SHORT_FACE = 1 << 12 | 1 << 4 | 1 << 0;
        /*
         * 额头
         */
        public static final int MTVbFacelift_FOREHEAD    = 1 << 12 | 1 << 4 | 1 << 1;
    }

    /**
     * 用来保存 MTVbExEffectManager 类的地址
     */
    @Keep
    protected long mNativeContext = 0;

    /**
     * Set together with mNativeContext. Several guards require it to be non-null, and
     * nAddDetectionSection reads its duration again.
     */
    private MTMVTimeLine mTimeLine;

    private static native long nCreateVbExEffectManager(long mtmvTimeLine, String configPath, String publicConfigPath, long duration);

    private static native long nCreateVbExEffectManagerWithNotDetect(long mtmvTimeLine, String configPath, String publicConfigPath, long duration);

    private static native void nSetVbBeautyFilter(long nativeContext, String filterPath);

    private static native void nAddEffectConfig(long nativeContext, String enginesConfigPath, long start, long duration);

    private static native void nRemoveAllEffectConfig(long nativeContext);

    private static native void nUpdateBeautyFaceColorValue(long nativeContext, float colorValue);

    private static native void nUpdateBeautyBlurValue(long nativeContext, float blurValue);

    private static native boolean nUpdateFaceDetectAndDetectRegion(long nativeContext, long startTime, long endTime);

    private static native void nIsInVideoViewChange(long nativeContext, boolean isInvideoViewChange);

    private static native void nSetSwitchBeautyParams(long nativeContext, boolean isOpenFaceBeauty);

    private static native void nRenderToTexture(long nativeContext);

    private static native boolean nAddDetectionSection(long nativeContext, long duration);

    private static native void nClearDetectionSection(long nativeContext);

    /**设置哈哈镜*/
    private static native void nSetVbExFaceLiftConfig(long nativeContext, String vbExFaceLiftConfigPath);

    private static native void nLoadExAREffectPublicParamConfig(long nativeContext, String publicParamPath);

    /**释放*/
    private static native void nFinalizer(long nativeContext);

    private static native void nSetMaxSharpenValue(long nativeContext, float maxValue);

    /**获取脸型框的数量*/
    private static native int nGetFaceCount(long nativeContext);

    /**是否初始完成 */
    private static native boolean nGetInitFaceDetectorState(long nativeContext);

    private static native void nSetCallbackObject(long nativeContext, VideoBeautyCallback callback);

    private static native void nClearCallbackObject(long nativeContext);

    /**调整哈哈镜参数*/
    private static native void nSetVbExFaceLiftParam(long nativeContext, int nType, float nativeDataValue);

    /**
     * Instantiates a new Mt VbEx effect manager.
     *
     * @param mtmvTimeLine the mtmv time line
     * @param configPath the config path
     * @param publicConfigPath the public config path
     */
    public MTVbExEffectManager(MTMVTimeLine mtmvTimeLine, String configPath, String publicConfigPath) {
        mTimeLine = mtmvTimeLine;
        // mTimeLine is assigned first and then dereferenced, so a null timeline throws
        // NullPointerException here. The timeline's duration is sampled once, at creation.
        mNativeContext = nCreateVbExEffectManager(mTimeLine.getNativeTimeLine(), configPath, publicConfigPath, mTimeLine.getDuration());
    }

    /**
     * Mt vb ex effect manager with not detect.
     *
     * @param mtmvTimeLine the mtmv time line
     * @param configPath the config path
     * @param publicConfigPath the public config path
     */
    public void MTVbExEffectManagerWithNotDetect(MTMVTimeLine mtmvTimeLine, String configPath, String publicConfigPath) {
        // An ordinary void method, not a constructor. On an existing object it rebinds mTimeLine
        // and replaces mNativeContext with a context from the non-detecting native variant.
        mTimeLine = mtmvTimeLine;
        mNativeContext = nCreateVbExEffectManagerWithNotDetect(mTimeLine.getNativeTimeLine(), configPath, publicConfigPath, mTimeLine.getDuration());
    }

    /**
     * 设置美颜滤镜
     * @param path
     */
    public void setVbBeautyFilter(String path) {
        if (mNativeContext != 0 && mTimeLine != null) {
            nSetVbBeautyFilter(mNativeContext, path);
        }
    }

    /**
     * add特效
     *
     * @param jsonPath 特效配置path
     * @param start 开始time
     * @param duration 持续time
     */
    public void setVbExEffect(String jsonPath, long start, long duration) {
        if (mNativeContext == 0) {
            return;
        }
        // Clears all configs, adds the one from jsonPath, then renders; setVbExEffectList runs the
        // same sequence for several entries.
        nRemoveAllEffectConfig(mNativeContext);
        nAddEffectConfig(mNativeContext, jsonPath, start, duration);
        nRenderToTexture(mNativeContext);
    }

    /**
     * 设置哈哈镜
     * @param configPath 配置文件地址
     */
    public void setFaceLiftConfig(String configPath) {

        if (mNativeContext == 0) {
            return ;
        }
        // A null configPath skips both the config call and the render, so no native call is made.
        if(null != configPath){
            nSetVbExFaceLiftConfig(mNativeContext, configPath);
            nRenderToTexture(mNativeContext);
        }
    }

    /**
     * 更新美肌效果（自定义值5-10之间有效）（如果是自定义滤镜需要设置）
     * @param curValue
     */
    public void updateBeautyFaceColorValue(float curValue) {
        if (mNativeContext != 0 && mTimeLine != null) {
            // No range check is done here; any float, inside or outside the documented range, is
            // forwarded.
            nUpdateBeautyFaceColorValue(mNativeContext, curValue);
        }
    }

    /**
     * 更新美肌效果（自定义值0-1之间有效）（如果是自定义滤镜需要设置）
     *
     * @param curValue
     *            current beauty face blur value (0-1)
     */
    public void updateBeautyBlurValue(float curValue) {
        if (mNativeContext != 0 && mTimeLine != null) {
            nUpdateBeautyBlurValue(mNativeContext, curValue);
        }
    }

    /**
     * 设置当前帧时间，更新
     *
     * @param start 检测选取 开始时间
     * @param end 检测选取 结束时间
     * @return the boolean
     */
    public boolean updateFaceDetectAndDetectRegion(long start, long end) {
        if (mNativeContext == 0) {
            return false;
        }
        boolean result = false;
        result = nUpdateFaceDetectAndDetectRegion(mNativeContext, start, end);
        return result;
    }

    /**
     * 更新进行中
     * 如果是自定义滤镜 SetSwitchBeautyParams 设置true
     *
     * isInVideoViewChange 设置
     *
     * @param inVideoViewChange  true : 更新画面 falase：不更新画面
     */
    public void isInVideoViewChange(boolean inVideoViewChange) {
        if (mNativeContext != 0 && mTimeLine != null) {
            nIsInVideoViewChange(mNativeContext, inVideoViewChange);
        }
    }

    /**
     * 切换美颜参数
     * 如果是自定义滤镜 需要设置true
     *
     * @param isOpenFaceBeautyParams
     */
    public void setSwitchBeautyParams(boolean isOpenFaceBeautyParams) {
        if (mNativeContext != 0 && mTimeLine != null) {
            nSetSwitchBeautyParams(mNativeContext, isOpenFaceBeautyParams);
        }
    }

    /**
     * 哈哈镜自定义
     * @param nativeDataType
     * @param nativeDataValue
     */
    public void setVbExFaceLiftParam(int nativeDataType,float nativeDataValue){
        if (mNativeContext == 0) {
            // Unlike most setters, this one needs only the context, not mTimeLine.
            return ;
        }
        nSetVbExFaceLiftParam(mNativeContext,nativeDataType,nativeDataValue);
    }

    /**
     *
     * 加载AR特效公共参数配置
     *
     * @param jsonPath   公共参数配置 json path 路径
     */
    public void loadExAREffectPublicParamConfig(String jsonPath) {
        if (mNativeContext != 0 && mTimeLine != null) {
            nLoadExAREffectPublicParamConfig(mNativeContext, jsonPath);
        }
    }

    /**
     * 获取当前时间是否有脸
     *
     * @return 是否有脸
     */
    public boolean isHaveFace() {
        if (mNativeContext == 0) {
            return false;
        }

        // Rendering runs before the face count is read here, whereas getFaceCount reads the count
        // without rendering. A count of 0 or below gives false.
        nRenderToTexture(mNativeContext);
        if(nGetFaceCount(mNativeContext) <= 0){
            return false;
        }else{
            return true;
        }
    }

    /**
     * 获取脸型框的数量
     *
     * @return 脸型框的数量
     */
    public int getFaceCount() {
        if (mNativeContext == 0) {
            return 0;
        }else{
            return nGetFaceCount(mNativeContext);
        }
    }

    /**
     * 获取脸型初始化完成状态
     *
     * @return 判断脸型检测是否初始化完成
     */
    public boolean getInitFaceDetectorState(){
        if (mNativeContext != 0 && mTimeLine != null) {
            return  nGetInitFaceDetectorState(mNativeContext);
        }
        return false;
    }

    /**
     * 增加整个时间线的检测选区
     */
    public boolean nAddDetectionSection() {
        if (mNativeContext != 0 && mTimeLine != null) {
            // This public no-argument method shares its name with the static native one, but the
            // argument lists differ, so this call resolves to the native method. It passes the
            // whole timeline duration as the section length.
            return nAddDetectionSection(mNativeContext,mTimeLine.getDuration());
        }
        return false;
    }

    /**
     * 清除检测选区
     */
    public void clearDetectionSection(){
        if (mNativeContext != 0 && mTimeLine != null) {
            nClearDetectionSection(mNativeContext);
        }
    }

    /**
     * Sets max sharpen value.
     * 最大锐化值设置（对MVCanvasView有效）
     *
     * @param maxValue the max value
     */
    public void setMaxSharpenValue(float  maxValue) {
        if (mNativeContext != 0 && mTimeLine != null) {
            nSetMaxSharpenValue(mNativeContext,maxValue);
        }
    }

    /**
     * Sets call back object.
     * CallBack 数据回掉
     * 【init call back】
     *
     * @param callback the callback
     */
    public void setCallbackObject(VideoBeautyCallback callback) {
        // No guard here: after release this hands a context of 0 to native code.
        nSetCallbackObject(mNativeContext, callback);
    }

    /**
     * Clear call back object.
     */
    public void clearCallbackObject() {
        nClearCallbackObject(mNativeContext);
    }
    public  void  clearAllEffect(){
        if(mNativeContext == 0){
            return ;
        }
        // The same clear-and-render step as setVbExEffect, without adding a config.
        nRemoveAllEffectConfig(mNativeContext);
        nRenderToTexture(mNativeContext);
    }
    public void setVbExEffectList(VbExEffectInfo[] vbExEffectInfo){
        if(mNativeContext == 0){
            return ;
        }

        // A null or empty array returns without clearing. With three entries, the context sees one
        // clear, three adds in array order and one render. A null element throws
        // NullPointerException after the clear has already run.
        if( null != vbExEffectInfo && vbExEffectInfo.length > 0){
            nRemoveAllEffectConfig(mNativeContext);
            final int effectCount = vbExEffectInfo.length;
            for(int i= 0 ; i <  effectCount ; i++){
                nAddEffectConfig(mNativeContext,vbExEffectInfo[i].configPath,vbExEffectInfo[i].startPos,vbExEffectInfo[i].duration);
            }
            nRenderToTexture(mNativeContext);
        }
    }

    /**
     * MTVbExEffectManage release
     */
    @SneakyThrows
    @Override
    protected void finalize() {
        // A context that is still held means release was never called. The thrown exception skips
        // super.finalize, and under Java's rules an exception escaping finalize is ignored, so
        // finalization ends without freeing the context.
        if (mNativeContext != 0) {
            throw new RuntimeException("MTVbExEffectManager native res leak, please call func `release`");
        }
        super.finalize();
    }

    /**
     * finalize release
     */
    public void release() {
        // Zeroing after the free makes a second release a no-op and lets finalize see that the
        // context is gone.
        if (mNativeContext != 0) {
            nFinalizer(mNativeContext);
            mNativeContext = 0;
        }
    }
}
