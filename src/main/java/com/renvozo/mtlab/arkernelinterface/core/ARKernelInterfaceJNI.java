/*
 * Wraps one native AR kernel instance in a Java object: the constructor gets a native handle, and
 * most public methods pass that handle and their arguments to a matching native method.
 * Configuration parsing returns handle-backed wrapper objects. Loaded parts are mirrored in a
 * cached array of part-control wrappers, which is refreshed after each reload. Per-frame inputs
 * such as image buffers, masks, detection data, sensor values and touch points are set before
 * onDrawFrame renders. The nested classes hold the int codes that several methods take. The
 * ByteBuffer entry points require direct buffers, and the error cache is read under a native lock.
 */
package com.renvozo.mtlab.arkernelinterface.core;

import com.renvozo.mtlab.arkernelinterface.ARKernelInterfaceNativeBasicClass;
import com.renvozo.mtlab.arkernelinterface.callback.ARKernelCallback;
import com.renvozo.mtlab.arkernelinterface.callback.ARKernelCallbackPartCallback;
import com.renvozo.mtlab.arkernelinterface.core.ErrorData.ARKernelErrorData;
import com.renvozo.mtlab.arkernelinterface.core.ParseData.ARKernelMakeupPartColorData;
import com.renvozo.mtlab.arkernelinterface.core.PartControl.ARKernelHairDaubControlInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.PartControl.ARKernelStaticPartControlInterfaceJNI;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * AR Kernel Interface
 */
public class ARKernelInterfaceJNI extends ARKernelInterfaceNativeBasicClass {

    /**
     * Int codes for setSlamDataSource. -1 marks an unidentified source, and the known sources are
     * numbered 0 to 4 with no gaps.
     */
    public static class SlamSourceEnum {
        public static final int SlamSource_Unidentified = -1;
        public static final int SlamSource_ARKit = 0;
        public static final int SlamSource_ARCore = 1;
        public static final int SlamSource_SenseTime = 2;
        public static final int SlamSource_HiAR = 3;
        public static final int SlamSource_Gyroscope = 4;

    }

    /**
     * Codes for setDeviceOrientationType, numbered 1 to 8 with no 0. Codes 1 to 4 are the Front
     * group and 5 to 8 the Back group, and each group runs Bottom, Right, Top, Left.
     */
    public static class DeviceOrientationEnum {
        public static final int DeviceOrientation_FrontBottom = 1;
        public static final int DeviceOrientation_FrontRight = 2;
        public static final int DeviceOrientation_FrontTop = 3;
        public static final int DeviceOrientation_FrontLeft = 4;
        public static final int DeviceOrientation_BackBottom = 5;
        public static final int DeviceOrientation_BackRight = 6;
        public static final int DeviceOrientation_BackTop = 7;
        public static final int DeviceOrientation_BackLeft = 8;
    }
    /**
     * 设置定时器类型
     */
    public static class InternalTimerEnum {
        /**
         * Codes for setInternalTimerType, where 0 is the default timer.
         */
        public static final int InternalTimer_Default = 0;
        public static final int InternalTimer_Outside = 1;
        public static final int InternalTimer_Audio = 2;
        public static final int InternalTimer_Seek = 3;
    }

    /**
     * Codes returned by getTotalFaceState. 0 and 1 are steady states and 2 and 3 are transitions
     * between them, so a caller checks for 2 or 3 to react to a change.
     */
    public static class TotalFaceStateEnum
    {
        /** 一直没有脸 */
        public static final int TotalFaceState_AlwaysNoFace = 0;
        /** 一直带有脸 */
        public static final int TotalFaceState_AlwaysHaveFace = 1;
        /** 脸消失了 */
        public static final int TotalFaceState_FaceDisappears = 2;
        /** 脸出现了 */
        public static final int TotalFaceState_FaceAppears = 3;
    }

    /**
     * Values for the isActive argument of stateChange. 0 means active and 1 inactive, which is the
     * reverse of the usual true-as-1 mapping.
     */
    public static class StateChangeEnum
    {
        public static final int StateChange_Active = 0;
        public static final int StateChange_Inactive = 1;
    }

    /**
     * Codes for the int imagePixelFormat arguments of the image-setting methods. There are two
     * packed RGB-with-alpha channel orders and three YUV 4:2:0 layouts: two semi-planar and one
     * fully planar.
     */
    public static class ImagePixelFormat {
        public static final int IMAGE_PIXEL_RGBA = 0;
        public static final int IMAGE_PIXEL_BGRA = 1;
        public static final int IMAGE_PIXEL_NV21 = 2;
        public static final int IMAGE_PIXEL_NV12 = 3;
        public static final int IMAGE_PIXEL_I420 = 4;
    }

    /**
     * Handle of the native kernel instance. It is the first argument of every native call in this
     * class, and getNativeInstance returns it raw. The constructor treats 0 as not yet created.
     */
    private long nativeInstance = 0;
    /**
     * Cached wrappers for the natively loaded parts, one per handle in native order. It is null
     * until a reload finds at least one part, and it is set back to null when a reload finds none.
     * Only updateLoadedPartControl writes it.
     */
    private ARKernelPartControlInterfaceJNI[] mLoadedParts = null;

    /**
     * The field initializer sets the handle to 0 before this body runs. The check therefore always
     * passes, and each new object creates exactly one native instance.
     */
    public ARKernelInterfaceJNI() {
        if (0 == nativeInstance) {
            nativeInstance = nativeCreateInstance();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // The native instance is destroyed when the object is collected. super.finalize sits in
        // the finally block, so it still runs if the native call throws.
        try {
            nativeDestroyInstance(nativeInstance);
        } finally {
            super.finalize();
        }
    }

    /**
     * Fills mLoadedParts from the handles the native side reports as loaded, choosing a wrapper
     * subclass for each part by its type. Type 1 gets ARKernelStaticPartControlInterfaceJNI, type
     * 110 gets ARKernelHairDaubControlInterfaceJNI, and any other type gets the base class. Only
     * reloadPartControl and reloadPartDefault call it.
     */
    private void updateLoadedPartControl() {
        long[] loadedParts = nativeGetLoadedPartControl(nativeInstance);

        int partCount = loadedParts.length;

        // With no loaded parts the cache becomes null, not an empty array, so getLoadedPartControl
        // returns null in that case.
        if (partCount <= 0) {
            mLoadedParts = null;
            return;
        }

        // The array is built fresh only when it is missing or the part count has changed. At the
        // same count, each wrapper whose part type is unchanged is kept, so references taken
        // earlier from getLoadedPartControl stay live.
        if (mLoadedParts == null || mLoadedParts.length != partCount) {
            // A change in count discards all the old wrappers. Any wrappers a caller still holds
            // from the old array keep their old handles, because nothing updates them.
            mLoadedParts = new ARKernelPartControlInterfaceJNI[partCount];

            // One probe wrapper is built with handle 0 and pointed at each handle in turn, only to
            // read its type. This avoids building a throwaway wrapper for every part.
            ARKernelPartControlInterfaceJNI tempCtrl = new ARKernelPartControlInterfaceJNI(0);

            for (int index = 0; index < partCount; ++index) {
                tempCtrl.setNativeInstance(loadedParts[index]);
                int type = tempCtrl.getPartType();

                // Example: handles [h0, h1] with types 1 and 42 give a static-part wrapper at
                // index 0 and a base wrapper at index 1. This switch, the switch in the else
                // branch and partClassForType must all list the same cases.
                switch (type) {
                    case 1:
                        mLoadedParts[index] = new ARKernelStaticPartControlInterfaceJNI(loadedParts[index]);
                        break;
                    case 110:
                        mLoadedParts[index] = new ARKernelHairDaubControlInterfaceJNI(loadedParts[index]);
                        break;
                    default:
                        mLoadedParts[index] = new ARKernelPartControlInterfaceJNI(loadedParts[index]);
                        break;
                }
            }
        } else {
            // Same count as before, so each slot is checked against the type now at its index.
            // Example: three cached wrappers, with types now 1, 110, 1, where slot 1 used to hold
            // type 1. Slots 0 and 2 are pointed at their new handles in place, and slot 1 gets a
            // new hair-daub wrapper.
            ARKernelPartControlInterfaceJNI typeProbe = new ARKernelPartControlInterfaceJNI(0);
            for (int index = 0; index < partCount; ++index) {
                typeProbe.setNativeInstance(loadedParts[index]);
                int type = typeProbe.getPartType();
                // The test compares exact classes, not instanceof, so a base wrapper is never
                // reused for a subclassed type and a subclass is never reused for the base type.
                // If partClassForType ever disagreed with the switch below, that slot would get a
                // new wrapper on every update.
                if (mLoadedParts[index] != null
                        && mLoadedParts[index].getClass() == partClassForType(type)) {
                    // This re-points the existing wrapper at the new handle by index. It is kept
                    // only while its subclass still matches the part type at that index.
                    mLoadedParts[index].setNativeInstance(loadedParts[index]);
                } else {
                    // Empty or mismatched slots are filled with the same type-based choice as a
                    // full rebuild.
                    switch (type) {
                        case 1:
                            mLoadedParts[index] = new ARKernelStaticPartControlInterfaceJNI(loadedParts[index]);
                            break;
                        case 110:
                            mLoadedParts[index] = new ARKernelHairDaubControlInterfaceJNI(loadedParts[index]);
                            break;
                        default:
                            mLoadedParts[index] = new ARKernelPartControlInterfaceJNI(loadedParts[index]);
                            break;
                    }
                }
            }
        }
    }


    //////////////////////////////////////////////////////////////////////
    private static Class<?> partClassForType(int type) {
        // Maps a part type to the class that the update switches construct for it, and is used
        // only for the reuse check. 1 and 110 map to the two subclasses and every other value maps
        // to the base class.
        switch (type) {
            case 1:
                return ARKernelStaticPartControlInterfaceJNI.class;
            case 110:
                return ARKernelHairDaubControlInterfaceJNI.class;
            default:
                return ARKernelPartControlInterfaceJNI.class;
        }
    }

    //////////////////////////////////////////////////////////////////////
    //////////                    配置接口                        //////////
    //////////////////////////////////////////////////////////////////////

    /**
     * 最简的创建方式使用OpenGL上下文
     */
    public void initialize() {
        // initializeWithNoOpenGLContext, further down, is the separate native entry point for
        // setups without an OpenGL context.
        nativeInitialize(nativeInstance);
    }

    /**
     * 是否使用MipMap
     *
     * @param enable 是否使用
     */
    public void setIsEnableMipmap(boolean enable) {
        // Each setIsEnable* method only passes on a flag. Whether the device can use the feature
        // is reported separately by the matching isSupport* query, which a caller can check before
        // enabling.
        nativeSetIsEnableMipmap(nativeInstance, enable);
    }

    /**
     * 设置是否开启 OpenGLES30
     *
     * @param enable 是否使用
     */
    public void setIsEnableOpenGLES30(boolean enable) {
        nativeSetIsEnableOpenGLES30(nativeInstance, enable);
    }

    /**
     * 是否开启 MSAA
     *
     * @param enable 是否使用
     */
    public void setIsEnableMSAA(boolean enable) {
        nativeSetIsEnableMSAA(nativeInstance, enable);
    }

    /**
     * 设置是否开启 Shader FramebufferFetch 功能
     *
     * @param enable 是否使用
     */
    public void setIsEnableShaderFramebufferFetch(boolean enable) {
        nativeSetIsEnableShaderFramebufferFetch(nativeInstance, enable);
    }

    /**
     * 是否支持 Shader FramebufferFetch 功能
     */
    public boolean isSupportShaderFramebufferFetch() {
        // Returns whatever the native side reports. This class caches none of the support flags,
        // so every call crosses JNI.
        return nativeIsSupportShaderFramebufferFetch(nativeInstance);
    }

    /**
     * 是否开启物理计算
     *
     * @param enable 是否使用
     */
    public void setIsEnablePhysics(boolean enable) {
        nativeSetIsEnablePhysics(nativeInstance, enable);
    }

    /**
     * 是否支持多重采样 MSAA
     */
    public boolean isSupportMSAA() {
        return nativeIsSupportMSAA(nativeInstance);
    }

    /**
     * 是否支持 MipMap
     */
    public boolean isSupportMipmap() {
        return nativeIsSupportMipmap(nativeInstance);
    }

    /**
     * 是否支持 OpenGLES30 版本
     */
    public boolean isSupportOpenGLES30() {
        return nativeIsSupportOpenGLES30(nativeInstance);
    }

    /**
     * 是否支持物理效果
     */
    public boolean isSupportPhysics() {
        return nativeIsSupportPhysics(nativeInstance);
    }

    /**
     * Returns the raw handle. Other wrappers or native code that use it depend on this object not
     * yet having been finalized, because finalize destroys the instance.
     */
    public long getNativeInstance(){
        return nativeInstance;
    }

    /**
     * 解析配置文件信息。
     *
     * @param dirPath 文件目录
     * @return 配置信息
     */
    public ARKernelPlistDataInterfaceJNI parserMTDataConfiguration(String dirPath, String entry ,String keysDir, int score) {
        // The returned wrapper is built around whatever handle the native parser returns, with no
        // check here. A caller can therefore get a non-null wrapper even when parsing fails.
        long nativePlistData = nativeParserConfiguration(nativeInstance, dirPath, entry, keysDir, score);
        return new ARKernelPlistDataInterfaceJNI(nativePlistData);
    }

    /**
     * 本地plist配置文件信息，并且解析plist信息。
     *
     * @param plistPath plist文件路径
     * @return 配置信息
     */
    public ARKernelPlistDataInterfaceJNI parserConfiguration(String plistPath) {
        // Uses the same native parser as parserMTDataConfiguration, passing empty entry and
        // keysDir strings and a score of -1 for the extra arguments.
        long nativePlistData = nativeParserConfiguration(nativeInstance, plistPath, "",  "", -1);
        return new ARKernelPlistDataInterfaceJNI(nativePlistData);
    }

    /**
     * 解析JSON配置数据
     *
     * @param jsonBuffer JSON数据内容
     * @return 配置信息 （多配置），没有配置时返回 null
     */
    public ARKernelPlistDataInterfaceJNI[] parserConfigWithJSONBuffer(String jsonBuffer) {
        long[] nativeConfigs = nativeParserConfigWithJSONBuffer(nativeInstance, jsonBuffer);

        int nConfigNumber = nativeConfigs.length;
        // Zero configurations give null, not an empty array, so callers must check for null before
        // iterating.
        if (nConfigNumber == 0) {
            return null;
        } else {
            ARKernelPlistDataInterfaceJNI[] configs = new ARKernelPlistDataInterfaceJNI[nConfigNumber];
            for (int i = 0; i < nConfigNumber; i = i + 1) {
                // Each native handle becomes its own wrapper, in the order the native array gives.
                configs[i] = new ARKernelPlistDataInterfaceJNI(nativeConfigs[i]);
            }
            return configs;
        }
    }

    /**
     * 加载公共参数配置文件
     *
     * @param plistPath plist文件路径
     * @return 公共参数配置是否成功
     */
    public boolean loadPublicParamConfiguration(String plistPath) {
        // Returns the native success flag unchanged and does not refresh mLoadedParts.
        return nativeLoadPublicParamConfiguration(nativeInstance, plistPath);
    }

    /**
     * 解析美妆部位颜色配置文件
     *
     * @param plistPath plist文件路径
     * @return 配置信息
     */
    public ARKernelMakeupPartColorData parserMakeupPartColorConfiguration(String plistPath) {
        // Like the plist parsers, this wraps the returned handle without checking it.
        long nativeMakeupColorPlistData = nativeParserMakeupPartColorConfiguration(nativeInstance, plistPath);
        return new ARKernelMakeupPartColorData(nativeMakeupColorPlistData);
    }

    /**
     * 生成当前配置文件数据
     *
     * @return JSON内容数据
     */
    public String genConfigJSONBuffer() {
        // Returns the native string as it is. This class neither parses nor caches it.
        return nativeGenConfigJSONBuffer(nativeInstance);
    }

    /**
     * 清除配置文件
     */
    public void deleteConfiguration(ARKernelPlistDataInterfaceJNI plistData) {
        // The native delete needs the wrapper's handle, so it runs before setIsDelete marks the
        // wrapper. A null plistData throws NullPointerException before any native call.
        nativeDeleteConfiguration(nativeInstance, plistData.getNativeInstance());
        plistData.setIsDelete();
    }

    /**
     * 重新加载所有配置文件
     */
    public boolean reloadPartControl() {
        // The refresh runs whether or not the reload succeeded. After the call, mLoadedParts
        // matches what the native side reports, whatever the returned flag.
        boolean reloadSuccess =  nativeReloadPartControl(nativeInstance);
        /* 重新加载后，刷新配置文件句柄。 */
        updateLoadedPartControl();

        return reloadSuccess;
    }

    /**
     * 重新加载所有配置文件的默认状态
     */
    public boolean reloadPartDefault() {
        // Same pattern as reloadPartControl: native reload, then an unconditional cache refresh,
        // then the native result is returned.
        boolean reloadSuccess =  nativeReloadPartDefault(nativeInstance);
        /* 重新加载后，刷新配置文件句柄。 */
        updateLoadedPartControl();
        return reloadSuccess;
    }

    @Deprecated
    public ARKernelPlistDataInterfaceJNI genCorePlistData() {
        // Wraps the returned handle without a check, in the same way as the parsers.
        long nativePlistData = nativeGenCorePlistData(nativeInstance);
        return new ARKernelPlistDataInterfaceJNI(nativePlistData);
    }

    /**
     * 卸载所有配置文件
     */
    public boolean unloadPart() {
        // mLoadedParts is left unchanged here, because only reloadPartControl and
        // reloadPartDefault change it. getLoadedPartControl can still return the wrappers from the
        // last reload after this call.
        return nativeUnloadPart(nativeInstance);
    }

    /**
     * 开启异常收集服务
     *
     * @param serviceState 开启状态
     */
    public void openErrorService(boolean serviceState) {
        // Works alongside the error-cache methods below: getErrorCache, hasErrorCache and
        // clearErrorCache.
        nativeOpenErrorService(nativeInstance, serviceState);
    }

    /**
     * 使用当前上下文
     */
    public void useCurrentContext() {
        // Backed by a static native method, so only the handle argument selects which instance
        // uses the context.
        nativeUseCurrentContext(nativeInstance);
    }

    /**
     * 开关内存检测
     * @param isMemoryDetect 是否开启
     */
    public void enableMemoryDetect(boolean isMemoryDetect)
    {
        // Both memory methods use static natives that still take the handle, so only the handle
        // picks the instance being measured.
        nativeEnableMemoryDetect(nativeInstance, isMemoryDetect);
    }
    /**
     * 返回内部整个引擎的总内存占用
     */
    public long getMemoryUsage()
    {
        // The long value is returned exactly as native code reports it, with no unit conversion in
        // this class.
        return nativeGetMemoryUsage(nativeInstance);
    }
    /**
     * 捕获的异常信息
     *
     * @return 所有异常数据
     */
    public ARKernelErrorData[] getErrorCache() {
        // The native cache stays locked for the whole read, so the handles cannot change while
        // they are wrapped. Both exits, the null return included, release the lock before
        // returning.
        nativeErrorCacheLock(nativeInstance);
        long[] nativeErrCache = nativeGetErrorCache(nativeInstance);

        // A null array returns null, while an empty native array returns an empty Java array.
        // Callers have to handle both.
        if (nativeErrCache == null) {
            nativeErrorCacheUnlock(nativeInstance);
            return null;
        }

        ARKernelErrorData[] errors = new ARKernelErrorData[nativeErrCache.length];
        for (int cacheIndex = 0; cacheIndex < nativeErrCache.length; cacheIndex = cacheIndex + 1) {
            // Each error handle is wrapped in the order the native array gives.
            errors[cacheIndex] = new ARKernelErrorData(nativeErrCache[cacheIndex]);
        }
        nativeErrorCacheUnlock(nativeInstance);
        return errors;
    }

    /**
     * 是否存在异常信息
     *
     * @return 是否存在
     */
    public boolean hasErrorCache() {
        // Lighter than getErrorCache: it takes no lock from Java and builds no wrappers, so it
        // suits a per-frame check before fetching.
        return nativeHasErrorCache(nativeInstance);
    }

    /**
     * 清除异常信息
     */
    public void clearErrorCache() {
        // Forwards directly without going through the lock and unlock calls that getErrorCache
        // uses.
        nativeClearErrorCache(nativeInstance);
    }

    //////////////////////////////////////////////////////////////////////
    //////////                   隐射接口                         //////////
    //////////////////////////////////////////////////////////////////////

    /**
     * 是否需要触摸事件
     *
     * @return 是否需要
     */
    public boolean needTouchListener() {
        // Like the other need* queries below, this returns a native flag that a caller can use to
        // decide which inputs to supply before onDrawFrame. None of these flags is cached here, so
        // each call asks the native side again.
        return nativeNeedTouchListener(nativeInstance);
    }

    /**
     * 需要 Voice 资源管理
     *
     * @return 是否需要
     */
    public boolean needVoiceDetect() {
        return nativeNeedVoiceDetect(nativeInstance);
    }

    /**
     * 需要 Food 资源管理
     *
     * @return 是否需要
     */
    public boolean needFoodDetect() {
        return nativeNeedFoodDetect(nativeInstance);
    }

    /**
     * 需要 多食物 资源管理
     *
     * @return 是否需要
     */
    public boolean needMultiFoodDetect() {
        return nativeNeedMultiFoodDetect(nativeInstance);
    }

    /**
     * 需要 Gesture 资源管理
     *
     * @return 是否需要
     */
    public boolean needHandDetect() {
        return nativeNeedHandDetect(nativeInstance);
    }

    /**
     * 需要 手势动作 资源管理
     *
     * @return 是否需要
     */
    public boolean needHandPoseDetect() {
        return nativeNeedHandPoseDetect(nativeInstance);
    }

    /**
     * 需要 多手 资源管理。
     *
     * @return 是否需要
     */
    public boolean needMultiHandDetect() {
        return nativeNeedMultiHandDetect(nativeInstance);
    }

    /**
     * 需要 Body 资源管理。
     *
     * @return 是否需要
     */
    public boolean needBodyDetect() {
        return nativeNeedBodyDetect(nativeInstance);
    }

    /**
     * 需要 Head Segment 资源管理。
     *
     * @return 是否需要
     */
    public boolean needHeadSegment() {
        return nativeNeedHeadSegment(nativeInstance);
    }

    /**
     * 需要 Hair Segment 资源管理。
     *
     * @return 是否需要
     */
    public boolean needHairSegment()
    {
        return nativeNeedHairSegment(nativeInstance);
    }

    /**
     * 需要 Sky Segment 资源管理。
     *
     * @return 是否需要
     */
    public boolean needSkySegment()
    {
        return nativeNeedSkySegment(nativeInstance);
    }

    /**
     * 需要 Body Segment 资源管理。
     *
     * @return 是否需要
     */
    public boolean needBodySegment()
    {
        return nativeNeedBodySegment(nativeInstance);
    }
    /**
     * 需要 Shoulder 资源管理。
     *
     * @return 是否需要
     */
    public boolean needShoulderDetect() {
        return nativeNeedShoulderDetect(nativeInstance);
    }

    /**
     * 需要 Neck 资源管理。
     *
     * @return 是否需要
     */
    public boolean needNeckDetect() {
        return nativeNeedNeckDetect(nativeInstance);
    }

    /**
     * 需要 Ear 资源管理。
     *
     * @return 是否需要
     */
    public boolean needEarDetect() {
        return nativeNeedEarDetect(nativeInstance);
    }

    /**
     * 需要 Race 检测
     *
     * @return 是否需要
     */
    public boolean needRaceDetect() {
        return nativeNeedRaceDetect(nativeInstance);
    }

    /**
     * 需要 Age 检测
     *
     * @return 是否需要
     */
    public boolean needAgeDetect() {
        return nativeNeedAgeDetect(nativeInstance);
    }

    /**
     * 需要 Gender 检测
     *
     * @return 是否需要
     */
    public boolean needGenderDetect() {
        return nativeNeedGenderDetect(nativeInstance);
    }

    /**
     * 需要 Animal 资源管理
     *
     * @return 是否需要
     */
    public boolean needMivoRio() {
        return nativeNeedMivoRio(nativeInstance);
    }

    /**
     * 需要 Face 资源管理。
     *
     * @return 是否需要
     */
    public boolean needFaceDetect() {
        return nativeNeedFaceDetect(nativeInstance);
    }

    /**
     * 需要 Slam 资源管理。
     *
     * @return 是否需要
     */
    public boolean needSlamPlaneDetect() {
        // The two SLAM queries are separate: the plane and matrix requirements are asked for
        // independently.
        return nativeNeedSlamPlaneDetect(nativeInstance);
    }

    /**
     * 需要 SlamMatrix 资源管理。
     *
     * @return 是否需要
     */
    public boolean needSlamMatrixDetect() {
        return nativeNeedSlamMatrixDetect(nativeInstance);
    }
    /**
     * 设置SLAM数据源
     */
    public void setSlamDataSource(int dataType) {
        // dataType takes a SlamSourceEnum code and is not range-checked here.
        nativeSetSlamDataSource(nativeInstance, dataType);
    }

    /**
     * 记录Slam视图矩阵
     */
    public void setSlamViewMatrix(float[] matrix) {
        // The matrix array goes to native code as given. Its length and element order are not
        // checked in this class.
        nativeSetSlamViewMatrix(nativeInstance, matrix);
    }

    /**
     * 记录Slam投影矩阵
     */
    public void setSlamProjectMatrix(float[] matrix) {
        // Same as setSlamViewMatrix: the array is neither validated nor kept on the Java side.
        nativeSetSlamProjectMatrix(nativeInstance, matrix);
    }

    /**
     * 需要 CustomImageData 资源管理。
     *
     * @return 是否需要
     */
    public boolean needCustomImageData() {
        return nativeNeedCustomImageData(nativeInstance);
    }

    /**
     * 需要 Face3DReconstructor 资源管理。
     *
     * @return 是否需要
     */
    public boolean needFace3DReconstructor() {
        return nativeNeedFace3DReconstructor(nativeInstance);
    }

    /**
     * 需要 EmotionDetect 资源管理。
     *
     * @return 是否需要
     */
    public boolean needEmotionDetect() {
        return nativeNeedEmotionDetect(nativeInstance);
    }

    /**
     * 是否需要原图数据
     *
     * @return 是否需要
     */
    public boolean needOriginImageRgbaData() {
        // The same need-flag pattern as the others. A true result tells the caller to supply
        // original image data through one of the setSourceImageData methods.
        return nativeNeedOriginImageRgbaData(nativeInstance);
    }

    /**
     * 需要 GyroscopeQuaternionData 陀螺仪四元数信息。
     *
     * @return 是否需要
     */
    public boolean needGyroscopeQuaternionData() {
        // When this returns true, the caller feeds values through setGyroscopeQuaternionData.
        return nativeNeedGyroscopeQuaternionData(nativeInstance);
    }

    /**
     * 需要 FacePosEstimator 资源管理 （3D姿态预估）。
     *
     * @return 是否需要
     */
    public boolean needFacePosEstimator() {
        return nativeNeedFacePosEstimator(nativeInstance);
    }

    /**
     * Generic form of the need* queries, keyed by an int data type that this class does not
     * define.
     */
    public boolean needDataRequireType(int dataType) {
        return nativeNeedDataRequireType(nativeInstance, dataType);
    }

    /**
     * 设置 预览图片长和宽。
     *
     * @param width  预览图片 宽
     * @param height 预览图片 高
     */
    public void setPreviewSize(int width, int height) {
        // Both makeupAdvancedInitialOnImageLoaded variants also call this, so they overwrite any
        // earlier size with their preview dimensions.
        nativeSetPreviewSize(nativeInstance, width, height);
    }

    /**
     * 设置陀螺仪四元数信息
     */
    public void setGyroscopeQuaternionData(float x, float y, float z, float w) {
        // The components go to native code in x, y, z, w order, exactly as the parameters list
        // them.
        nativeSetGyroscopeQuaternionData(nativeInstance, x, y, z, w);
    }

    /**
     * 播放音乐。
     */
    public void playMusic() {
        nativePlayMusic(nativeInstance);
    }

    /**
     * 暂停音乐。
     */
    public void pauseMusic() {
        nativePauseMusic(nativeInstance);
    }
    /**
     *  停止播放音乐。
     */
    public void stopMusic() {
        nativeStopMusic(nativeInstance);
    }
    /**
     * 缓存音乐状态。
     */
    public void cacheMusicState() {
        // Pairs with resumeMusicState. This class keeps no music state itself, so the cached state
        // exists only on the native side.
        nativeCacheMusicState(nativeInstance);
    }

    /**
     * 恢复音乐状态。
     */
    public void resumeMusicState() {
        nativeResumeMusicState(nativeInstance);
    }

    /**
     * 设置音乐声音大小。
     */
    public void setMusicVolume(float volume) {
        // volume is passed without clamping.
        nativeSetMusicVolume(nativeInstance, volume);
    }

    /**
     * 设置是否开启背景音乐。
     */
    public void setMusicEnable(boolean enable) {
        // An independent switch that does not call play or stop.
        nativeSetMusicEnable(nativeInstance, enable);
    }

    /**
     * 设置设备翻转情况。
     *
     * @param orientationType 手机翻转方式
     */
    public void setDeviceOrientationType(int orientationType) {
        // orientationType takes a DeviceOrientationEnum code from 1 to 8, and no range check
        // happens here.
        nativeSetDeviceOrientationType(nativeInstance, orientationType);
    }

    public void setDeviceIsFrontCamera(boolean isFrontCamera){
        // Sets the camera facing independently of the orientation code, even though the
        // orientation codes also have front and back groups.
        nativeSetDeviceIsFrontCamera(nativeInstance, isFrontCamera);
    }
    /**
     * 设置外部帧间隔时间。
     */
    public void setOutsideDeltaTime(float deltaTime) {
        // The delta is passed as a float exactly as given.
        nativeSetOutsideDeltaTime(nativeInstance, deltaTime);
    }

    /**
     * 设置当前设备的物理分辨率。
     */
    public void setDevicePhysicPixel(int devicePhysicWidth, int devicePhysicHeight) {
        // The physical, logical, preview-resolution and view sizes are each set by an independent
        // native call. This class neither stores them nor checks them against one another or
        // against setPreviewSize.
        nativeSetDevicePhysicPixel(nativeInstance, devicePhysicWidth, devicePhysicHeight);
    }

    /**
     * 设置当前设备的逻辑分辨率。
     */
    public void setDeviceLogicPixel(int deviceLogicWidth, int deviceLogicHeight) {
        nativeSetDeviceLogicPixel(nativeInstance, deviceLogicWidth, deviceLogicHeight);
    }

    /**
     * Separate from setPreviewSize, which uses its own native call.
     */
    public void setPreviewResolution(int previewResWidth, int previewResHeight) {
        nativeSetPreviewResolution(nativeInstance, previewResWidth, previewResHeight);
    }

    public void setViewSize(int viewWidth, int viewHeight) {
        nativeSetViewSize(nativeInstance, viewWidth, viewHeight);
    }

    public void setExternalTrigger(String key, boolean trigger) {
        // key is forwarded unchanged, and no check is made here against getExternalTriggerKey.
        nativeSetExternalTrigger(nativeInstance, key, trigger);
    }

    public String[] getExternalTriggerKey() {
        // Returns the native array directly, with no copy and no replacement of null.
        return nativeGetExternalTriggerKey(nativeInstance);
    }

    /**
     * 设置 有效区域 矩形。
     */
    public void setValidRect(int x, int y, int width, int height, int base_width, int base_height) {
        // All six ints are forwarded unchanged. Nothing here checks that the rectangle fits inside
        // base_width by base_height.
        nativeSetValidRect(nativeInstance, x, y, width, height, base_width, base_height);
    }

    /**
     * 更新缓存数据。
     */
    public void updateCacheData() {
        // Takes no arguments: whatever it refreshes is kept on the native side.
        nativeUpdateCacheData(nativeInstance);
    }

    /**
     * 按顺序切换每张脸的妆容
     */
    public void changeEachFaceMakeupByOrder() {
        // Each call runs one native step, and this class keeps no count of steps.
        nativeChangeEachFaceMakeupByOrder(nativeInstance);
    }

    /**
     * 设置触摸开始的点。
     */
    public void onTouchBegin(float touchPosX, float touchPosY, int pointerIndex) {
        // Coordinates are forwarded as given, with no conversion to view or preview space here.
        // pointerIndex separates simultaneous touches, so begin, move and end for one finger carry
        // the same index.
        nativeOnTouchBegin(nativeInstance, touchPosX, touchPosY, pointerIndex);
    }

    /**
     * 设置触摸移动的点。
     */
    public void onTouchMove(float touchPosX, float touchPosY, int pointerIndex) {
        nativeOnTouchMove(nativeInstance, touchPosX, touchPosY, pointerIndex);
    }

    /**
     * 设置触摸结束的点。
     */
    public void onTouchEnd(float touchPosX, float touchPosY, int pointerIndex) {
        nativeOnTouchEnd(nativeInstance, touchPosX, touchPosY, pointerIndex);
    }

    /**
     * 设置原始图片数据
     */
    @Deprecated
    public void setSourceImageData(byte[] originalImageData, int originalImageWidth, int originalImageHeight, int customOriginalImageWidth, int customOriginalImageHeight, int imagePixelFormat) {
        // A byte array variant with no direct-buffer requirement. The ByteBuffer variant below
        // adds the extra RGBA and YUV buffers.
        nativeSetSourceImageData(nativeInstance, originalImageData, originalImageWidth, originalImageHeight, customOriginalImageWidth, customOriginalImageHeight, imagePixelFormat);
    }

    public void setSourceImageDataWithByteBuffer(ByteBuffer originalImageData, int originalImageWidth, int originalImageHeight, int customOriginalImageWidth, int customOriginalImageHeight,
                                                 int imagePixelFormat, ByteBuffer originalRGBABuffer, ByteBuffer originalYUVBuffer) {
        // The direct-buffer check applies to originalImageData only. Null passes and a heap buffer
        // throws before any native call, while originalRGBABuffer and originalYUVBuffer are
        // forwarded without a check here.
        if (originalImageData != null && !originalImageData.isDirect()) {
            throw new IllegalArgumentException("source rgba data must be DirectByteBuffer.");
        }
        nativeSetSourceImageDataWithByteBuffer(nativeInstance, originalImageData, originalImageWidth, originalImageHeight, customOriginalImageWidth, customOriginalImageHeight, imagePixelFormat, originalRGBABuffer, originalYUVBuffer);
    }

    /**
     * 设置预览图片数据。
     */
    public void setPreviewGrayData(byte[] previewGrayData, int width, int height, int bytePerRow, int imagePixelFormat) {
        // bytePerRow allows rows wider than width. For example, a 720-pixel gray row padded to 768
        // bytes is passed with width 720 and bytePerRow 768.
        nativeSetPreviewGrayData(nativeInstance, previewGrayData, width, height, bytePerRow, imagePixelFormat);
    }

    public void setPreviewGrayDataWithByteBuffer(ByteBuffer previewGrayData, int width, int height, int bytePerRow, int imagePixelFormat) {
        // Null is allowed, but a heap buffer throws IllegalArgumentException before native code is
        // reached.
        if (previewGrayData != null && !previewGrayData.isDirect()) {
            throw new IllegalArgumentException("preview gray data must be DirectByteBuffer.");
        }
        nativeSetPreviewGrayDataWithByteBuffer(nativeInstance, previewGrayData, width, height, bytePerRow, imagePixelFormat);
    }

    /**
     * 发送外界的文本信息。
     */
    public void postMessage(String key, String value) {
        // Key and value strings go to a static native method that selects the instance by the
        // handle alone.
        nativePostMessage(nativeInstance, key, value);
    }

    /**
     * 设置是否处理触发
     */
    public void setProcessTrigger(boolean processTrigger) {
        // Only the flag is sent. The return value of getResult is read separately.
        nativeSetProcessTrigger(nativeInstance, processTrigger);
    }

    /**
     * 获取当前运行结果（整体是否有脸）
     *
     * @see TotalFaceStateEnum
     */
    public int getTotalFaceState() {
        // Returns one of the TotalFaceStateEnum codes as native code reports it.
        return nativeGetTotalFaceState(nativeInstance);
    }

    /**
     * 获取运行结果
     */
    public int getResult() {
        // Returns the native int unchanged. This class defines no codes for it.
        return nativeGetResult(nativeInstance);
    }

    /**
     * 设置回调对象
     */
    public void setCallbackObject(ARKernelCallback customCallback) {
        // This class keeps no reference to the callback itself. clearCallbackObject is the
        // matching native call that clears it.
        nativeSetCallbackObject(nativeInstance, customCallback);
    }

    /**
     * 设置部件回调对象
     */
    public void setCallbackPartCallbackObject(ARKernelCallbackPartCallback customCallback) {
        nativeSetCallbackPartCallbackObject(nativeInstance, customCallback);
    }


    /**
     * 清除回调对象
     */
    public void clearCallbackObject() {
        // Clears only the general callback. The part callback has its own clear method below.
        nativeClearCallbackObject(nativeInstance);
    }

    public void clearCallbackPartCallbackObject() {
        nativeClearCallbackPartCallbackObject(nativeInstance);
    }


    //////////////////////////////////////////////////////////////////////
    //////////                   复原接口                         //////////
    //////////////////////////////////////////////////////////////////////

    /**
     * 开始录制。
     */
    public void startRecord() {
        // Starts recording, which the undo calls below then work with.
        nativeStartRecord(nativeInstance);
    }

    /**
     * 停止录制。
     */
    public void stopRecord() {
        nativeStopRecord(nativeInstance);
    }

    /**
     * 撤销全部绘制
     */
    public void undoDrawForAll() {
        // Both undo calls use static natives that still select the instance by the handle.
        nativeUndoDrawForAll(nativeInstance);
    }

    /**
     * 撤销一次绘制
     */
    public void undoDrawForOnce() {
        nativeUndoDrawForOnce(nativeInstance);
    }

    /**
     * 当进程活动状态改变。
     *
     * @param isActive 状态，见 StateChangeEnum。
     */
    public void stateChange(int isActive) {
        // isActive is a StateChangeEnum code, where 0 is active and 1 inactive, despite its
        // boolean-sounding name.
        nativeStateChange(nativeInstance, isActive);
    }

    //////////////////////////////////////////////////////////////////////
    //////////                   面部接口                         //////////
    //////////////////////////////////////////////////////////////////////

    /**
     * 获取面部数据。
     */
    public void getNativeFaceData(ARKernelFaceInterfaceJNI nativeFaceData) {
        // Although named as a read, it has the same shape as the set methods: the wrapper's handle
        // is the only link to native code, and nothing is returned in Java.
        nativeGetNativeFaceData(nativeInstance, nativeFaceData.getNativeInstance());
    }

    /**
     * 设置动物数据。
     */
    public void setNativeAnimalData(ARKernelAnimalInterfaceJNI nativeAnimalData) {
        nativeSetNativeAnimalData(nativeInstance, nativeAnimalData.getNativeInstance());
    }

    /**
     * 获取 ARKernelPartControlInterfaceJNI 信息。 Part 操作。
     */
    public ARKernelPartControlInterfaceJNI[] getLoadedPartControl() {
        // Returns the cached array itself, not a copy. Callers share it and see wrappers pointed
        // at new handles in place after a same-count reload. A count change replaces it with a new
        // array that earlier callers do not see.
        return mLoadedParts;
    }

    /**
     * 获取当前妆容数量
     */
    public int getCurrentMakeupCount() {
        // The count comes straight from native code and is not cached here.
        return nativeGetCurrentMakeupCount(nativeInstance);
    }

    /**
     * 外界修改面部脸型。
     */
    public void setNativeRTModifyFaceData(ARKernelFaceInterfaceJNI nativeRTModifyFaceData) {
        // Like every set*Data method here, it passes only the wrapper's handle. A null wrapper
        // throws NullPointerException before the native call.
        nativeSetNativeRTModifyFaceData(nativeInstance, nativeRTModifyFaceData.getNativeInstance());
    }

    public void setNativeFaceData(ARKernelFaceInterfaceJNI nativeFaceData) {
        nativeSetNativeFaceData(nativeInstance, nativeFaceData.getNativeInstance());
    }

    /**
     * 设置 2D 重建数据。
     */
    public void setNativeFace2DReconstructorData(ARKernelFace2DReconstructorInterfaceJNI nativeFace2DRTModifyData) {
        // The 2D and 3D reconstructor data are set by separate native calls, and each takes only
        // its wrapper's handle.
        nativeSetNativeFace2DReconstructorData(nativeInstance, nativeFace2DRTModifyData.getNativeInstance());
    }

    /**
     * 设置 3D 重建数据。
     */
    public void setNativeFace3DReconstructorData(ARKernelFace3DReconstructorInterfaceJNI nativeFace3DRTModifyData) {
        nativeSetNativeFace3DReconstructorData(nativeInstance, nativeFace3DRTModifyData.getNativeInstance());
    }

    /**
     * 设置 ARKernelBodyInterfaceJNI 数据信息。
     */
    public void setNativeBodyData(ARKernelBodyInterfaceJNI nativeBodyData) {
        nativeSetNativeBodyData(nativeInstance, nativeBodyData.getNativeInstance());
    }

    /**
     * 设置 ARKernelFoodInterfaceJNI 数据信息。
     */
    public void setNativeFoodData(ARKernelFoodInterfaceJNI nativeFoodData) {
        nativeSetNativeFoodData(nativeInstance, nativeFoodData.getNativeInstance());
    }

    /**
     * 设置 ARKernelHandInterfaceJNI 数据信息。
     */
    public void setNativeHandData(ARKernelHandInterfaceJNI nativeHandData) {
        nativeSetNativeHandData(nativeInstance, nativeHandData.getNativeInstance());
    }

    /**
     * 图片加载后初始化高级美妆。
     */
    public void makeupAdvancedInitialOnImageLoaded(byte[] previewImageData, int previewWidth, int previewHeight, byte[] previewGrayData, int grayWidth, int grayHeight, ARKernelFaceInterfaceJNI faceData) {
        setPreviewSize(previewWidth, previewHeight);
        setNativeFaceData(faceData);
        // The preview size and face data are set first, so they are already in place when the
        // native initialization runs with the image buffers.
        nativeMakeupAdvancedInitialOnImageLoaded(nativeInstance, previewImageData, previewWidth, previewHeight, previewGrayData, grayWidth, grayHeight);
    }

    public void makeupAdvancedInitialOnImageLoadedWithByteBuffer(ByteBuffer previewImageData, int previewWidth, int previewHeight, ByteBuffer previewGrayData, int grayWidth, int grayHeight,
                                                                 ARKernelFaceInterfaceJNI faceData) {
        // Both buffers may be null, but any non-null buffer must be direct. The exception messages
        // name the buffers originalImage and skinImage.
        if (previewImageData != null && !previewImageData.isDirect()) {
            throw new IllegalArgumentException("originalImage must be DirectByteBuffer.");
        }
        if (previewGrayData != null && !previewGrayData.isDirect()) {
            throw new IllegalArgumentException("skinImage must be DirectByteBuffer.");
        }
        // Same order as the byte array variant: preview size and face data first, then the native
        // initialization.
        setPreviewSize(previewWidth, previewHeight);
        setNativeFaceData(faceData);
        // The gray format is fixed at 4 here whatever the caller's buffer holds, while the byte
        // array variant passes no format at all.
        nativeMakeupAdvancedInitialOnImageLoadedWithByteBuffer(nativeInstance, previewImageData, previewWidth, previewHeight, previewGrayData, grayWidth, grayHeight, 4);
    }

    /**
     * 设置头部遮罩数据
     */
    public void setHeadSegmentMask(int data, int width, int height, float modifyMinY, float modifyMaxY, float intersectRatio, float appearRaito) {
        // The mask arrives as a single int together with its width and height, not as pixel bytes.
        // The four float arguments are forwarded unchanged.
        nativeSetHeadSegmentMask(nativeInstance, data, width, height, modifyMinY, modifyMaxY, intersectRatio, appearRaito);
    }

    /**
     * 设置头发遮罩数据
     */
    public void setHairSegmentMask(int data, int width, int height)
    {
        // The hair, sky, body and eraser masks all take an int plus a size, and each goes to its
        // own native call.
        nativeSetHairSegmentMask(nativeInstance, data, width, height);
    }

    /**
     * 设置天空遮罩数据
     */
    public void setSkySegmentMask(int data, int width, int height)
    {
        nativeSetSkySegmentMask(nativeInstance, data, width, height);
    }

    /** 设置Body分割遮罩 */
    public void setBodySegmentMask(int data, int width, int height)
    {
        nativeSetBodySegmentMask(nativeInstance, data, width, height);
    }

    /**
     * 设置橡皮遮罩数据
     */
    public void setEraserSegmentMask(int data, int width, int height)
    {
        nativeSetEraserSegmentMask(nativeInstance, data, width, height);
    }

    /**
     * 设置是否开启高级美妆。
     */
    public void setIsEnableMakeupAdvanced(boolean isEnableMakeupAdvanced) {
        // Only the flag is forwarded. The makeupAdvancedInitialOnImageLoaded methods are separate
        // calls.
        nativeSetIsEnableMakeupAdvanced(nativeInstance, isEnableMakeupAdvanced);
    }

    /**
     * 绘制舞台数据。
     *
     * @param viewWidth  视觉画面 宽
     * @param viewHeight 视觉画面 高
     * @param x          视觉画面 x
     * @param y          视觉画面 y
     * @param width      视觉画面 宽
     * @param height     视觉画面 高
     */
    public boolean onDrawFrame(int viewWidth, int viewHeight, int x, int y, int width, int height) {
        // Renders using the inputs supplied since the last frame and returns the native boolean
        // unchanged.
        return nativeOnDrawFrame(nativeInstance, viewWidth, viewHeight, x, y, width, height);
    }

    public void setAllVisiblePartsAlpha(float alpha) {
        // alpha is forwarded without clamping to any range.
        nativeSetAllPartsAlpha(nativeInstance, alpha);
    }

    public void enableFaceLiftSwapFacePoint(boolean isEnable) {
        nativeEnableFaceLiftSwapFacePoint(nativeInstance, isEnable);
    }

    public void setInternalTimerType(int timerType) {
        // timerType takes an InternalTimerEnum code.
        nativeSetInternalTimerType(nativeInstance, timerType);
    }

    @Deprecated
    public void stopCameraPreview() {
        // Deprecated alongside startCameraPreview. It still forwards to native code.
        nativeStopCameraPreview(nativeInstance);
    }

    public  void setCurrentRenderIsComplicated(boolean isComplicated) {
        // Each of these render-mode flags is a separate native call.
        nativeSetCurrentRenderIsComplicated(nativeInstance, isComplicated);
    }

    public  void setCurrentRenderIsForImageCapture(boolean isForCapture) {
        nativeSetCurrentRenderIsForImageCapture(nativeInstance, isForCapture);
    }

    public void setARCoreAugmentedFaceData(FloatBuffer[] vertices, FloatBuffer[] normalBuffers, FloatBuffer[] uvBuffers, ShortBuffer[] faceTriangleIndices, float[] modelViewMatrix, int requestedFaceCount) {
        // The four buffer arrays, the matrix and requestedFaceCount are forwarded as given to a
        // static native method that selects the instance by handle.
        nativeSetARCoreAugmentedFaceData(nativeInstance, vertices, normalBuffers, uvBuffers, faceTriangleIndices, modelViewMatrix, requestedFaceCount);
    }

    public  void setIsSyncToTextureOut(boolean isSync) {
        // A plain flag forward.
        nativeSetIsSyncToTextureOut(nativeInstance, isSync);
    }

    public void setNativeVoiceData(ARKernelVoiceInterfaceJNI nativeVoiceData) {
        // Same handle-only pattern as the other data setters, so a null wrapper throws before
        // native code runs.
        nativeSetNativeVoiceData(nativeInstance, nativeVoiceData.getNativeInstance());
    }

    public void setNativeShoulderData(ARKernelShoulderInterfaceJNI nativeShoulderData) {
        nativeSetNativeShoulderData(nativeInstance, nativeShoulderData.getNativeInstance());
    }

    public void initializeWithNoOpenGLContext()
    {
        // Alternative to initialize for setups without an OpenGL context.
        nativeInitializeWithNoOpenGLContext(nativeInstance);
    }

    public void setCustomImageData(int texId, int width, int height)
    {
        // texId, width and height are forwarded as given. needCustomImageData reports whether this
        // input is required.
        nativeSetCustomImageData(nativeInstance, texId, width, height);
    }

    public void releaseGameplay()
    {
        // Calls only the native release for gameplay. The handle and mLoadedParts are left
        // unchanged.
        nativeReleaseGameplay(nativeInstance);
    }

    @Deprecated
    public void startCameraPreview() {
        nativeStartCameraPreview(nativeInstance);
    }

    public void release() {
        // Calls the native release but leaves nativeInstance set. finalize later passes the same
        // handle to nativeDestroyInstance.
        nativeRelease(nativeInstance);
    }

    // ARCore
    private static native void nativeSetARCoreAugmentedFaceData(long nativeInstance, FloatBuffer[] vertices, FloatBuffer[] normalBuffers, FloatBuffer[] uvBuffers, ShortBuffer[] faceTriangleIndices, float[] modelViewMatrix, int requestedFaceCount);


    // Instance functions.
    private native long nativeCreateInstance();

    /**
     * Called only from finalize.
     */
    private native void nativeDestroyInstance(long nativeInstance);

    private native void nativeInitialize(long nativeInstance);

    /**
     * The native side behind the deprecated byte array setSourceImageData.
     */
    private native void nativeSetSourceImageData(long nativeInstance, byte[] sourceImageData, int originalImageWidth, int originalImageHeight, int customOriginalImageWidth, int customOriginalImageHeight, int imagePixelFormat);

    private native void nativeSetSourceImageDataWithByteBuffer(long nativeInstance, ByteBuffer sourceImageData, int originalImageWidth, int originalImageHeight, int customOriginalImageWidth,
                                                              int customOriginalImageHeight, int imagePixelFormat, ByteBuffer originalRGBABufferData, ByteBuffer originalYUVBufferData);

    private native void nativeSetPreviewGrayData(long nativeInstance, byte[] previewGrayData, int width, int height, int bytePerRow, int imagePixelFormat);

    private native void nativeSetPreviewGrayDataWithByteBuffer(long nativeInstance, ByteBuffer previewGrayData, int width, int height, int bytePerRow, int imagePixelFormat);

    /**
     * Called only from release.
     */
    private native void nativeRelease(long nativeInstance);

    private native void nativeStartCameraPreview(long nativeInstance);

    private native void nativeStopCameraPreview(long nativeInstance);

    private native void nativeSetIsSyncToTextureOut(long nativeInstance, boolean isSync);


    private native void nativeSetMusicEnable(long nativeInstance, boolean enable);

    private native void nativePlayMusic(long nativeInstance);

    private native void nativePauseMusic(long nativeInstance);

    private native void nativeStopMusic(long nativeInstance);

    private native void nativeCacheMusicState(long nativeInstance);

    private native void nativeResumeMusicState(long nativeInstance);

    private native void nativeSetMusicVolume(long nativeInstance, float volume);

    private native void nativeSetProcessTrigger(long nativeInstance, boolean processTrigger);

    private native void nativeSetOutsideDeltaTime(long nativeInstance, float deltaTime);

    private native void nativeSetDeviceIsFrontCamera(long nativeInstance, boolean isFrontCamera);

    private native void nativeSetDevicePhysicPixel(long nativeInstance, int devicePhysicWidth, int devicePhysicHeight);

    private native void nativeSetDeviceLogicPixel(long nativeInstance, int deviceLogicWidth, int deviceLogicHeight);


    private native void nativeSetPreviewResolution(long nativeInstance, int previewResWidth, int previewResHeight);

    private native void nativeSetViewSize(long nativeInstance, int viewWidth, int viewHeight);

    private native void nativeSetExternalTrigger(long nativeInstance, String key, boolean trigger);

    private native String[] nativeGetExternalTriggerKey(long nativeInstance);

    private native void nativeSetValidRect(long nativeInstance, int x, int y, int width, int height, int base_width, int base_height);

    private native void nativeUpdateCacheData(long nativeInstance);

    private native void nativeChangeEachFaceMakeupByOrder(long nativeInstance);

    private native void nativeOnTouchBegin(long nativeInstance, float touchPosX, float touchPosY, int pointerIndex);

    private native void nativeOnTouchMove(long nativeInstance, float touchPosX, float touchPosY, int pointerIndex);

    private native void nativeOnTouchEnd(long nativeInstance, float touchPosX, float touchPosY, int pointerIndex);

    /**
     * Static natives such as this one are bound without a Java object, so only the handle argument
     * selects the instance.
     */
    private static native void nativePostMessage(long nativeInstance, String key, String value);

    private native void nativeStartRecord(long nativeInstance);

    private native void nativeStopRecord(long nativeInstance);

    /**
     * Both undo natives are static and rely on the handle alone.
     */
    private static native void nativeUndoDrawForAll(long nativeInstance);

    private static native void nativeUndoDrawForOnce(long nativeInstance);

    private native void nativeStateChange(long nativeInstance, int isActive);

    private native void nativeSetSlamDataSource(long nativeInstance, int dataSource);

    private native void nativeSetSlamViewMatrix(long nativeInstance, float[] viewMat);

    private native void nativeSetSlamProjectMatrix(long nativeInstance, float[] projectMat);

    private native void nativeSetGyroscopeQuaternionData(long nativeInstance, float x, float y, float z, float w);

    private native void nativeSetHeadSegmentMask(long nativeInstance, int data, int width, int height, float modifyMinY, float modifyMaxY, float intersectRatio, float appearRaito);

    private native void nativeSetHairSegmentMask(long nativeInstance, int data, int width, int height);

    private native void nativeSetSkySegmentMask(long nativeInstance, int data, int width, int height);

    private native void nativeSetBodySegmentMask(long nativeInstance, int data, int width, int height);

    private native void nativeSetEraserSegmentMask(long nativeInstance, int data, int width, int height);


    private native void nativeGetNativeFaceData(long nativeInstance, long nativeFaceDataPtr);

    private native void nativeSetNativeAnimalData(long nativeInstance, long nativeAnimalDataPtr);

    /**
     * Static, like the other handle-only natives.
     */
    private static native void nativeEnableFaceLiftSwapFacePoint(long nativeInstance, boolean isEnable);

    private native void nativeSetNativeBodyData(long nativeInstance, long nativeBodyDataPtr);

    private native boolean nativeNeedTouchListener(long nativeInstance);

    private native boolean nativeNeedFaceDetect(long nativeInstance);

    private native boolean nativeNeedMivoRio(long nativeInstance);

    private native boolean nativeNeedBodyDetect(long nativeInstance);

    private native boolean nativeNeedSlamPlaneDetect(long nativeInstance);

    private native boolean nativeNeedSlamMatrixDetect(long nativeInstance);

    private native boolean nativeNeedCustomImageData(long nativeInstance);

    private native boolean nativeNeedFace3DReconstructor(long nativeInstance);

    private native boolean nativeNeedEmotionDetect(long nativeInstance);

    private native boolean nativeNeedOriginImageRgbaData(long nativeInstance);

    private native boolean nativeNeedGyroscopeQuaternionData(long nativeInstance);

    private native boolean nativeNeedFacePosEstimator(long nativeInstance);

    /**
     * Backs needDataRequireType, passing the data type code through unchanged.
     */
    private native boolean nativeNeedDataRequireType(long nativeInstance, int dataType);

    private native boolean nativeNeedRaceDetect(long nativeInstance);

    private native boolean nativeNeedAgeDetect(long nativeInstance);

    private native boolean nativeNeedGenderDetect(long nativeInstance);

    /**
     * The byte array variant has no gray format parameter, unlike the ByteBuffer variant below.
     */
    private native void nativeMakeupAdvancedInitialOnImageLoaded(long nativeInstance, byte[] previewImageData, int previewWidth, int previewHeight, byte[] previewGrayData, int grayWidth, int grayHeight);

    private native void nativeMakeupAdvancedInitialOnImageLoadedWithByteBuffer(long nativeInstance, ByteBuffer previewImageData, int previewWidth, int previewHeight, ByteBuffer previewGrayData,
                                                                              int grayWidth, int grayHeight, int previewGrayFormat);

    private native boolean nativeOnDrawFrame(long nativeInstance, int viewWidth, int viewHeight, int x, int y, int width, int height);

    private native String nativeGenConfigJSONBuffer(long nativeInstance);

    /**
     * Lock and unlock are called only from getErrorCache, always as a pair around the read.
     */
    private native void nativeErrorCacheLock(long nativeInstance);

    private native void nativeErrorCacheUnlock(long nativeInstance);

    /**
     * getErrorCache handles a null result from this as well as an array.
     */
    private native long[] nativeGetErrorCache(long nativeInstance);

    private native boolean nativeHasErrorCache(long nativeInstance);

    private native void nativeClearErrorCache(long nativeInstance);

    private native void nativeOpenErrorService(long nativeInstance, boolean isOpen);

    /**
     * Static, so only the handle selects the instance.
     */
    private static native void nativeUseCurrentContext(long nativeInstance);


    // Arkernel get data functions.
    private native void nativeSetNativeFaceData(long nativeInstance, long nativeFaceDataPtr);

    private native void nativeSetNativeRTModifyFaceData(long nativeInstance, long nativeRTModifyFaceDataPtr);

    private native void nativeSetNativeFoodData(long nativeInstance, long nativeFoodDataPtr);

    private native void nativeSetNativeHandData(long nativeInstance, long nativeHandDataPtr);

    private native void nativeSetNativeShoulderData(long nativeInstance, long nativeShoulderDataPtr);

    private native void nativeSetNativeFace2DReconstructorData(long nativeInstance, long nativeFace2DReconstructorDataPtr);

    private native void nativeSetNativeFace3DReconstructorData(long nativeInstance, long nativeFace3DReconstructorPtr);

    private native void nativeSetNativeVoiceData(long nativeInstance, long nativeVoiceDataPtr);

    /**
     * Returns handles in native order. updateLoadedPartControl reads the length of the result and
     * builds one wrapper per element.
     */
    private native long[] nativeGetLoadedPartControl(long nativeInstance);

    private native int nativeGetCurrentMakeupCount(long nativeInstance);

    private native int nativeGetTotalFaceState(long nativeInstance);

    private native int nativeGetResult(long nativeInstance);

    // AR Layer Control
    private native void nativeSetAllPartsAlpha(long nativeInstance, float alpha);

    private native void nativeSetIsEnableMSAA(long nativeInstance, boolean enableMSAA);

    private native void nativeSetIsEnableMipmap(long nativeInstance, boolean enableMipmap);

    private native void nativeSetIsEnableShaderFramebufferFetch(long nativeInstance, boolean enableFramebufferFetch);

    private native void nativeSetIsEnablePhysics(long nativeInstance, boolean enablePhysics);

    private native boolean nativeIsSupportMSAA(long nativeInstance);

    private native boolean nativeIsSupportMipmap(long nativeInstance);

    private native boolean nativeIsSupportOpenGLES30(long nativeInstance);

    private native boolean nativeIsSupportShaderFramebufferFetch(long nativeInstance);

    private native boolean nativeIsSupportPhysics(long nativeInstance);

    private native void nativeSetIsEnableOpenGLES30(long nativeInstance, boolean enableOpenGLES30);

    private native void nativeSetDeviceOrientationType(long nativeInstance, int deviceOrientationType);

    private native void nativeSetPreviewSize(long nativeInstance, int previewWidth, int previewHeight);

    private native void nativeSetInternalTimerType(long nativeInstance, int timerType);

    private native void nativeSetCurrentRenderIsComplicated(long nativeInstance, boolean isComplicated);

    private native void nativeSetCurrentRenderIsForImageCapture(long nativeInstance, boolean isForCapture);

    private native void nativeSetIsEnableMakeupAdvanced(long nativeInstance, boolean isEnable);


    // Part Control
    private native void nativeInitializeWithNoOpenGLContext(long nativeInstance);

    private native void nativeSetCustomImageData(long nativeInstance, int texId, int width, int height);

    private native void nativeReleaseGameplay(long nativeInstance);

    private native boolean nativeReloadPartDefault(long nativeInstance);

    private native boolean nativeReloadPartControl(long nativeInstance);

    private native boolean nativeLoadPublicParamConfiguration(long nativeInstance, String configPath);

    /**
     * Static, and the callback object is passed together with the handle.
     */
    private static native void nativeSetCallbackObject(long nativeInstance, ARKernelCallback callbackObj);

    private static native void nativeSetCallbackPartCallbackObject(long nativeInstance, ARKernelCallbackPartCallback callbackPartObj);

    /**
     * Static counterparts of the setters, each clearing one kind of callback.
     */
    private static native void nativeClearCallbackObject(long nativeInstance);

    private static native void nativeClearCallbackPartCallbackObject(long nativeInstance);

    /**
     * Shared by both plist parsers. parserConfiguration fills entry, keysDir and score with empty
     * strings and -1.
     */
    private native long nativeParserConfiguration(long nativeInstance, String plistFile, String entry, String keysDir, int score);

    /**
     * Its result's length decides whether parserConfigWithJSONBuffer returns null or an array.
     */
    private native long[] nativeParserConfigWithJSONBuffer(long nativeInstance, String jsonBuffer);

    private native long nativeParserMakeupPartColorConfiguration(long nativeInstance, String plistFile);

    /**
     * Receives the plist content handle taken from the wrapper passed to deleteConfiguration.
     */
    private native void nativeDeleteConfiguration(long nativeInstance, long nativePlistContentPtr);

    private native boolean nativeUnloadPart(long nativeInstance);

    private native long nativeGenCorePlistData(long nativeInstance);

    private native boolean nativeNeedVoiceDetect(long nativeInstance);

    private native boolean nativeNeedFoodDetect(long nativeInstance);

    private native boolean nativeNeedMultiFoodDetect(long nativeInstance);

    private native boolean nativeNeedHandDetect(long nativeInstance);

    private native boolean nativeNeedMultiHandDetect(long nativeInstance);

    private native boolean nativeNeedHandPoseDetect(long nativeInstance);

    private native boolean nativeNeedShoulderDetect(long nativeInstance);

    private native boolean nativeNeedHeadSegment(long nativeInstance);

    private native boolean nativeNeedHairSegment(long nativeInstance);

    private native boolean nativeNeedSkySegment(long nativeInstance);

    private native boolean nativeNeedBodySegment(long nativeInstance);

    private native boolean nativeNeedEarDetect(long nativeInstance);

    private native boolean nativeNeedNeckDetect(long nativeInstance);

    /**
     * Static and handle-driven, like the memory usage query below.
     */
    private static native void nativeEnableMemoryDetect(long nativeInstance, boolean detect);

    /**
     * Backs getMemoryUsage, which returns this value unchanged.
     */
    private static native long nativeGetMemoryUsage(long nativeInstance);
}
