package com.renvozo.app.meitucamera.api;

import android.content.Context;

import com.renvozo.library.camera.util.CameraUtil;
import com.renvozo.meitupic.routingannotation.ExportedMethod;

/**
 * Exported static wrappers that pass each camera capability query and mirror setting straight to
 * CameraUtil with the caller's context.
 */
public class CameraApi {

    @ExportedMethod
    public static boolean hasFrontFacingCamera(Context context) {
        return CameraUtil.hasFrontFacingCamera(context);
    }

    @ExportedMethod
    public static boolean isCameraSwitchable(Context context) {
        return CameraUtil.isCameraSwitchable(context);
    }

    @ExportedMethod
    public static boolean isAutoMirror(Context context) {
        return CameraUtil.isAutoMirror(context);
    }

    @ExportedMethod
    public static void setAutoMirror(Context context, boolean mirror) {
        CameraUtil.setAutoMirror(context, mirror);
    }

}
