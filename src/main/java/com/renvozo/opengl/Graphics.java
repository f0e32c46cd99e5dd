/*
 * Registers shader parameters with the native renderer by passing each object's native handle, and
 * removes them by index.
 */
package com.renvozo.opengl;

import androidx.annotation.Keep;

import com.renvozo.debug.Logger;

import java.util.List;

@Keep
public final class Graphics {
    private static final String TAG = "Graphics";

    public static boolean registerShaderParam(List<GLShaderParam> params) {
        // The list is copied into an array for the varargs overload. A null list throws.
        GLShaderParam p[] = new GLShaderParam[params.size()];

        params.toArray(p);

        return registerShaderParam(p);
    }

    public static boolean registerShaderParam(GLShaderParam... params) {
        boolean result = false;

        // Null entries are skipped. Earlier failures are only logged, because each result
        // overwrites the last, so the return value reflects the last non-null entry. An empty
        // array returns false.
        for (GLShaderParam param : params) {
            if (param != null) {
                result = registerShaderParam(param);

                if (!result) {
                    Logger.error(TAG, "registerShaderParam " + param.getId() + " fail!");
                }
            }
        }

        return result;
    }

    public static boolean registerShaderParam(GLShaderParam param) {
        if (param == null) {
            throw new NullPointerException("parse param must not be null");
        }

        return registerShaderParam(param.getNativeContext());
    }

    public static native void unregisterShaderParam(int idx);

    private static native boolean registerShaderParam(long param);
}
