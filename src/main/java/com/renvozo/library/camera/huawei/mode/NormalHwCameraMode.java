/*
 * The type 1 mode, which exposes only the shared capabilities from BaseHwCameraMode and notifies
 * its listener after each update.
 */
package com.renvozo.library.camera.huawei.mode;

import androidx.annotation.RequiresApi;

import com.huawei.camera.camerakit.ModeCharacteristics;

@RequiresApi(api = 21)
public class NormalHwCameraMode extends BaseHwCameraMode {
    public static final int MODE_TYPE = 1;

    @Override
    public int getCameraModeType() {
        return MODE_TYPE;
    }

    @Override
    public void updateModeCharacteristics(ModeCharacteristics modeCharacteristics) {
        super.updateModeCharacteristics(modeCharacteristics);
        // Notifies only after the shared capabilities are re-read.
        notifyModeCharacteristicsUpdate();
    }

}
