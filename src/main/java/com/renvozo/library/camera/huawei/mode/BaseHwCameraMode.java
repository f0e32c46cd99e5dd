/*
 * Holds capability flags and ranges shared by the Huawei camera modes and forwards setting changes
 * to the attached BaseCameraHuaWei. Each updateModeCharacteristics call re-reads sensor HDR, color
 * mode, face detection and conflict actions, so the getters reflect only the latest
 * characteristics. onAttachBaseCamera has to run before any setter, since every setter calls into
 * the stored camera.
 */
package com.renvozo.library.camera.huawei.mode;

import android.hardware.camera2.CaptureRequest;

import androidx.annotation.RequiresApi;

import com.huawei.camera.camerakit.ModeCharacteristics;
import com.huawei.camera.camerakit.RequestKey;
import com.renvozo.library.camera.huawei.BaseCameraHuaWei;
import com.renvozo.library.camera.util.CameraLog;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

@RequiresApi(api = 21)
public abstract class BaseHwCameraMode extends HwCameraMode {
    /**
     * False until updateModeCharacteristics finds HW_SENSOR_HDR among the supported parameters;
     * reset on every update.
     */
    private boolean sensorHdrSupported;
    private boolean faceDetectionSupported;
    /**
     * Stored as the camera kit returns it, so it may be null; isSupportColorModeFunction treats
     * null and empty alike.
     */
    private int[] colorModeRange;
    private Set<Integer> conflictFunctions;
    /**
     * Set by onAttachBaseCamera; every setter dereferences it, so a setter called before
     * attachment throws NullPointerException.
     */
    protected BaseCameraHuaWei mBaseCameraHuaWei;

    @Override
    public void onAttachBaseCamera(BaseCameraHuaWei baseCameraHuaWei) {
        this.mBaseCameraHuaWei = baseCameraHuaWei;
    }

    @Override
    public void updateModeCharacteristics(ModeCharacteristics modeCharacteristics) {
        // The key list is fetched once and shared by the parsers that need it.
        List<CaptureRequest.Key<?>> captureRequestKeys = modeCharacteristics.getSupportedParameters();
        parseSensorHdr(modeCharacteristics, captureRequestKeys);
        parseColorMode(modeCharacteristics, captureRequestKeys);
        parseFaceDetection(modeCharacteristics);
        parseConflictActions(modeCharacteristics);
    }

    private void parseFaceDetection(ModeCharacteristics modeCharacteristics) {
        // Reset first so that a later update without the capability clears the flag; a null or
        // empty array leaves it false.
        faceDetectionSupported = false;
        int[] supportedFaceDetections = modeCharacteristics.getSupportedFaceDetection();
        if (supportedFaceDetections != null && supportedFaceDetections.length > 0) {
            for (int supportedFaceDetection : supportedFaceDetections) {
                // 1 = simple face detection
                if (supportedFaceDetection == 1) {
                    faceDetectionSupported = true;
                }
            }
        }
    }

    private void parseSensorHdr(ModeCharacteristics modeCharacteristics, List<CaptureRequest.Key<?>> captureRequestKeys) {
        sensorHdrSupported = false;
        if (!captureRequestKeys.contains(RequestKey.HW_SENSOR_HDR)) {
            return;
        }
        sensorHdrSupported = true;
    }

    private void parseConflictActions(ModeCharacteristics modeCharacteristics) {
        // Stored as returned and possibly null; the loop below only logs each entry, and only when
        // CameraLog is enabled.
        conflictFunctions = modeCharacteristics.getConflictActions();
        if (CameraLog.isEnabled()) {
            if (conflictFunctions != null) {
                Iterator<Integer> iterator = conflictFunctions.iterator();
                while (iterator.hasNext()) {
                    CameraLog.debug(getTag(), "conflict functions " + iterator.next());
                }
            }
        }
    }

    private void parseColorMode(ModeCharacteristics modeCharacteristics, List<CaptureRequest.Key<?>> captureRequestKeys) {
        colorModeRange = modeCharacteristics.getSupportedColorMode();
    }

    protected String getTag() {
        return this.getClass().getSimpleName();
    }

    public boolean isSensorHdrSupported() {
        return sensorHdrSupported;
    }

    public boolean isSupportColorModeFunction() {
        return colorModeRange != null && colorModeRange.length > 0;
    }

    public boolean isFaceDetectionSupported() {
        return faceDetectionSupported;
    }

    public Set<Integer> getConflictFunctions() {
        return conflictFunctions;
    }

    public int[] getColorModeRange() {
        return colorModeRange;
    }

    public void setSensorHdrValue(boolean isHdr) {
        // Switching HDR on is ignored when unsupported, but switching it off is always forwarded,
        // e.g. isHdr=false with no support still sends false.
        if (isHdr && !sensorHdrSupported) {
            return;
        }
        mBaseCameraHuaWei.updateModeParameter(RequestKey.HW_SENSOR_HDR, isHdr);
    }

    public void setColorModeValue(int colorModeValue) {
        mBaseCameraHuaWei.updateColorMode(colorModeValue);
    }

    public void setFaceDetectionValue(boolean openFaceDetection) {
        // Same rule as setSensorHdrValue: only an enable request is dropped when face detection
        // was not reported.
        if (openFaceDetection && !faceDetectionSupported) {
            return;
        }
        mBaseCameraHuaWei.setFaceDetection(1, openFaceDetection);
    }
}
