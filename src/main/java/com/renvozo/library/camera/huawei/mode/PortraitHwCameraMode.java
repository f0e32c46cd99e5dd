/*
 * Adds portrait features to the shared capabilities: fair light and spot bokeh ranges read from
 * parameter ranges, and skin smooth, face slender and skin color ranges read from beauty types 1,
 * 2 and 3. Each update re-reads all five and then notifies the listener. The fair light and bokeh
 * setters each first reset the other feature to the first value of its range, and onConfigured
 * puts every beauty level and bokeh back to 0.
 */
package com.renvozo.library.camera.huawei.mode;

import android.hardware.camera2.CaptureRequest;

import androidx.annotation.RequiresApi;

import com.huawei.camera.camerakit.ModeCharacteristics;
import com.huawei.camera.camerakit.RequestKey;
import com.renvozo.library.camera.huawei.BaseCameraHuaWei;

import java.util.List;

@RequiresApi(api = 21)
public class PortraitHwCameraMode extends BaseHwCameraMode {
    public static final int MODE_TYPE = 4;
    /**
     * Null when HW_PORTRAIT_FAIRLIGHT is unsupported; element 0 is the value setBokehValue sends
     * when resetting fair light.
     */
    private Byte[] fairLightRange;
    /**
     * Null when HW_PORTRAIT_SPOTS_BOKEH is unsupported; element 0 is the value setFairLightValue
     * sends when resetting bokeh.
     */
    private Byte[] bokehRange;
    /**
     * The three beauty ranges are stored as the kit returns them and may be null.
     */
    private int[] skinSmoothRange;
    private int[] faceSlenderRange;
    private int[] skinColorRange;

    @Override
    public int getCameraModeType() {
        return MODE_TYPE;
    }

    @Override
    public void onConfigured() {
        super.onConfigured();
        setFaceSlenderValue(0);
        setSkinColorValue(0);
        setSkinSmoothValue(0);
        setBokehValue((byte) 0);
    }

    @Override
    public void onAttachBaseCamera(BaseCameraHuaWei baseCameraHuaWei) {
        mBaseCameraHuaWei = baseCameraHuaWei;
    }

    @Override
    public void updateModeCharacteristics(ModeCharacteristics modeCharacteristics) {
        super.updateModeCharacteristics(modeCharacteristics);
        List<CaptureRequest.Key<?>> captureRequestKeys = modeCharacteristics.getSupportedParameters();
        // These private parsers belong to this class and fill the portrait fields; the superclass
        // has already filled the shared ones.
        parseSensorHdr(modeCharacteristics, captureRequestKeys);
        parseColorMode(modeCharacteristics, captureRequestKeys);
        parseSkinSmoothRange(modeCharacteristics, captureRequestKeys);
        parseFaceSlenderRange(modeCharacteristics, captureRequestKeys);
        parseSkinColorRange(modeCharacteristics, captureRequestKeys);
        notifyModeCharacteristicsUpdate();
    }

    private void parseSensorHdr(ModeCharacteristics modeCharacteristics, List<CaptureRequest.Key<?>> captureRequestKeys) {
        // Cleared first so an update without the key leaves no stale range.
        bokehRange = null;
        if (!captureRequestKeys.contains(RequestKey.HW_PORTRAIT_SPOTS_BOKEH)) {
            return;
        }
        List<Byte> bokehList = modeCharacteristics.getParameterRange(RequestKey.HW_PORTRAIT_SPOTS_BOKEH);
        // Sizing the array exactly lets toArray fill it in place, keeping the kit's order.
        bokehRange = new Byte[bokehList.size()];
        bokehList.toArray(bokehRange);
    }

    private void parseColorMode(ModeCharacteristics modeCharacteristics, List<CaptureRequest.Key<?>> captureRequestKeys) {
        fairLightRange = null;
        if (!captureRequestKeys.contains(RequestKey.HW_PORTRAIT_FAIRLIGHT)) {
            return;
        }
        List<Byte> fairLightList = modeCharacteristics.getParameterRange(RequestKey.HW_PORTRAIT_FAIRLIGHT);
        fairLightRange = new Byte[fairLightList.size()];
        fairLightList.toArray(fairLightRange);
    }


    // beauty types: 1 = skin smooth, 2 = face slender, 3 = skin color
    private void parseSkinSmoothRange(ModeCharacteristics modeCharacteristics, List<CaptureRequest.Key<?>> captureRequestKeys) {
        skinSmoothRange = modeCharacteristics.getSupportedBeauty(1);
    }

    private void parseFaceSlenderRange(ModeCharacteristics modeCharacteristics, List<CaptureRequest.Key<?>> captureRequestKeys) {
        faceSlenderRange = modeCharacteristics.getSupportedBeauty(2);
    }

    private void parseSkinColorRange(ModeCharacteristics modeCharacteristics, List<CaptureRequest.Key<?>> captureRequestKeys) {
        skinColorRange = modeCharacteristics.getSupportedBeauty(3);
    }

    public Byte[] getFairLightRange() {
        return fairLightRange;
    }

    public Byte[] getBokehRange() {
        return bokehRange;
    }

    public int[] getSkinSmoothRange() {
        return skinSmoothRange;
    }

    public int[] getFaceSlenderRange() {
        return faceSlenderRange;
    }

    public int[] getSkinColorRange() {
        return skinColorRange;
    }

    public boolean isSupportFairLightFunction() {
        return fairLightRange != null && fairLightRange.length > 0;
    }

    public boolean isSupportBokehFunction() {
        return bokehRange != null && bokehRange.length > 0;

    }

    public boolean isSupportSkinSmoothFunction() {
        return skinSmoothRange != null && skinSmoothRange.length > 0;
    }

    public boolean isSupportFaceSlenderFunction() {
        return faceSlenderRange != null && faceSlenderRange.length > 0;
    }

    public boolean isSupportSkinColorFunction() {
        return skinColorRange != null && skinColorRange.length > 0;
    }

    public void setFairLightValue(Byte fairLightValue) {
        // Bokeh is reset to its first listed value before fair light is applied, e.g. with
        // bokehRange {0, 1, 2}, setFairLightValue(3) sends bokeh 0 and then fair light 3.
        if (isSupportBokehFunction()) {
            mBaseCameraHuaWei.updateModeParameter(RequestKey.HW_PORTRAIT_SPOTS_BOKEH, bokehRange[0]);
        }
        mBaseCameraHuaWei.updateModeParameter(RequestKey.HW_PORTRAIT_FAIRLIGHT, fairLightValue);
    }

    public void setBokehValue(Byte bokehValue) {
        // Mirror of setFairLightValue: fair light goes back to fairLightRange[0] before the bokeh
        // value is sent; without a known fair light range only bokeh is sent.
        if (isSupportFairLightFunction()) {
            mBaseCameraHuaWei.updateModeParameter(RequestKey.HW_PORTRAIT_FAIRLIGHT, fairLightRange[0]);
        }
        mBaseCameraHuaWei.updateModeParameter(RequestKey.HW_PORTRAIT_SPOTS_BOKEH, bokehValue);
    }

    public void setSkinSmoothValue(int smoothLevel) {
        // Beauty type 1 matches the range read by parseSkinSmoothRange.
        mBaseCameraHuaWei.updateModeBeauty(1, smoothLevel);
    }

    public void setFaceSlenderValue(int faceSlenderLevel) {
        mBaseCameraHuaWei.updateModeBeauty(2, faceSlenderLevel);
    }

    public void setSkinColorValue(int skinColorLevel) {
        mBaseCameraHuaWei.updateModeBeauty(3, skinColorLevel);
    }
}
