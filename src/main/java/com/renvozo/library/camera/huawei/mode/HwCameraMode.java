/*
 * Defines the contract each camera mode follows: report a numeric mode type, take the attached
 * BaseCameraHuaWei, and re-read capabilities from ModeCharacteristics, then tell a single
 * registered listener through notifyModeCharacteristicsUpdate. onConfigured is an optional hook
 * that does nothing by default. The static getSupportedModes lists the mode types for one facing
 * direction and always puts MTCameraMode.MODE_TYPE first.
 */
package com.renvozo.library.camera.huawei.mode;

import android.content.Context;

import androidx.annotation.RequiresApi;

import com.huawei.camera.camerakit.CameraInfo;
import com.huawei.camera.camerakit.CameraKit;
import com.huawei.camera.camerakit.ModeCharacteristics;
import com.renvozo.library.camera.huawei.BaseCameraHuaWei;

@RequiresApi(api = 21)
public abstract class HwCameraMode {

    /**
     * Only one listener is kept; setting another replaces it, and setting null silences
     * notifications.
     */
    private OnModeCharacteristicsUpdateListener updateListener;

    public HwCameraMode() {
    }

    public abstract int getCameraModeType();

    public abstract void onAttachBaseCamera(BaseCameraHuaWei baseCameraHuaWei);

    public void onConfigured() {
    }

    /**
     * 模式特性更新
     */
    public abstract void updateModeCharacteristics(ModeCharacteristics modeCharacteristics);

    protected void notifyModeCharacteristicsUpdate() {
        if (updateListener != null) {
            updateListener.OnModeCharacteristicsUpdate();
        }
    }

    /**
     * 获取所有支持的模式
     */
    public static int[] getSupportedModes(Context context, String cameraTypeExtra) {
        CameraKit cameraKit = CameraKit.getInstance(context);
        // Without the camera kit or a camera id list, only MTCameraMode.MODE_TYPE is reported.
        if (null == cameraKit) {
            return new int[]{MTCameraMode.MODE_TYPE};
        }

        String[] cameraIdList = cameraKit.getCameraIdList();
        if (null == cameraIdList) {
            return new int[]{MTCameraMode.MODE_TYPE};
        }

        int[] backModes = null;
        // Only the first camera whose facing matches cameraTypeExtra is used; cameraTypeExtra must
        // not be null once a camera with facing type 0 or 1 is reached.
        for (String cameraId : cameraIdList) {
            CameraInfo cameraInfo = cameraKit.getCameraInfo(cameraId);
            // facing type 0 = front, 1 = back
            if (cameraInfo.getFacingType() == 0 && cameraTypeExtra.equals("FRONT_FACING") ||
                    cameraInfo.getFacingType() == 1 && cameraTypeExtra.equals("BACK_FACING")) {
                backModes = cameraKit.getSupportedModes(cameraId);
                break;
            }
        }

        if (null == backModes) {
            return new int[]{MTCameraMode.MODE_TYPE};
        } else {
            // Reserves index 0 for MTCameraMode.MODE_TYPE and shifts the kit's modes right by one,
            // e.g. {1, 2, 4} becomes {999, 1, 2, 4}.
            int[] allModes = new int[backModes.length + 1];
            System.arraycopy(backModes, 0, allModes, 1, backModes.length);
            allModes[0] = MTCameraMode.MODE_TYPE;
            return allModes;
        }
    }

    /**
     * 模式特性更新回调
     */
    public interface OnModeCharacteristicsUpdateListener {
        void OnModeCharacteristicsUpdate();
    }

    public void setOnModeCharacteristicsUpdateListener(OnModeCharacteristicsUpdateListener listener) {
        this.updateListener = listener;
    }
}
