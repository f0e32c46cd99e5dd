/*
 * Adds super night ISO and exposure support: after the shared parse it keeps the whole
 * ModeCharacteristics, answers support checks and range queries from it on demand, and forwards
 * chosen values to the attached camera. Before the first update every check returns false and
 * every range getter returns null.
 */
package com.renvozo.library.camera.huawei.mode;

import android.hardware.camera2.CaptureRequest;

import androidx.annotation.RequiresApi;

import com.huawei.camera.camerakit.ModeCharacteristics;
import com.huawei.camera.camerakit.RequestKey;

import java.util.List;

@RequiresApi(api = 21)
public class NightHwCameraMode extends BaseHwCameraMode {
    public static final int MODE_TYPE = 6;

    /**
     * Null until the first updateModeCharacteristics; each later update replaces it.
     */
    private ModeCharacteristics modeCharacteristics;

    @Override
    public int getCameraModeType() {
        return MODE_TYPE;
    }

    @Override
    public void updateModeCharacteristics(ModeCharacteristics modeCharacteristics) {
        super.updateModeCharacteristics(modeCharacteristics);
        // Stored before notifying so the listener's queries already see the new characteristics.
        this.modeCharacteristics = modeCharacteristics;

        notifyModeCharacteristicsUpdate();
    }

    /**
     * Reads the supported key list afresh on every call rather than caching it.
     */
    public boolean isSuperNightISOFuntion() {
        if (modeCharacteristics == null) {
            return false;
        }
        List<CaptureRequest.Key<?>> keys = modeCharacteristics.getSupportedParameters();
        if (keys.contains(RequestKey.HW_SUPER_NIGHT_ISO)) {
            return true;
        }
        return false;
    }

    public boolean isSuperNightExposureFuntion() {
        if (modeCharacteristics == null) {
            return false;
        }
        List<CaptureRequest.Key<?>> keys = modeCharacteristics.getSupportedParameters();
        if (keys.contains(RequestKey.HW_SUPER_NIGHT_EXPOSURE)) {
            return true;
        }
        return false;
    }

    public Long[] getNightISORange() {
        // Returns null when the key is unsupported or no characteristics have arrived, otherwise
        // the kit's list copied into an array in the same order.
        if (!isSuperNightISOFuntion()) {
            return null;
        }
        List<Long> isoRaneg = modeCharacteristics.getParameterRange(RequestKey.HW_SUPER_NIGHT_ISO);
        return isoRaneg.toArray(new Long[isoRaneg.size()]);
    }

    public Long[] getNightExposureRange() {
        if (!isSuperNightExposureFuntion()) {
            return null;
        }
        List<Long> exposureRaneg = modeCharacteristics.getParameterRange(RequestKey.HW_SUPER_NIGHT_EXPOSURE);
        return exposureRaneg.toArray(new Long[exposureRaneg.size()]);
    }

    public void setNightISOValue(long value) {
        mBaseCameraHuaWei.updateModeParameter(RequestKey.HW_SUPER_NIGHT_ISO, value);
    }

    public void setNightExposureValue(long value) {
        mBaseCameraHuaWei.updateModeParameter(RequestKey.HW_SUPER_NIGHT_EXPOSURE, value);
    }

}
