/*
 * Java owner of a native effect-description object. The constructor creates it, each setter
 * forwards one property to it by handle, and two getters read back the effect's scale and center.
 * MvVideoBeautyEffectTemplate passes nativeInstance() to its native create, update and time calls,
 * and it later updates this same object when tracks move, scale or rotate. The native object is
 * freed only in finalize, so it lives as long as the Java object stays reachable, including while
 * cached in the template's static map.
 */
package com.renvozo.core.MvVideoBeauty;

import android.graphics.Bitmap;

import com.renvozo.core.mvtexteffect.NativeBaseClass;

public class VideoBeautyInfo extends NativeBaseClass {
    /**
     * Native handle set once in the constructor and passed to every native method.
     */
    private long instance;

    private native long nCreate();

    private native void nFinalizer(long instance);

    private native void nSetEffectID(long instance, int effectID);

    private native void nSetStartPos(long instance, int startPos);

    private native void nSetDuration(long instance, int duration);

    private native void nSetText(long instance, String text, int length);

    private native void nSetCenter(long instance, float centerX, float centerY);

    private native void nSetScaleInfo(long instance, float widthScale, float heightScale);

    private native void nSetRotateAngle(long instance, float angle);

    private native void nSetTypeface(long instance, String typeface);

    private native void nSetImage(long instance, Bitmap bitmap);

    private native void nSetFlipState(long instance, boolean flip);

    private native void nSetSubtiltleType(long instance, int subtitleType);

    private native void nSetTextFontSize(long instance, int fontSize);

    private native float nGetEffectScaleInfo(long instance);

    private native float[] nGetEffectCenterInfo(long instance);

    private native void nSetLuaPath(long instance, String luaPath);

    public VideoBeautyInfo() {
        // Creation runs as a Runnable passed to trySyncRunNativeMethod from NativeBaseClass, and
        // instance is assigned inside that Runnable.
        NativeBaseClass.trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                VideoBeautyInfo.this.instance = VideoBeautyInfo.this.nCreate();
            }
        });
    }

    public void setStartTime(int startTime) {
        nSetStartPos(this.instance, startTime);
    }

    public void setDuration(int duration) {
        nSetDuration(this.instance, duration);
    }

    public void setEffectID(int effectID) {
        nSetEffectID(this.instance, effectID);
    }

    /**
     * The length is forwarded as given rather than derived from text.
     */
    public void setText(String text, int length) {
        nSetText(this.instance, text, length);
    }

    public void setCenter(float cX, float cY) {
        nSetCenter(this.instance, cX, cY);
    }

    public void setScaleInfo(float widthScale, float heightScale) {
        nSetScaleInfo(this.instance, widthScale, heightScale);
    }

    public void setRotateAngle(float ang) {
        nSetRotateAngle(this.instance, ang);
    }

    public void setTypeFace(String typeface) {
        nSetTypeface(this.instance, typeface);
    }

    public void setFlipState(boolean iflip) {
        nSetFlipState(this.instance, iflip);
    }

    public void setTextFontSize(int fontSize) {
        nSetTextFontSize(this.instance, fontSize);
    }

    public void setSubtiltleType(int nSubtitleType) {
        nSetSubtiltleType(this.instance, nSubtitleType);
    }

    public void setImage(Bitmap pStickImage) {
        nSetImage(this.instance, pStickImage);
    }

    /**
     * Appends a fixed script location. For example, "/data/pkg" becomes
     * "/data/pkg/luaScript/run.lua", and a trailing slash on the argument yields a double slash.
     */
    public void setLuaPath(String effectPkgPath) {
        String luaPath = effectPkgPath + "/luaScript/run.lua";
        nSetLuaPath(this.instance, luaPath);
    }

    public float getEffectScaleInfo() {
        return nGetEffectScaleInfo(this.instance);
    }

    /**
     * The template reads elements 0 and 1 as the center's x and y.
     */
    public float[] getEffectCenterInfo() {
        return nGetEffectCenterInfo(this.instance);
    }

    public long nativeInstance() {
        return this.instance;
    }

    /**
     * Frees the native object. The finally block makes super.finalize run even if the native call
     * throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            nFinalizer(this.instance);
        } finally {
            super.finalize();
        }
    }
}
