package com.renvozo.library.camera;

import android.content.Context;

import com.renvozo.library.camera.basecamera.BaseCamera;
import com.renvozo.library.camera.basecamera.LegacyCameraImpl;

/**
 * The camera manager of the app's own camera, which a Huawei camera mode hands the camera back
 * to: it builds the ordinary (android.hardware.Camera) base camera.
 */
public class SwitcherConfig implements MTCamera.CameraManager {
    private final boolean camera2;

    /**
     * @param camera2 whether the camera2 base camera was asked for; the ordinary one is built
     *                either way.
     */
    public SwitcherConfig(boolean camera2) {
        this.camera2 = camera2;
    }

    @Override
    public BaseCamera buildBaseCamera(Context context) {
        return new LegacyCameraImpl(context);
    }
}
