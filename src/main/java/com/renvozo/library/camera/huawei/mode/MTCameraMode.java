/*
 * A mode whose attach and characteristics callbacks do nothing, so it reads no capabilities and
 * never notifies a listener.
 */
package com.renvozo.library.camera.huawei.mode;

import com.huawei.camera.camerakit.ModeCharacteristics;
import com.renvozo.library.camera.huawei.BaseCameraHuaWei;

public class MTCameraMode extends HwCameraMode {
    /**
     * HwCameraMode.getSupportedModes places this value first in every array it returns.
     */
    public static final int MODE_TYPE = 999;

    @Override
    public int getCameraModeType() {
        return 0;
    }

    @Override
    public void onAttachBaseCamera(BaseCameraHuaWei baseCameraHuaWei) {
    }

    @Override
    public void updateModeCharacteristics(ModeCharacteristics modeCharacteristics) {
    }
}
