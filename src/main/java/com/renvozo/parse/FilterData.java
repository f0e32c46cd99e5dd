/*
 * Wraps a native filter object that is reached only through the long handle nativeInstance. The
 * no-argument constructor creates a new native object with nCreate inside trySyncRunNativeMethod.
 * The long constructor takes an existing handle, copies its alpha values, flags and ID into
 * fields, and sends the device model to it. Getters re-read the native value on every call and
 * store it in the field. Setters write both the native side and the field. finalize releases the
 * native object with nFinalizer.
 */
package com.renvozo.parse;

import android.os.Build;

import androidx.annotation.Keep;

import com.renvozo.core.MTFilterGLNativeBaseClass;

@Keep
public class FilterData extends MTFilterGLNativeBaseClass {

    /**
     * These fields cache native values; no getter returns them without first reading the native
     * object again, so they only mirror the last value read or written.
     */
    private float filterAlpha;
    private float maleFilterAlpha;
    private float skinAlpha;
    private float fuseAlpha;
    private float whiteAlpha;
    private boolean needFaceData;
    private boolean needBodyMask;
    private int filterID;

    /**
     * Handle passed as the first argument to every instance native call; it is public, so outside
     * code can read or replace it.
     */
    public long nativeInstance;

    /**
     * Only nativeInstance is set here: the cached fields keep their defaults (0 and false), and
     * nSetPhoneType is not called, unlike the handle constructor.
     */
    public FilterData(){
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                nativeInstance = nCreate();
            }
        });
    }

    /**
     * Used by FilterDataHelper.parserFilterData with the handle that native parsing returns; each
     * value is read once, then Build.MODEL is sent as the phone type.
     */
    public FilterData(long instance){
        nativeInstance = instance;
        filterAlpha = nGetFilterAlpha(nativeInstance);
        maleFilterAlpha = nGetMaleFilterAlpha(nativeInstance);
        skinAlpha = nGetSkinAlpha(nativeInstance);
        fuseAlpha = nGetFuseAlpha(nativeInstance);
        whiteAlpha = nGetWhiteAlpha(nativeInstance);
        needFaceData = isNeedFaceData(nativeInstance);
        needBodyMask = isNeedBodyMask(nativeInstance);
        filterID = nGetFilterID(nativeInstance);
        nSetPhoneType(nativeInstance, android.os.Build.MODEL);
    }

    public void changeTextureValue(String name, String value) {
        nChangeInputTextureValue(nativeInstance, name, value);
    }

    public void changeUniformValue(int uniformID, String fragmentUniform, float value) {
        nChangeUniformValue(nativeInstance, uniformID, fragmentUniform, value);
    }

    /**
     * super.finalize sits in finally so it runs even when nFinalizer throws; the native object is
     * released with the handle this object holds when collected.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            nFinalizer(nativeInstance);
        } finally {
            super.finalize();
        }
    }

    /**
     * Each getter assigns the fresh native value to its field and returns it, so the cache always
     * matches the latest read.
     */
    public float getFilterAlpha(){
        return filterAlpha = nGetFilterAlpha(nativeInstance);
    }

    public int getFilterID() {
        return filterID = nGetFilterID(nativeInstance);
    }

    public float getFuseAlpha(){
        return fuseAlpha = nGetFuseAlpha(nativeInstance);
    }

    public float getMaleFilterAlpha() {
        return maleFilterAlpha = nGetMaleFilterAlpha(nativeInstance);
    }

    public float getSkinAlpha(){
        return skinAlpha = nGetSkinAlpha(nativeInstance);
    }

    public float getWhiteAlpha(){
        return whiteAlpha = nGetWhiteAlpha(nativeInstance);
    }

    public boolean isNeedBodyMask() {
        return needBodyMask = isNeedBodyMask(nativeInstance);
    }

    public boolean isNeedFaceData() {
        return needFaceData = isNeedFaceData(nativeInstance);
    }

    /**
     * The order of native write and field write differs between setters (native first here, field
     * first in setFuseAlpha), but after return both hold the same value.
     */
    public void setFilterAlpha(float alpha){
        nSetFilterAlpha(nativeInstance, alpha);
        filterAlpha = alpha;
    }

    public void setFuseAlpha(float fuseAlpha){
        this.fuseAlpha = fuseAlpha;
        nSetFuseAlpha(nativeInstance, fuseAlpha);
    }

    public void setMaleFilterAlpha(float alpha){
        nSetMaleFilterAlpha(nativeInstance, alpha);
        maleFilterAlpha = alpha;
    }

    public void setSkinAlpha(float skinAlpha){
        this.skinAlpha = skinAlpha;
        nSetSkinAlpha(nativeInstance, skinAlpha);
    }

    public void setWhiteAlpha(float whiteAlpha){
        this.whiteAlpha = whiteAlpha;
        nSetWhiteAlpha(nativeInstance, whiteAlpha);
    }

    private native long nCreate();
    private native void nFinalizer(long selfPtr);

    private native void nChangeInputTextureValue(long instance, String inValue, String inDefKey);

    private native void nChangeUniformValue(long instance, int id, String key, float value);

    private native float nGetFilterAlpha(long instance);
    private native float nGetFuseAlpha(long instance);
    private native float nGetMaleFilterAlpha(long instance);
    private native float nGetSkinAlpha(long instance);
    private native float nGetWhiteAlpha(long instance);

    /**
     * These native overloads take a long, so they do not clash with the public no-argument
     * isNeedFaceData and isNeedBodyMask.
     */
    private native boolean isNeedFaceData(long instance);
    private native boolean isNeedBodyMask(long instance);

    private native int nGetFilterID(long instance);

    private native void nSetFilterAlpha(long instance, float alpha);
    private native void nSetFuseAlpha(long instance, float alpha);
    private native void nSetMaleFilterAlpha(long instance, float alpha);
    private native void nSetSkinAlpha(long instance, float skinAlpha);
    private native void nSetWhiteAlpha(long instance, float whiteAlpha);

    private native void nSetPhoneType(long instance, String phone);
}
