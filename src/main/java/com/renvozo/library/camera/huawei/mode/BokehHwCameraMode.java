/*
 * Adds aperture support to the shared capabilities: the characteristics update also reads the
 * HW_APERTURE range and then notifies the listener, and setApertureValue forwards a chosen
 * aperture to the attached camera.
 */
package com.renvozo.library.camera.huawei.mode;

import android.hardware.camera2.CaptureRequest;

import androidx.annotation.RequiresApi;

import com.huawei.camera.camerakit.ModeCharacteristics;
import com.huawei.camera.camerakit.RequestKey;

import java.util.List;

@RequiresApi(api = 21)
public class BokehHwCameraMode extends BaseHwCameraMode {
    public static final int MODE_TYPE = 2;

    /**
     * Null when HW_APERTURE is not among the supported parameters; otherwise the range as the
     * camera kit returns it.
     */
    private List<Float> apertureRange;

    @Override
    public int getCameraModeType() {
        return MODE_TYPE;
    }

    @Override
    public void updateModeCharacteristics(ModeCharacteristics modeCharacteristics) {
        super.updateModeCharacteristics(modeCharacteristics);
        List<CaptureRequest.Key<?>> captureRequestKeys = modeCharacteristics.getSupportedParameters();
        // Runs after the superclass parse so the listener, notified next, sees both the shared and
        // the aperture capabilities.
        parseSensorHdr(modeCharacteristics, captureRequestKeys);
        notifyModeCharacteristicsUpdate();
    }

    private void parseSensorHdr(ModeCharacteristics modeCharacteristics, List<CaptureRequest.Key<?>> captureRequestKeys) {
        apertureRange = null;
        if (!captureRequestKeys.contains(RequestKey.HW_APERTURE)) {
            return;
        }
        apertureRange = modeCharacteristics.getParameterRange(RequestKey.HW_APERTURE);
    }

    public List<Float> getApertureRange() {
        return apertureRange;
    }

    /**
     * Null and empty ranges both count as unsupported.
     */
    public boolean isSupportAperture() {
        return apertureRange != null && apertureRange.size() > 0;
    }

    public void setApertureValue(float aperture) {
        mBaseCameraHuaWei.updateModeParameter(RequestKey.HW_APERTURE, aperture);
    }
}
