package com.renvozo.meitupic.modularembellish.MvMagicPhoto;

import android.graphics.PointF;
import android.graphics.RectF;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelFaceInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelPartControlInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelPlistDataInterfaceJNI;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wraps the AR kernel. It tracks the current plist and face data, and keeps mask settings so they
 * can be applied again later.
 */
public class MvArComponent {

    private final ARKernelInterfaceJNI arKernel;

    private ARKernelPlistDataInterfaceJNI plistData;

    private ARKernelFaceInterfaceJNI faceData;

    private class MaskParams {
        public int maskId = 0;
        public int maskWidth = 0;
        public int maskHeight = 0;
    }

    private MaskParams bodyMask = new MaskParams();
    private MaskParams hairMask = new MaskParams();
    private MaskParams skyMask = new MaskParams();

    public MvArComponent(ARKernelInterfaceJNI paramARKernelInterfaceJNI) {
        this.arKernel = paramARKernelInterfaceJNI;
    }

    private void applyPlist(ARKernelPlistDataInterfaceJNI paramARKernelPlistDataInterfaceJNI) {
        if (paramARKernelPlistDataInterfaceJNI == null) {
            return;
        }
        paramARKernelPlistDataInterfaceJNI.setApply(true);
        if (paramARKernelPlistDataInterfaceJNI.hasBGM()) {
            paramARKernelPlistDataInterfaceJNI.playBGM();
        }
    }

    /**
     * Missing or negative age gives 0, and fractions truncate (27.9 becomes 27). setFaceData skips
     * setAge for 0.
     */
    private int getAge(MTFaceFeature paramMTFaceFeature) {
        Map<String, Float> localHashMap = paramMTFaceFeature.attributes;
        if (localHashMap.containsKey("MTFACE_ATTR_AGE")) {
            float f = localHashMap.get("MTFACE_ATTR_AGE").floatValue();
            if (f >= 0.0F) {
                return (int) f;
            }
        }
        return 0;
    }

    /**
     * 2 when the female score is higher, 1 otherwise (ties give 1). 3 when either score is missing
     * or negative.
     */
    private int getGender(MTFaceFeature paramMTFaceFeature) {
        Map<String, Float> localHashMap = paramMTFaceFeature.attributes;
        if ((localHashMap.containsKey("MTFACE_ATTR_GENDER_male")) && (localHashMap.containsKey("MTFACE_ATTR_GENDER_female"))) {
            float f1 = localHashMap.get("MTFACE_ATTR_GENDER_male").floatValue();
            float f2 = localHashMap.get("MTFACE_ATTR_GENDER_female").floatValue();
            if ((f1 >= 0.0F) && (f2 >= 0.0F)) {
                return f2 > f1 ? 2 : 1;
            }
            return 3;
        }
        return 3;
    }

    /**
     * Ties go to 2 first, then 1, so 0 needs the black score strictly highest. 3 when any of the
     * three keys is missing.
     */
    private int getRace(MTFaceFeature paramMTFaceFeature) {
        Map<String, Float> localHashMap = paramMTFaceFeature.attributes;
        if ((localHashMap.containsKey("MTFACE_ATTR_RACE_white")) && (localHashMap.containsKey("MTFACE_ATTR_RACE_yellow")) && (localHashMap.containsKey("MTFACE_ATTR_RACE_black"))) {
            Float localFloat1 = localHashMap.get("MTFACE_ATTR_RACE_white");
            Float localFloat2 = localHashMap.get("MTFACE_ATTR_RACE_yellow");
            Float localFloat3 = localHashMap.get("MTFACE_ATTR_RACE_black");
            if ((localFloat2.floatValue() >= localFloat1.floatValue()) && (localFloat2.floatValue() >= localFloat3.floatValue())) {
                return 2;
            }
            if ((localFloat1.floatValue() >= localFloat2.floatValue()) && (localFloat1.floatValue() >= localFloat3.floatValue())) {
                return 1;
            }
            return 0;
        }
        return 3;
    }

    public void setSourceImage(ByteBuffer paramByteBuffer, int paramInt1, int paramInt2) {
        this.arKernel.setSourceImageDataWithByteBuffer(paramByteBuffer, paramInt1, paramInt2, paramInt1, 1, 0, null, null);
    }

    public void setTimerType(int paramInt, float paramFloat) {
        this.arKernel.setInternalTimerType(paramInt);
        this.arKernel.setOutsideDeltaTime(paramFloat);
    }

    public void setPreviewSize(int paramInt1, int paramInt2) {
        this.arKernel.setPreviewSize(paramInt1, paramInt2);
    }

    public void updateCache() {
        this.arKernel.updateCacheData();
    }

    /**
     * Replaces any earlier face data. Each face list must hold at least getFaceCounts entries.
     */
    public void setFaceData(MTFaceData paramMTFaceData) {
        this.faceData = new ARKernelFaceInterfaceJNI();
        this.faceData.setFaceCount(paramMTFaceData.getFaceCounts());
        this.faceData.setDetectSize(paramMTFaceData.getDetectWidth(), paramMTFaceData.getDetectHeight());
        int i = paramMTFaceData.getFaceCounts();
        for (int j = 0; j < i; j++) {
            MTFaceFeature localMTFaceFeature = (MTFaceFeature) paramMTFaceData.getFaceFeautures().get(j);
            int k = localMTFaceFeature.ID;
            this.faceData.setFaceID(j, k);
            RectF localRectF = (RectF) paramMTFaceData.getFaceRects().get(j);
            this.faceData.setFaceRect(j, localRectF.left, localRectF.top, localRectF.width(), localRectF.height());
            PointF[] arrayOfPointF = ((MTFaceFeature) paramMTFaceData.getFaceFeautures().get(j)).facePoints;
            this.faceData.setPointCount2D(j, arrayOfPointF.length);
            if (arrayOfPointF.length > 0) {
                // Landmarks are flattened as interleaved pairs: 2 points give {x0, y0, x1, y1}.
                // Faces with no points send no landmark array.
                float[] arrayOfFloat = new float[arrayOfPointF.length * 2];
                for (int m = 0; m < arrayOfPointF.length; m++) {
                    arrayOfFloat[(m * 2)] = arrayOfPointF[m].x;
                    arrayOfFloat[(1 + m * 2)] = arrayOfPointF[m].y;
                }
                this.faceData.setFacialLandmark2D(j, arrayOfFloat);
            }
            this.faceData.setGender(j, getGender(localMTFaceFeature));
            int n = getAge(localMTFaceFeature);
            if (n != 0) {
                this.faceData.setAge(j, n);
            }
            this.faceData.setRace(j, getRace(localMTFaceFeature));
        }

        // Pushed at once. applyFaceData can resend the same object later.
        applyFaceData();
    }

    /**
     * Always unloads the current plist first, so a null or empty path just clears the effect.
     * Always returns 0.
     */
    public int loadPlist(String paramString) {
        unloadPart(true);

        if ((paramString != null) && (!paramString.equals(""))) {
            this.plistData = parseConfiguration(paramString);
            this.plistData.prepare();
            applyPlist(this.plistData);
        }
        this.arKernel.reloadPartControl();
        return 0;
    }

    public void unloadPart(boolean paramBoolean) {
        this.arKernel.unloadPart();
        // Apply is switched off before the configuration is deleted. Nulling the field stops a
        // second call from deleting it again.
        if (this.plistData != null) {
            this.plistData.setApply(false);
            this.arKernel.deleteConfiguration(this.plistData);
            this.plistData = null;
        }
    }

    public void initialize() {
        this.arKernel.initialize();
        this.arKernel.setSlamDataSource(4);
    }

    /**
     * True once any loaded, non-null part has the custom param isNeedFillBackGround set to exactly
     * "1". Scanning stops at the first match.
     */
    public boolean hasFillBackground() {
        boolean bool = false;
        ARKernelPartControlInterfaceJNI[] arrayOfARKernelPartControlInterfaceJNI2 = this.arKernel.getLoadedPartControl();
        if (arrayOfARKernelPartControlInterfaceJNI2 != null) {
            ARKernelPartControlInterfaceJNI[] arrayOfARKernelPartControlInterfaceJNI1 = this.arKernel.getLoadedPartControl();
            if ((arrayOfARKernelPartControlInterfaceJNI1 != null) && (arrayOfARKernelPartControlInterfaceJNI1.length > 0)) {
                int i = arrayOfARKernelPartControlInterfaceJNI1.length;
                parts:
                for (int j = 0; (j < i) && (!bool); j++) {
                    if (arrayOfARKernelPartControlInterfaceJNI1[j] == null) {
                        continue;
                    }
                    Iterator<Map.Entry<String, String>> localIterator = arrayOfARKernelPartControlInterfaceJNI1[j].getCustomParamMap().entrySet().iterator();
                    Map.Entry<String, String> localEntry;
                    do
                    {
                        if (!localIterator.hasNext()) {
                            continue parts;
                        }
                        localEntry = localIterator.next();
                    } while ((!localEntry.getKey().equals("isNeedFillBackGround")) || (!localEntry.getValue().equals("1")));
                    bool = true;
                }
            }
        }
        return bool;
    }

    public boolean needsBodySegment() {
        return this.arKernel.needBodySegment();
    }

    public boolean needsHairSegment() {
        return this.arKernel.needHairSegment();
    }

    public boolean needsOriginRgba() {
        return this.arKernel.needOriginImageRgbaData();
    }

    /**
     * Same scan as hasFillBackground, for isNeedPixelImage.
     */
    public boolean hasPixelImage() {
        boolean bool = false;
        ARKernelPartControlInterfaceJNI[] arrayOfARKernelPartControlInterfaceJNI2 = this.arKernel.getLoadedPartControl();
        if (arrayOfARKernelPartControlInterfaceJNI2 != null) {
            ARKernelPartControlInterfaceJNI[] arrayOfARKernelPartControlInterfaceJNI1 = this.arKernel.getLoadedPartControl();
            if ((arrayOfARKernelPartControlInterfaceJNI1 != null) && (arrayOfARKernelPartControlInterfaceJNI1.length > 0)) {
                int i = arrayOfARKernelPartControlInterfaceJNI1.length;
                parts:
                for (int j = 0; (j < i) && (!bool); j++) {
                    if (arrayOfARKernelPartControlInterfaceJNI1[j] == null) {
                        continue;
                    }
                    Iterator<Map.Entry<String, String>> localIterator = arrayOfARKernelPartControlInterfaceJNI1[j].getCustomParamMap().entrySet().iterator();
                    Map.Entry<String, String> localEntry;
                    do {
                        if (!localIterator.hasNext()) {
                            continue parts;
                        }
                        localEntry = localIterator.next();
                    } while ((!localEntry.getKey().equals("isNeedPixelImage")) || (!localEntry.getValue().equals("1")));
                    bool = true;
                }
            }
        }
        return bool;
    }

    public boolean needsSkySegment() {
        return this.arKernel.needSkySegment();
    }

    /**
     * Returns the second texture when the kernel reports it drew, and the first (input) texture
     * otherwise.
     */
    public int drawFrame(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
        return this.arKernel.onDrawFrame(paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6) ? paramInt2 : paramInt1;
    }

    public ARKernelPlistDataInterfaceJNI parseConfiguration(String paramString) {
        return this.arKernel.parserConfiguration(paramString);
    }

    public void postMessage(String paramString1, String paramString2) {
        this.arKernel.postMessage(paramString1, paramString2);
    }

    public void release() {
        // Parts and configuration are dropped before the kernel itself is released.
        unloadPart(true);
        this.arKernel.release();
    }

    /**
     * The values are stored even when not applied now, so applyBodyMask can push them once a
     * loaded effect needs them.
     */
    public void setBodyMask(int paramInt1, int paramInt2, int paramInt3) {
        this.bodyMask.maskId = paramInt1;
        this.bodyMask.maskWidth = paramInt2;
        this.bodyMask.maskHeight = paramInt3;
        applyBodyMask();
    }

    public void setHairMask(int paramInt1, int paramInt2, int paramInt3) {
        this.hairMask.maskId = paramInt1;
        this.hairMask.maskWidth = paramInt2;
        this.hairMask.maskHeight = paramInt3;
        applyHairMask();
    }

    public void setSkyMask(int paramInt1, int paramInt2, int paramInt3) {
        this.skyMask.maskId = paramInt1;
        this.skyMask.maskWidth = paramInt2;
        this.skyMask.maskHeight = paramInt3;
        applySkyMask();
    }

    public void applyBodyMask() {
        // A mask id of 0 means no mask, and nothing is sent.
        if ((needsBodySegment()) && (this.bodyMask.maskId != 0)) {
            this.arKernel.setBodySegmentMask(this.bodyMask.maskId, this.bodyMask.maskWidth, this.bodyMask.maskHeight);
        }
    }

    public void applyFaceData() {
        if (this.faceData != null) {
            this.arKernel.setNativeFaceData(this.faceData);
        }
    }

    public void applyHairMask() {
        if ((needsHairSegment()) && (this.hairMask.maskId != 0)) {
            this.arKernel.setHairSegmentMask(this.hairMask.maskId, this.hairMask.maskWidth, this.hairMask.maskHeight);
        }
    }

    public void applySkyMask() {
        if ((needsSkySegment()) && (this.skyMask.maskId != 0)) {
            this.arKernel.setSkySegmentMask(this.skyMask.maskId, this.skyMask.maskWidth, this.skyMask.maskHeight);
        }
    }

    public enum ARPreviewRatioEnum {
        ARPreviewTypeUnspecified(0), ARPreviewType1V1(1), ARPreviewType4V3(
                2), ARPreviewType16V9(3), ARPreviewTypeFull(4);

        int type;

        /**
         * Callers read the explicit type value, so reordering the constants does not change what
         * getType returns.
         */
        ARPreviewRatioEnum(int paramInt) {
            this.type = paramInt;
        }

        int getType() {
            return this.type;
        }
    }

    public enum PlistDataTypeEnum {
        //默认美型
        kDefaultFacelift,
        //相机的滤镜
        kFilterAR,
        //背景效果(换背景、水彩。。)
        kBackgroundEffect,
        //动态贴纸
        kAREffect,
        //美颜调
        kARDebug;
    }
}
