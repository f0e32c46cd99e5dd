/*
 * Switches a camera between Huawei kit modes and an MTCameraMode path. buildBaseCamera lazily
 * creates a single BaseCameraHuaWei for non-MTCameraMode modes; changeMode swaps the active mode
 * and, when crossing between the two kinds, hands MTCamera a different base camera.
 * configureMTCameraSwitcher must run first, since changeMode uses the context, MTCamera and
 * fallback manager it stores.
 */
package com.renvozo.library.camera.huawei;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.basecamera.BaseCamera;
import com.renvozo.library.camera.huawei.mode.HwCameraMode;
import com.renvozo.library.camera.huawei.mode.MTCameraMode;
import com.renvozo.library.camera.util.CameraLog;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class HuaWeiCameraManager implements MTCamera.CameraManager {

    private MTCamera        mtCamera;
    private BaseCameraHuaWei baseCamera;
    private HwCameraMode     cameraMode;
    private Context          context;
    private MTCamera.CameraManager cameraSwitcher;

    public HuaWeiCameraManager(HwCameraMode cameraMode) {
        this.cameraMode = cameraMode;
    }

    @Override
    public BaseCamera buildBaseCamera(Context context) {
        // Builds only once, and only while the current mode is not an MTCameraMode; otherwise
        // returns the existing instance, which is null if none was built yet.
        if (baseCamera == null && !(cameraMode instanceof MTCameraMode)) {
            baseCamera = new BaseCameraHuaWei(context,cameraMode);
            cameraMode.onAttachBaseCamera(baseCamera);
        }
        return baseCamera;
    }

    public boolean changeMode(HwCameraMode cameraMode) {
        if (mtCamera != null && mtCamera.isCameraBusy()) {
            CameraLog.log("HuaWeiCameraManager", "change mode but camera is Processing.");
            return false;
        }
        // Refuses when no mode was set or the type is unchanged; the argument must be non-null
        // because its type is read here.
        if (this.cameraMode == null || this.cameraMode.getCameraModeType() == cameraMode.getCameraModeType()) {
            CameraLog.log("HuaWeiCameraManager", "change mode mode type not changed.");
            return false;
        }
        HwCameraMode previousMode = this.cameraMode;
        // Set before buildBaseCamera below, since that method checks this field to decide whether
        // it may build.
        this.cameraMode = cameraMode;
        boolean isMTCameraMode = cameraMode instanceof MTCameraMode;
        if (isMTCameraMode) {
            mtCamera.changeBaseCamera(cameraSwitcher.buildBaseCamera(context));
        } else if (previousMode instanceof MTCameraMode) {
            mtCamera.changeBaseCamera(buildBaseCamera(context));
        }
        // Moving between two Huawei modes keeps the same base camera and only changes its mode in
        // place.
        if (!isMTCameraMode) {
            cameraMode.onAttachBaseCamera(baseCamera);
            baseCamera.changeMode(cameraMode);
        }
        return true;
    }

    public void configureMTCameraSwitcher(Context context, MTCamera mtCamera, MTCamera.CameraManager cameraSwitcher) {
        this.context = context;
        this.mtCamera = mtCamera;
        this.cameraSwitcher = cameraSwitcher;
    }
}
