/*
 * A mode of type 3 that reads only the shared capabilities from BaseHwCameraMode and then notifies
 * its listener.
 */
package com.renvozo.library.camera.huawei.mode;

import androidx.annotation.RequiresApi;

import com.huawei.camera.camerakit.ModeCharacteristics;
import com.renvozo.library.camera.huawei.BaseCameraHuaWei;

@RequiresApi(api = 21)
public class HdrHwCameraMode extends BaseHwCameraMode {
    public static final int MODE_TYPE = 3;
    private BaseCameraHuaWei baseCamera;

    @Override
    public int getCameraModeType() {
        return MODE_TYPE;
    }

    @Override
    public void onAttachBaseCamera(BaseCameraHuaWei baseCamera) {
        this.baseCamera = baseCamera;
    }

    @Override
    public void updateModeCharacteristics(ModeCharacteristics modeCharacteristics) {
        super.updateModeCharacteristics(modeCharacteristics);
        // Notifies after the superclass has re-read the shared capabilities, so the listener sees
        // current values.
        notifyModeCharacteristicsUpdate();
    }
}
