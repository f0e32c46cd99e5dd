/*
 * Wraps one AR kernel and feeds it the inputs an effect needs: source image, timing, preview size,
 * face data and segmentation masks. loadPlist swaps the active effect configuration by unloading
 * the current one, then parsing, preparing and applying the new one and reloading part control.
 * Face attributes from MTFaceData are reduced to the kernel's integer age, gender and race codes.
 * Masks are stored so they can be pushed again whenever the loaded effect asks for that segment,
 * and drawFrame reports which texture holds the result.
 */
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

public class MvArComponent {

    private final ARKernelInterfaceJNI arKernel;

    /**
     * Configuration currently applied; null when no effect is loaded.
     */
    private ARKernelPlistDataInterfaceJNI plistData;

    /**
     * Latest face data built by setFaceData; applyFaceData does nothing until it is set.
     */
    private ARKernelFaceInterfaceJNI faceData;

    /**
     * Last mask texture and size given for one segment; maskId 0 means none has been given and
     * blocks pushing it to the kernel.
     */
    private class MaskParams {
        public int maskId = 0;
        public int maskWidth = 0;
        public int maskHeight = 0;
    }

    private MaskParams bodyMask = new MaskParams();
    private MaskParams hairMask = new MaskParams();
    private MaskParams skyMask = new MaskParams();

    public MvArComponent(ARKernelInterfaceJNI arKernel) {
        this.arKernel = arKernel;
    }

    /**
     * Enables the configuration and starts its background music when it has any; null is ignored.
     */
    private void applyPlist(ARKernelPlistDataInterfaceJNI plist) {
        if (plist == null) {
            return;
        }
        plist.setApply(true);
        if (plist.hasBGM()) {
            plist.playBGM();
        }
    }

    /**
     * Truncates the age score to an int, e.g. 27.8 becomes 27; a missing or negative score gives
     * 0, which setFaceData treats as no age.
     */
    private int getAge(MTFaceFeature feature) {
        Map<String, Float> attributes = feature.attributes;
        if (attributes.containsKey("MTFACE_ATTR_AGE")) {
            float age = attributes.get("MTFACE_ATTR_AGE").floatValue();
            if (age >= 0.0F) {
                return (int) age;
            }
        }
        return 0;
    }

    /**
     * Returns 2 when the female score is strictly higher, 1 when the male score is higher or
     * equal, and 3 when either key is missing or either score is negative; e.g. male 0.4 and
     * female 0.4 give 1.
     */
    private int getGender(MTFaceFeature feature) {
        Map<String, Float> attributes = feature.attributes;
        if ((attributes.containsKey("MTFACE_ATTR_GENDER_male")) && (attributes.containsKey("MTFACE_ATTR_GENDER_female"))) {
            float maleScore = attributes.get("MTFACE_ATTR_GENDER_male").floatValue();
            float femaleScore = attributes.get("MTFACE_ATTR_GENDER_female").floatValue();
            if ((maleScore >= 0.0F) && (femaleScore >= 0.0F)) {
                return femaleScore > maleScore ? 2 : 1;
            }
            return 3;
        }
        return 3;
    }

    /**
     * Picks the highest of three scores, ties going to yellow first and then white; e.g. white
     * 0.3, yellow 0.3, black 0.4 fails both checks and returns 0. Returns 3 when any of the three
     * keys is missing.
     */
    private int getRace(MTFaceFeature feature) {
        Map<String, Float> attributes = feature.attributes;
        if ((attributes.containsKey("MTFACE_ATTR_RACE_white")) && (attributes.containsKey("MTFACE_ATTR_RACE_yellow")) && (attributes.containsKey("MTFACE_ATTR_RACE_black"))) {
            Float whiteScore = attributes.get("MTFACE_ATTR_RACE_white");
            Float yellowScore = attributes.get("MTFACE_ATTR_RACE_yellow");
            Float blackScore = attributes.get("MTFACE_ATTR_RACE_black");
            if ((yellowScore.floatValue() >= whiteScore.floatValue()) && (yellowScore.floatValue() >= blackScore.floatValue())) {
                return 2;
            }
            if ((whiteScore.floatValue() >= yellowScore.floatValue()) && (whiteScore.floatValue() >= blackScore.floatValue())) {
                return 1;
            }
            return 0;
        }
        return 3;
    }

    public void setSourceImage(ByteBuffer imageData, int width, int height) {
        this.arKernel.setSourceImageDataWithByteBuffer(imageData, width, height, width, 1, 0, null, null);
    }

    public void setTimerType(int timerType, float deltaTime) {
        this.arKernel.setInternalTimerType(timerType);
        this.arKernel.setOutsideDeltaTime(deltaTime);
    }

    public void setPreviewSize(int width, int height) {
        this.arKernel.setPreviewSize(width, height);
    }

    public void updateCache() {
        this.arKernel.updateCacheData();
    }

    /**
     * Rebuilds the face structure on every call and pushes it to the kernel at once. Face i takes
     * its ID, rectangle and points from index i of the feature and rect lists, so both lists must
     * hold at least getFaceCounts() entries.
     */
    public void setFaceData(MTFaceData mtFaceData) {
        this.faceData = new ARKernelFaceInterfaceJNI();
        this.faceData.setFaceCount(mtFaceData.getFaceCounts());
        this.faceData.setDetectSize(mtFaceData.getDetectWidth(), mtFaceData.getDetectHeight());
        int faceCount = mtFaceData.getFaceCounts();
        for (int faceIndex = 0; faceIndex < faceCount; faceIndex++) {
            MTFaceFeature feature = mtFaceData.getFaceFeautures().get(faceIndex);
            this.faceData.setFaceID(faceIndex, feature.ID);
            RectF faceRect = mtFaceData.getFaceRects().get(faceIndex);
            // The rectangle is passed as left, top, width, height rather than as two corners.
            this.faceData.setFaceRect(faceIndex, faceRect.left, faceRect.top, faceRect.width(), faceRect.height());
            PointF[] facePoints = mtFaceData.getFaceFeautures().get(faceIndex).facePoints;
            this.faceData.setPointCount2D(faceIndex, facePoints.length);
            if (facePoints.length > 0) {
                // Points are flattened as x0, y0, x1, y1 and so on, so three points give a
                // six-float array; a face with no points gets count 0 and no landmark call.
                float[] landmarks = new float[facePoints.length * 2];
                for (int pointIndex = 0; pointIndex < facePoints.length; pointIndex++) {
                    landmarks[(pointIndex * 2)] = facePoints[pointIndex].x;
                    landmarks[(1 + pointIndex * 2)] = facePoints[pointIndex].y;
                }
                this.faceData.setFacialLandmark2D(faceIndex, landmarks);
            }
            this.faceData.setGender(faceIndex, getGender(feature));
            int age = getAge(feature);
            // Age 0, from a missing or negative score, leaves the kernel's age for that face
            // unset.
            if (age != 0) {
                this.faceData.setAge(faceIndex, age);
            }
            this.faceData.setRace(faceIndex, getRace(feature));
        }

        applyFaceData();
    }

    /**
     * Always returns 0. A null or empty path only unloads the current effect, so this also clears
     * an effect; part control is reloaded in both cases.
     */
    public int loadPlist(String plistPath) {
        // Unloading first keeps plistData pointing at a single configuration: the old one is
        // disabled and deleted before the field is overwritten.
        unloadPart(true);

        if ((plistPath != null) && (!plistPath.equals(""))) {
            this.plistData = parseConfiguration(plistPath);
            this.plistData.prepare();
            applyPlist(this.plistData);
        }
        this.arKernel.reloadPartControl();
        return 0;
    }

    public void unloadPart(boolean paramBoolean) {
        this.arKernel.unloadPart();
        if (this.plistData != null) {
            this.plistData.setApply(false);
            this.arKernel.deleteConfiguration(this.plistData);
            // Clearing the field makes a second unload skip this block instead of deleting the
            // same configuration twice.
            this.plistData = null;
        }
    }

    public void initialize() {
        this.arKernel.initialize();
        this.arKernel.setSlamDataSource(4);
    }

    /**
     * True when any non-null loaded part has a custom parameter isNeedFillBackGround equal to "1";
     * false when no parts are loaded.
     */
    public boolean hasFillBackground() {
        boolean found = false;
        ARKernelPartControlInterfaceJNI[] loadedParts = this.arKernel.getLoadedPartControl();
        if (loadedParts != null) {
            ARKernelPartControlInterfaceJNI[] partControls = this.arKernel.getLoadedPartControl();
            if ((partControls != null) && (partControls.length > 0)) {
                int partCount = partControls.length;
                parts:
                for (int partIndex = 0; (partIndex < partCount) && (!found); partIndex++) {
                    if (partControls[partIndex] == null) {
                        continue;
                    }
                    Iterator<Map.Entry<String, String>> paramIterator = partControls[partIndex].getCustomParamMap().entrySet().iterator();
                    Map.Entry<String, String> param;
                    // Advances through the part's parameters until the wanted key with value "1"
                    // appears; running out of entries jumps to the next part without setting
                    // found.
                    do
                    {
                        if (!paramIterator.hasNext()) {
                            continue parts;
                        }
                        param = paramIterator.next();
                    } while ((!param.getKey().equals("isNeedFillBackGround")) || (!param.getValue().equals("1")));
                    // Reached only by leaving the do-while on a match; found also ends the outer
                    // loop.
                    found = true;
                }
            }
        }
        return found;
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
     * Same scan as hasFillBackground, for the key isNeedPixelImage with value "1".
     */
    public boolean hasPixelImage() {
        boolean found = false;
        ARKernelPartControlInterfaceJNI[] loadedParts = this.arKernel.getLoadedPartControl();
        if (loadedParts != null) {
            ARKernelPartControlInterfaceJNI[] partControls = this.arKernel.getLoadedPartControl();
            if ((partControls != null) && (partControls.length > 0)) {
                int partCount = partControls.length;
                parts:
                for (int partIndex = 0; (partIndex < partCount) && (!found); partIndex++) {
                    if (partControls[partIndex] == null) {
                        continue;
                    }
                    Iterator<Map.Entry<String, String>> paramIterator = partControls[partIndex].getCustomParamMap().entrySet().iterator();
                    Map.Entry<String, String> param;
                    do {
                        if (!paramIterator.hasNext()) {
                            continue parts;
                        }
                        param = paramIterator.next();
                    } while ((!param.getKey().equals("isNeedPixelImage")) || (!param.getValue().equals("1")));
                    found = true;
                }
            }
        }
        return found;
    }

    public boolean needsSkySegment() {
        return this.arKernel.needSkySegment();
    }

    /**
     * Returns the output texture when the kernel reports it drew and the input texture otherwise,
     * so the caller can pass the result on either way.
     */
    public int drawFrame(int inputTextureId, int outputTextureId, int width, int height, int inputFrameBuffer, int outputFrameBuffer) {
        return this.arKernel.onDrawFrame(inputTextureId, outputTextureId, width, height, inputFrameBuffer, outputFrameBuffer) ? outputTextureId : inputTextureId;
    }

    public ARKernelPlistDataInterfaceJNI parseConfiguration(String plistPath) {
        return this.arKernel.parserConfiguration(plistPath);
    }

    public void postMessage(String key, String value) {
        this.arKernel.postMessage(key, value);
    }

    /**
     * Unloads the effect before releasing the kernel, so the configuration is deleted while the
     * kernel still exists.
     */
    public void release() {
        unloadPart(true);
        this.arKernel.release();
    }

    /**
     * Stores the mask even when the current effect needs no body segment, so applyBodyMask can
     * push it later, e.g. after loadPlist brings in an effect that does.
     */
    public void setBodyMask(int maskId, int width, int height) {
        this.bodyMask.maskId = maskId;
        this.bodyMask.maskWidth = width;
        this.bodyMask.maskHeight = height;
        applyBodyMask();
    }

    public void setHairMask(int maskId, int width, int height) {
        this.hairMask.maskId = maskId;
        this.hairMask.maskWidth = width;
        this.hairMask.maskHeight = height;
        applyHairMask();
    }

    public void setSkyMask(int maskId, int width, int height) {
        this.skyMask.maskId = maskId;
        this.skyMask.maskWidth = width;
        this.skyMask.maskHeight = height;
        applySkyMask();
    }

    /**
     * Pushes the stored mask only when the loaded effect needs it and a nonzero mask id has been
     * set.
     */
    public void applyBodyMask() {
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

    /**
     * Preview ratio codes 0 to 4, read through getType.
     */
    public enum ARPreviewRatioEnum {
        ARPreviewTypeUnspecified(0), ARPreviewType1V1(1), ARPreviewType4V3(
                2), ARPreviewType16V9(3), ARPreviewTypeFull(4);

        int type;

        ARPreviewRatioEnum(int type) {
            this.type = type;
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
