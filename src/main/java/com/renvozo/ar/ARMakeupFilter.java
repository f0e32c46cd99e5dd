/*
 * Applies makeup effects to a still image through the AR kernel that it inherits from
 * ARKernelFilter. Loading an image with initOnImageLoaded or its ByteBuffer variant builds one map
 * per detected face, keyed by makeup type, and hands the pixels and face data to the kernel.
 * loadMakeupConfig parses a material into the map for the current faceIndex and makeupType,
 * replacing the earlier entry. reloadMakeup queues a task on pendingTasks that redoes layers and
 * parameter values, and release deletes every stored configuration before the superclass release.
 * The setters for face index, type, eyebrow color and applyAllTypes must run before the calls that
 * read them.
 */
package com.renvozo.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelFaceInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelPartControlInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelPlistDataInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamCheckControlJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamColorControlJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamControlJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamSliderControlJNI;
import app.bitmap.BitmapUtil;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ARMakeupFilter extends ARKernelFilter {

    /**
     * 美妆类型
     */
    public enum MakeupTypeEnum {
        MAKEUP_TYPE_AUTO,
        MAKEUP_TYPE_MOUTH,
        MAKEUP_TYPE_EYEBROW,
        MAKEUP_TYPE_EYE,
        MAKEUP_TYPE_CHEEK
    }

    /**
     * Type used by loadConfiguration and, when applyAllTypes is false, by applyMakeupParams;
     * starts as mouth.
     */
    private MakeupTypeEnum makeupType = MakeupTypeEnum.MAKEUP_TYPE_MOUTH;
    /**
     * Index into faceMakeupMaps; it must be below the face count of the last image load, or the
     * get calls that read it throw IndexOutOfBoundsException.
     */
    private int faceIndex;
    /**
     * RGBA already scaled to 0..1; it stays null until setEyebrowColor gets a four-element array,
     * and it is read only for eyebrow color controls.
     */
    private float[] eyebrowColor;
    /**
     * One map per detected face, in the order the faces were counted at the last image load; each
     * map holds at most one parsed configuration per makeup type.
     */
    private List<ConcurrentHashMap<MakeupTypeEnum, ARKernelPlistDataInterfaceJNI>> faceMakeupMaps = new LinkedList<>();
    /**
     * Face data container that is created on the first image load, reused after that, and dropped
     * in release.
     */
    private ARKernelFaceInterfaceJNI faceInterface2;
    /**
     * When true, reloadMakeup re-applies parameters for every makeup type instead of only
     * makeupType.
     */
    private boolean applyAllTypes = false;

    public ARMakeupFilter(Context context) {
        super(context);
    }

    @Override
    public void initialize() {
        super.initialize();
        // These calls come after super.initialize(), so they run on the kernel that the base setup
        // uses.
        kernel.loadPublicParamConfiguration("MakeupPublicParamConfiguration.plist");
        kernel.setIsEnableMakeupAdvanced(true);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    /**
     * 重新设置一遍效果
     *
     * @param makeupSwitch 总开关
     */
    public void reloadMakeup(final boolean makeupSwitch) {

        if (!isInitialized()) {
            return;
        }

        // The work is deferred: it runs when pendingTasks is drained, and it uses the makeupSwitch
        // value captured at this call.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // With makeupSwitch false, the parts are unloaded and every stored configuration
                // on every face is marked as applied again, given fresh layers and reloaded. With
                // true, this block is skipped and only parameters are re-applied.
                if (!makeupSwitch) {
                    kernel.unloadPart();
                    // One counter runs across all faces and types and goes up once per part
                    // control. For example, with a two-part mouth material on each of two faces,
                    // face 0's plist gets layer 5 and its parts 5 and 6, and face 1's plist gets 7
                    // and its parts 7 and 8.
                    int layer = 5;
                    for (int i = 0; i < faceMakeupMaps.size(); i++) {
                        ConcurrentHashMap<MakeupTypeEnum, ARKernelPlistDataInterfaceJNI> map = faceMakeupMaps.get(i);
                        if (map == null) {
                            continue;
                        }
                        MakeupTypeEnum[] makeupTypeArray = MakeupTypeEnum.values();

                        for (final MakeupTypeEnum type : makeupTypeArray) {
                            final ARKernelPlistDataInterfaceJNI plistInterface = map.get(type);
                            if (plistInterface == null) {
                                continue;
                            }
                            plistInterface.setApply(true);
                            plistInterface.setLayer(layer);
                            final ARKernelPartControlInterfaceJNI[] partControlInterfaceArray = plistInterface.getPartControl();
                            if (partControlInterfaceArray == null) {
                                continue;
                            }
                            for (int t = 0; t < partControlInterfaceArray.length; t++) {
                                final ARKernelPartControlInterfaceJNI partControlInterface = partControlInterfaceArray[t];
                                partControlInterface.setApply(true);
                                partControlInterface.setPartControlLayer(layer);
                                // Each part is bound to face id i, which is the position of its
                                // map in faceMakeupMaps.
                                partControlInterface.setFaceIDs(new int[]{i});
                                layer++;
                            }
                        }
                    }
                    // The reload comes after every flag, layer and face id is set, so the kernel
                    // receives the whole set at once.
                    kernel.reloadPartControl();
                }

                // Parameters are always applied to the faceIndex map only; with all types, they go
                // in enum order, and types missing from the map are skipped.
                if (!applyAllTypes) {
                    applyMakeupParams(makeupType);
                } else {
                    MakeupTypeEnum[] makeupTypeArray = MakeupTypeEnum.values();
                    for (final MakeupTypeEnum type : makeupTypeArray) {
                        applyMakeupParams(type);
                    }
                }

            }
        };

        // The append is made under queueLock, so it is serialized with any other code that holds
        // that lock around pendingTasks.
        synchronized (queueLock) {
            pendingTasks.add(task);
        }

    }

    /**
     * 清除所有效果
     */
    public void clearAllMakeup() {
        if (!isInitialized()) {
            return;
        }

        // Only the current face is cleared, and the other faces keep their configurations; a type
        // with no entry makes remove do nothing.
        ConcurrentHashMap<MakeupTypeEnum, ARKernelPlistDataInterfaceJNI> map = faceMakeupMaps.get(faceIndex);
        if (map == null) {
            return;
        }
        MakeupTypeEnum[] makeupTypeArray = MakeupTypeEnum.values();
        for (final MakeupTypeEnum type : makeupTypeArray) {
            final ARKernelPlistDataInterfaceJNI plistInterface = map.get(type);
            if (plistInterface != null) {
                kernel.deleteConfiguration(plistInterface);
            }
            map.remove(type);
        }
    }

    /**
     * 清除指定类型效果
     */
    public void clearMakeup(MakeupTypeEnum makeupType) {
        if (!isInitialized()) {
            return;
        }

        // Same as clearAllMakeup but for one type; it deletes the kernel configuration before
        // dropping the map entry.
        ConcurrentHashMap<MakeupTypeEnum, ARKernelPlistDataInterfaceJNI> map = faceMakeupMaps.get(faceIndex);
        if (map == null) {
            return;
        }

        ARKernelPlistDataInterfaceJNI plistInterface = map.get(makeupType);
        if (plistInterface != null) {
            kernel.deleteConfiguration(plistInterface);
        }
        map.remove(makeupType);
    }

    public void setApplyAllTypes(boolean ifApply) {
        applyAllTypes = ifApply;
    }

    private void clearFaceMakeupMaps() {
        // Every configuration is deleted in the kernel before the maps are discarded, so no kernel
        // configuration outlives its map entry.
        for (ConcurrentHashMap<MakeupTypeEnum, ARKernelPlistDataInterfaceJNI> map : faceMakeupMaps) {
            for (ARKernelPlistDataInterfaceJNI plistInterface : map.values()) {
                kernel.deleteConfiguration(plistInterface);
            }
        }
        faceMakeupMaps.clear();
    }

    /**
     * 图片加载后，初始化人脸美妆配置
     *
     * @param image           图片
     * @param mtFaceData      人脸识别数据
     */
    public void initOnImageLoaded(Bitmap image, MTFaceData mtFaceData) {
        // If the image or the face data is null, the call returns before the existing maps are
        // touched.
        if (image == null || mtFaceData == null) {
            return;
        }
        // Maps are replaced even when the pixel conversion below fails, so the face list still
        // matches the new face data.
        clearFaceMakeupMaps();
        int faceNum = mtFaceData.getFaceCounts();
        // One empty map per face; zero faces leaves the list empty, and after that any
        // get(faceIndex) throws.
        for (int i = 0; i < faceNum; i++) {
            ConcurrentHashMap<MakeupTypeEnum, ARKernelPlistDataInterfaceJNI> map = new ConcurrentHashMap<>();
            faceMakeupMaps.add(map);
        }
        byte[] data = BitmapUtil.toByteArray(image);
        if (faceInterface2 == null) {
            faceInterface2 = new ARKernelFaceInterfaceJNI();
        }

        // The kernel is initialized only if the conversion produced bytes; the 0/0 sizes and the
        // null output go with an output image that is not used.
        if (null != data) {

            FaceUtil.fillFaceInterface(mtFaceData, faceInterface2);

            kernel.makeupAdvancedInitialOnImageLoaded(data, image.getWidth(), image.getHeight(), null, 0, 0, faceInterface2);
        }
    }

    /**
     * 图片加载后，初始化人脸美妆配置
     *
     * @param image           输入图片
     * @param imageOut        输出图片
     * @param mtFaceData      人脸识别数据
     */
    public void initOnImageLoadedWithBuffers(Bitmap image, Bitmap imageOut, MTFaceData mtFaceData) {
        if (image == null || mtFaceData == null || imageOut == null) {
            return;
        }
        // The maps are rebuilt first, so the face list matches mtFaceData even if the buffer
        // allocation below fails.
        clearFaceMakeupMaps();
        int faceNum = mtFaceData.getFaceCounts();
        for (int i = 0; i < faceNum; i++) {
            ConcurrentHashMap<MakeupTypeEnum, ARKernelPlistDataInterfaceJNI> map = new ConcurrentHashMap<MakeupTypeEnum, ARKernelPlistDataInterfaceJNI>();
            faceMakeupMaps.add(map);
        }
        ByteBuffer inBuffer = null;
        ByteBuffer outBuffer = null;
        try {
            // Four bytes per pixel, for example 1000×800 gives 3,200,000 bytes. If either
            // allocation throws, the error is swallowed, the buffer stays null and the kernel call
            // below is skipped.
            inBuffer = ByteBuffer.allocateDirect((image.getWidth() * image.getHeight()) * 4);
            outBuffer = ByteBuffer.allocateDirect((imageOut.getWidth() * imageOut.getHeight()) * 4);
        } catch (Throwable e) {
        }

        if (faceInterface2 == null) {
            faceInterface2 = new ARKernelFaceInterfaceJNI();
        }
        if (inBuffer != null && outBuffer != null) {
            image.copyPixelsToBuffer(inBuffer);
            imageOut.copyPixelsToBuffer(outBuffer);

            FaceUtil.fillFaceInterface(mtFaceData, faceInterface2);

            kernel.makeupAdvancedInitialOnImageLoadedWithByteBuffer(inBuffer, image.getWidth(), image.getHeight(), outBuffer, imageOut.getWidth(), imageOut.getHeight(), faceInterface2);

            // clear() only resets position and limit; the direct memory is freed when the buffers
            // are no longer referenced.
            inBuffer.clear();
            outBuffer.clear();
        }
    }

    /**
     * 设置美妆效果，解析素材配置并替换当前类型的配置
     */
    public void loadMakeupConfig(String plistJarPath, String materialId, AlphaCallback alphaCallback) {
        // Turning a null path into an empty one sends loadConfiguration to its removal branch, so
        // a missing path clears the current type for the current face.
        if (plistJarPath == null) {
            plistJarPath = "";
        }
        if (!isInitialized()) {
            return;
        }

        loadConfiguration(plistJarPath, materialId, alphaCallback);
    }

    private void loadConfiguration(String jarpath, String materialId, AlphaCallback alphaCallback) {
        ConcurrentHashMap<MakeupTypeEnum, ARKernelPlistDataInterfaceJNI> map = faceMakeupMaps.get(faceIndex);
        if (map == null) {
            return;
        }

        //覆盖之前的同类配置
        if (!TextUtils.isEmpty(jarpath)) {
            // The last argument is 0 for mouth materials and -1 for all other types.
            ARKernelPlistDataInterfaceJNI plistData = kernel.parserMTDataConfiguration(jarpath, materialId, materialId, makeupType == MakeupTypeEnum.MAKEUP_TYPE_MOUTH ? 0 : -1);
            if (plistData != null) {
                // The old entry is deleted only after the new material has parsed and been
                // prepared, so a parse that returns null keeps going to the removal below instead.
                plistData.prepare();
                ARKernelPlistDataInterfaceJNI old = map.get(makeupType);
                if (old != null) {
                    kernel.deleteConfiguration(old);
                }
                map.put(makeupType, plistData);

                // The default alpha is reported only when a material loaded successfully.
                if (alphaCallback != null) {
                    alphaCallback.onDefaultAlpha(plistData.getDefaultAlpha());
                }
                return;
            }
        }

        // This is reached for an empty path or a failed parse, and any configuration already
        // stored for the type is removed.
        ARKernelPlistDataInterfaceJNI plistInterface = map.get(makeupType);
        if (plistInterface != null) {
            kernel.deleteConfiguration(plistInterface);
        }
        map.remove(makeupType);
    }

    /**
     * Receives the integer default alpha of a material that has just loaded.
     */
    public interface AlphaCallback {
        void onDefaultAlpha(int defaultAlpha);
    }

    public void setEyebrowColor(float[] rgba) {
        // Channels go from 0..255 to 0..1, for example {255, 128, 0, 255} becomes {1.0, 0.502,
        // 0.0, 1.0}; null or any other length is ignored and the previous color stays.
        if (rgba != null && rgba.length == 4) {
            this.eyebrowColor = new float[]{rgba[0] / 255.0f, rgba[1] / 255.0f, rgba[2] / 255.0f, rgba[3] / 255.0f};
        }
    }

    public void setFaceIndex(int faceIndex) {
        this.faceIndex = faceIndex;
    }

    public void setMakeupType(MakeupTypeEnum makeupType) {
        this.makeupType = makeupType;
    }

    /**
     * 释放美妆资源
     */
    @Override
    public void release() {
        // Each configuration of every face is deleted in the kernel before faceInterface2 is
        // dropped and the superclass release runs.
        for (int i = 0; i < faceMakeupMaps.size(); i++) {
            ConcurrentHashMap<MakeupTypeEnum, ARKernelPlistDataInterfaceJNI> map = faceMakeupMaps.get(i);
            if (map == null) {
                continue;
            }
            MakeupTypeEnum[] makeupTypeArray = MakeupTypeEnum.values();

            for (final MakeupTypeEnum type : makeupTypeArray) {
                final ARKernelPlistDataInterfaceJNI plistInterface = map.get(type);
                if (plistInterface == null) {
                    continue;
                }
                kernel.deleteConfiguration(plistInterface);
            }
        }

        faceInterface2 = null;

        super.release();
    }

    /**
     * 根据参数表数据设置滑杆、开关、颜色,并调用dispatch()
     */
    private void applyMakeupParams(MakeupTypeEnum makeupType) {
        if (!isInitialized()) {
            return;
        }
        // Nothing is changed unless the kernel reports a loaded part control, and then only the
        // faceIndex map's entry for the given type is used.
        if (kernel.getLoadedPartControl() != null) {
            ConcurrentHashMap<MakeupTypeEnum, ARKernelPlistDataInterfaceJNI> map = faceMakeupMaps.get(faceIndex);
            if (map == null) {
                return;
            }
            ARKernelPlistDataInterfaceJNI plistInterface = map.get(makeupType);
            if (plistInterface == null) {
                return;
            }

            ARKernelPartControlInterfaceJNI[] partControlInterfaceArray = plistInterface.getPartControl();
            if (partControlInterfaceArray == null) {
                return;
            }

            for (int t = 0; t < partControlInterfaceArray.length; t++) {
                ARKernelPartControlInterfaceJNI partControlInterface = partControlInterfaceArray[t];
                if (partControlInterface == null) {
                    continue;
                }
                ARKernelParamControlJNI[] paramControlInterfaceArray = partControlInterface.getParamControl();
                if (paramControlInterfaceArray == null) {
                    continue;
                }

                for (int p = 0; p < paramControlInterfaceArray.length; p++) {
                    ARKernelParamControlJNI paramControlInterface = paramControlInterfaceArray[p];
                    if (paramControlInterface == null) {
                        continue;
                    }

                    if (paramControlInterface instanceof ARKernelParamSliderControlJNI) {

                        ARKernelParamSliderControlJNI sliderControlInterface = (ARKernelParamSliderControlJNI) paramControlInterface;
                        // Only sliders with param type 1 and flag 4133 are changed: they take the
                        // value from resolveSliderValue and are then dispatched.
                        if (sliderControlInterface.getParamType() == 1 &&
                                sliderControlInterface.getParamFlag() == 4133) {
                            sliderControlInterface.setCurrentValue(resolveSliderValue(sliderControlInterface));
                            sliderControlInterface.dispatch();
                        }
                    } else if (paramControlInterface instanceof ARKernelParamCheckControlJNI) {

                        ARKernelParamCheckControlJNI checkControlInterface = (ARKernelParamCheckControlJNI) paramControlInterface;
                        // Checkboxes with param type 2 and flag 4132 are always forced off.
                        if (checkControlInterface.getParamType() == 2 &&
                                checkControlInterface.getParamFlag() == 4132) {
                            checkControlInterface.setCurrentValue(false);
                            checkControlInterface.dispatch();
                        }
                    } else if (paramControlInterface instanceof ARKernelParamColorControlJNI) {
                        ARKernelParamColorControlJNI colorControlInterface = (ARKernelParamColorControlJNI) paramControlInterface;
                        // A color is set only for eyebrow makeup, on color controls of param type
                        // 4, and only after an eyebrow color has been given.
                        if (makeupType == MakeupTypeEnum.MAKEUP_TYPE_EYEBROW &&
                                colorControlInterface.getParamType() == 4 &&
                                eyebrowColor != null) {
                            colorControlInterface.setCurrentRGBAValue(eyebrowColor);
                            float defaultOpacity = colorControlInterface.getDefaultOpacityValue();
                            // A default opacity of 0.0 is replaced with 1.0, so the color shows;
                            // any other default, for example 0.6, is kept.
                            colorControlInterface.setCurrentOpacityValue(defaultOpacity == 0.0f ? 1.0f : defaultOpacity);
                            colorControlInterface.dispatch();
                        }
                    }
                }
            }
        }
    }
}
