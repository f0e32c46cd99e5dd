/*
 * Holds optional switches and parameters for three image effects (beauty, soft focus and dark
 * corner) and carries them across an Android Parcel. The three enable flags and the area flag are
 * boxed Booleans that start null, so a reader can tell "never set" from false. The level, blur,
 * alpha, file path and decrypt fields are plain values. writeToParcel and the Parcel constructor
 * must handle the fields in the same order, and CREATOR ties the two together for the framework.
 */
package com.renvozo.library.media.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 内部效果信息
 */

public class InnerEffectInfo implements Parcelable {
    /**
     * Null until setAreaAsian is called; a caller that unboxes the getter result into a boolean
     * before then gets a NullPointerException.
     */
    private Boolean mIsAreaAsian = null;
    private Boolean mEnableBeauty = null;
    private int mBeautyLevel;

    private Boolean mEnableSoftFocus = null;
    private String mSoftFocusMaskFile;
    private boolean mSoftFocusFileDecrypt;
    private float mSoftFocusBlur;

    private Boolean mEnableDarkCorner = null;
    private float mDarkCornerAlpha;
    private String mDarkCornerFile;
    private boolean mDarkCornerFileDecrypt;

    public Boolean getAreaAsian() {
        return mIsAreaAsian;
    }

    public int getBeautyLevel() {
        return mBeautyLevel;
    }

    public float getDarkCornerAlpha() {
        return mDarkCornerAlpha;
    }

    public String getDarkCornerFile() {
        return mDarkCornerFile;
    }

    public Boolean getEnableBeauty() {
        return mEnableBeauty;
    }

    public Boolean getEnableDarkCorner() {
        return mEnableDarkCorner;
    }

    public Boolean getEnableSoftFocus() {
        return mEnableSoftFocus;
    }

    public float getSoftFocusBlur() {
        return mSoftFocusBlur;
    }

    public String getSoftFocusMaskFile() {
        return mSoftFocusMaskFile;
    }

    public boolean isDarkCornerFileDecrypt() {
        return mDarkCornerFileDecrypt;
    }

    public boolean isSoftFocusFileDecrypt() {
        return mSoftFocusFileDecrypt;
    }

    /**
     * The primitive argument is autoboxed, so after this or any of the enable setters is called
     * the field is never null again; it can be changed but not cleared.
     */
    public void setAreaAsian(boolean areaAsian) {
        mIsAreaAsian = areaAsian;
    }

    public void setBeautyLevel(int beautyLevel) {
        mBeautyLevel = beautyLevel;
    }

    public void setDarkCornerAlpha(float darkCornerAlpha) {
        mDarkCornerAlpha = darkCornerAlpha;
    }

    public void setDarkCornerFile(String darkCornerFile) {
        mDarkCornerFile = darkCornerFile;
    }

    public void setDarkCornerFileDecrypt(boolean darkCornerFileDecrypt) {
        mDarkCornerFileDecrypt = darkCornerFileDecrypt;
    }

    public void setEnableBeauty(boolean enable) {
        mEnableBeauty = enable;
    }

    public void setEnableDarkCorner(boolean enable) {
        mEnableDarkCorner = enable;
    }

    public void setEnableSoftFocus(boolean enable) {
        mEnableSoftFocus = enable;
    }

    public void setSoftFocusBlur(float softFocusBlur) {
        mSoftFocusBlur = softFocusBlur;
    }

    public void setSoftFocusFileDecrypt(boolean softFocusFileDecrypt) {
        mSoftFocusFileDecrypt = softFocusFileDecrypt;
    }

    public void setSoftFocusMaskFile(String softFocusMaskFile) {
        mSoftFocusMaskFile = softFocusMaskFile;
    }

    public InnerEffectInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order written here is the wire format: the Parcel constructor reads in exactly this
     * sequence, so adding, removing or moving a field in one method without the other shifts every
     * later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the value with its type, which lets a null Boolean survive the round
        // trip; writeInt or writeByte could not carry null.
        dest.writeValue(mIsAreaAsian);
        dest.writeValue(mEnableBeauty);
        dest.writeInt(mBeautyLevel);
        dest.writeValue(mEnableSoftFocus);
        dest.writeString(mSoftFocusMaskFile);
        // Stored as one byte, 1 for true and 0 for false; the constructor maps any non-zero byte
        // back to true.
        dest.writeByte(mSoftFocusFileDecrypt ? (byte) 1 : (byte) 0);
        dest.writeFloat(mSoftFocusBlur);
        dest.writeValue(mEnableDarkCorner);
        dest.writeFloat(mDarkCornerAlpha);
        dest.writeString(mDarkCornerFile);
        dest.writeByte(mDarkCornerFileDecrypt ? (byte) 1 : (byte) 0);
    }

    protected InnerEffectInfo(Parcel in) {
        // readValue returns Object, so the cast restores the Boolean, and a null written by
        // writeValue comes back as null.
        mIsAreaAsian = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mEnableBeauty = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mBeautyLevel = in.readInt();
        mEnableSoftFocus = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mSoftFocusMaskFile = in.readString();
        mSoftFocusFileDecrypt = in.readByte() != 0;
        mSoftFocusBlur = in.readFloat();
        mEnableDarkCorner = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mDarkCornerAlpha = in.readFloat();
        mDarkCornerFile = in.readString();
        mDarkCornerFileDecrypt = in.readByte() != 0;
    }

    /**
     * The framework calls createFromParcel to rebuild an instance and newArray to size typed
     * arrays; newArray(3) gives three null slots.
     */
    public static final Creator<InnerEffectInfo> CREATOR = new Creator<InnerEffectInfo>() {
        @Override
        public InnerEffectInfo createFromParcel(Parcel source) {
            return new InnerEffectInfo(source);
        }

        @Override
        public InnerEffectInfo[] newArray(int size) {
            return new InnerEffectInfo[size];
        }
    };
}
