package com.renvozo.library.media.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * 全局特效相关信息
 */
public class GlobalShaderInfo implements Parcelable {

    private float mBright;
    private float mContrast;
    private float mSaturate;
    private float mTemperStrength;
    private float mDarkStrength;
    private float mSharpenStrength;
    /**
     * 是否使用新的全局特效参数接口
     */
    private boolean mUseNewShaderInterface = false;
    /**
     * Keyed by effect id with boxed Float strengths. A put with an existing id replaces its
     * strength.
     */
    private SparseArray<Float> mShaderArray = new SparseArray<>();

    /**
     * All six base parameters start at 0 and the shader list starts empty.
     */
    public GlobalShaderInfo() {

    }

    /**
     * 全局特效参数添加函数
     */
    public void addShader(int id, float strength) {
        // The first call switches the flag on. No method in this class switches it back off.
        mUseNewShaderInterface = true;
        mShaderArray.put(id, strength);
    }

    /**
     * 获取基础参数之一的亮度
     * @return 亮度参数
     */
    public float getBright() {
        return mBright;
    }

    /**
     * 获取基础参数之一的对比度
     * @return 对比度参数
     */
    public float getContrast() {
        return mContrast;
    }

    /**
     * 获取暗角参数
     * @return 暗角参数
     */
    public float getDarkStrength() {
        return mDarkStrength;
    }

    /**
     * 获取基础参数饱和度
     * @return 饱和度参数
     */
    public float getSaturate() {
        return mSaturate;
    }

    /**
     * 获取全局特效滤镜参数
     *
     * @return 获取mShaderArray
     */
    public SparseArray<Float> getShaderArray() {
        // Returns the live array. Entries put through it directly do not set
        // mUseNewShaderInterface; only addShader does.
        return mShaderArray;
    }

    /**
     * 获取锐化参数
     * @return 锐化参数
     */
    public float getSharpenStrength() {
        return mSharpenStrength;
    }

    /**
     * 获取色温参数
     * @return 色温参数
     */
    public float getTemperStrength() {
        return mTemperStrength;
    }

    /**
     * 查询是否使用新的全局特效处理接口
     */
    public boolean isUseNewShaderInterface() {
        return mUseNewShaderInterface;
    }

    /**
     * 设置基础参数之一的亮度
     * @param bright 亮度参数
     */
    public void setBright(float bright) {
        this.mBright = bright;
    }

    /**
     * 设置基础参数之一的对比度
     * @param contrast 对比度参数
     */
    public void setContrast(float contrast) {
        this.mContrast = contrast;
    }

    /**
     * 设置暗角参数
     * @param strength 暗角参数
     */
    public void setDarkStrength(float strength) {
        this.mDarkStrength = strength;
    }

    /**
     * 设置基础参数之一的饱和度
     * @param saturate 饱和度参数
     */
    public void setSaturate(float saturate) {
        this.mSaturate = saturate;
    }

    /**
     * 设置锐化参数
     * @param strength 锐化参数
     */
    public void setSharpenStrength(float strength) {
        this.mSharpenStrength = strength;
    }

    /**
     * 设置色温参数
     *
     * @param strength 色温强度
     */
    public void setTemperStrength(float strength) {
        this.mTemperStrength = strength;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The six base parameters are written first, then the flag and the shader array, and
        // GlobalShaderInfo(Parcel) reads them in the same order.
        dest.writeFloat(this.mBright);
        dest.writeFloat(this.mContrast);
        dest.writeFloat(this.mSaturate);
        dest.writeFloat(this.mTemperStrength);
        dest.writeFloat(this.mDarkStrength);
        dest.writeFloat(this.mSharpenStrength);
        dest.writeByte(this.mUseNewShaderInterface ? (byte) 1 : (byte) 0);
        int size = this.mShaderArray.size();
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            dest.writeInt(this.mShaderArray.keyAt(i));
            dest.writeValue(this.mShaderArray.valueAt(i));
        }
    }

    /**
     * Must mirror the write order exactly: bright, contrast, saturate, temperature, dark, sharpen,
     * flag, shader array.
     */
    protected GlobalShaderInfo(Parcel in) {
        this.mBright = in.readFloat();
        this.mContrast = in.readFloat();
        this.mSaturate = in.readFloat();
        this.mTemperStrength = in.readFloat();
        this.mDarkStrength = in.readFloat();
        this.mSharpenStrength = in.readFloat();
        this.mUseNewShaderInterface = in.readByte() != 0;
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            int key = in.readInt();
            this.mShaderArray.put(key, (Float) in.readValue(Float.class.getClassLoader()));
        }
    }

    public static final Parcelable.Creator<GlobalShaderInfo> CREATOR = new Parcelable.Creator<GlobalShaderInfo>() {
        @Override
        public GlobalShaderInfo createFromParcel(Parcel source) {
            return new GlobalShaderInfo(source);
        }

        @Override
        public GlobalShaderInfo[] newArray(int size) {
            return new GlobalShaderInfo[size];
        }
    };
}
