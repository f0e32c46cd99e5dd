/*
 * Builds a Huawei camera manager around a normal mode and gives its camera fragment host mode
 * switching, switcher setup and sensor HDR control. attachTo adds the manager to an MTCamera
 * builder, switchMode asks the manager to change between portrait (mode 4) and normal, and
 * setSensorHdr acts on the mode stored in currentMode, which switchMode sets in its portrait
 * branch.
 */
package com.renvozo.app.meitucamera;

import android.content.Context;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.SwitcherConfig;
import com.renvozo.library.camera.huawei.HuaWeiCameraManager;
import com.renvozo.library.camera.huawei.mode.BaseHwCameraMode;
import com.renvozo.library.camera.huawei.mode.BokehHwCameraMode;
import com.renvozo.library.camera.huawei.mode.HwCameraMode;
import com.renvozo.library.camera.huawei.mode.MTCameraMode;
import com.renvozo.library.camera.huawei.mode.PortraitHwCameraMode;
import com.renvozo.library.camera.huawei.mode.VideoHwCameraMode;
import com.renvozo.pug.core.PugLog;

import app.abtest.AdConfig;

public class HwCameraModeController {
    private CameraFragment host;
    private Context context;
    private HuaWeiCameraManager cameraManager;
    private BaseHwCameraMode currentMode;

    private MTCameraMode normalMode = new MTCameraMode();
    private PortraitHwCameraMode portraitMode = new PortraitHwCameraMode();

    private VideoHwCameraMode videoMode = new VideoHwCameraMode();
    private BokehHwCameraMode bokehMode = new BokehHwCameraMode();

    public HwCameraModeController(CameraFragment owner, int defaultMode) {
        host = owner;
        context = owner.getContext();
        cameraManager = new HuaWeiCameraManager(normalMode);
    }

    /**
     * HDR counts as supported when the A/B test code is 1 and the front-facing camera reports more
     * than one supported mode; a null or one-entry array means no.
     */
    public static boolean isHdrSupported() {
        Boolean isOpen = (AdConfig.hdrTest.getCode() == 1);
        PugLog.recordLevel1("devuser", "ABcode HDR = " + isOpen);
        if (isOpen) {
            int[] hdrMode = HwCameraMode.getSupportedModes(
                    BaseApplication.getBaseApplication().getBaseContext(),
                    "FRONT_FACING");

            return (hdrMode != null && hdrMode.length > 1);
        }
        return false;
    }

    /**
     * Returns what changeMode reports, or false when there is no manager.
     */
    public boolean switchMode(int mode) {
        if (cameraManager != null) {
            // Mode 4 is portrait; everything else uses the normal mode
            if (mode == 4) {
                currentMode = portraitMode;
                return cameraManager.changeMode(currentMode);
            } else {
                return cameraManager.changeMode(normalMode);
            }
        }
        return false;
    }

    /**
     * Delegates switcher setup for the given camera to the manager, using the host's context.
     */
    public void configureSwitcher(MTCamera camera) {
        if (cameraManager != null) {
            cameraManager.configureMTCameraSwitcher(context,
                    camera,
                    new SwitcherConfig(false));
        }
    }

    public BaseHwCameraMode getCurrentMode() {
        return currentMode;
    }

    /**
     * Registers the manager as a builder component so it takes part in the camera built from that
     * builder.
     */
    public void attachTo(MTCamera.Builder builder) {
        if (cameraManager != null) {
            builder.addComponent(cameraManager);
        }
    }

    /**
     * The log records each request before the value is passed to currentMode.
     */
    public void setSensorHdr(boolean open) {
        if (cameraManager != null) {
            PugLog.recordLevel1("devuser", "setSensorHdrValue: open = " + open);
            currentMode.setSensorHdrValue(open);
        }
    }
}
