package com.renvozo.app.meitucamera.api;

import android.content.Context;

import com.renvozo.library.camera.util.CameraMirrorUtil;
import com.renvozo.library.camera.util.CameraUtils;
import com.renvozo.meitupic.routingannotation.ExportedMethod;

/**
 * Exported static wrappers that pass each camera capability query and mirror setting straight to
 * the camera library's helpers with the caller's context.
 */
public class CameraApi {

    @ExportedMethod
    public static boolean hasFrontFacingCamera(Context context) {
        return CameraUtils.hasFrontFacingCamera(context);
    }

    @ExportedMethod
    public static boolean isCameraSwitchable(Context context) {
        return CameraUtils.isCameraSwitchable(context);
    }

    @ExportedMethod
    public static boolean isAutoMirror(Context context) {
        return CameraMirrorUtil.isFrontFlipAuto(context);
    }

    @ExportedMethod
    public static void setAutoMirror(Context context, boolean mirror) {
        CameraMirrorUtil.setFrontFlipAuto(context, mirror);
    }

}
