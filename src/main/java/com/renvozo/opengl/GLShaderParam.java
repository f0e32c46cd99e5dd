/*
 * Wraps a native shader-parameter object whose handle lives in mNativeContext and is owned by
 * native code. Native libraries load and native_init runs once per class, and the constructor
 * builds the native object. The setters pass shader sources, textures and uniform values to it,
 * and release frees it. Graphics reads the handle to register the object, and finalize raises an
 * error if release was never called.
 */
package com.renvozo.opengl;

import androidx.annotation.Keep;

import java.security.InvalidParameterException;

import loader.NativeLibLoader;

public final class GLShaderParam {

    protected boolean released = false;

    static {
        NativeLibLoader.load();
        native_init();
    }

    @Keep
    private long mNativeContext;

    public GLShaderParam(int shaderID, int attribute) {
        // Negative IDs are rejected before any native object is created. Zero is accepted.
        if (shaderID < 0) {
            throw new InvalidParameterException("Shader ID is invalid !");
        }

        native_setup(shaderID, attribute);
    }

    final long getNativeContext() {
        return mNativeContext;
    }

    public void release() {
        native_finalize();
        // Calling release twice calls native_finalize twice, and this flag does not stop it.
        released = true;
    }

    public native void setVertShader(String source);

    public native void setFragShader(String source);

    public native void setTexture(byte[] y, byte[] u, byte[] v, int yStrike, int uvStrike, int format);

    public native void setTexture(String texturePath, int textureId, boolean once);

    public native int getId();

    public native int getType();

    public native void setUniformValue(String name, int value);

    public native void setUniformValue(String name, float value);

    public native void setUniformValue(String name, int x, int y);

    public native void setUniformValue(String name, int x, int y, float[] value);

    public native void setUniformValue(String name, float x, float y);

    public native void setUniformValue(String name, int x, int y, int z);

    public native void setUniformValue(String name, float x, float y, float z);

    public native void setUniformValue(String name, int x, int y, int z, int w);

    public native void setUniformValue(String name, float x, float y, float z, float w);

    private native void native_setup(int shaderID, int attribute);

    private native void native_finalize();

    private static native void native_init();

    @Override
    protected void finalize() throws Throwable {
        // Throwing here is only a warning: exceptions thrown from finalize are ignored by the
        // runtime, so super.finalize is skipped.
        if (!released) {
            throw new RuntimeException("GLShaderParam native res leak, please call func `release`");
        }

        super.finalize();
    }
}
