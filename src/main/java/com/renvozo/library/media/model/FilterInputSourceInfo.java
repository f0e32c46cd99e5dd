/*
 * Describes one filter input: a source path, its order in rendering (index) and whether it is
 * encrypted. FilterInfo keeps an ordered list of these, parcels them with writeTypedList and
 * rebuilds them through CREATOR. Fields are plain and unchecked, and the class can also be
 * serialized.
 */
package com.renvozo.library.media.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 特效滤镜输入源相关信息
 */

public class FilterInputSourceInfo implements Serializable, Parcelable {
    private String mSource;
    private int mIndex;
    private boolean mEncrypt;

    public FilterInputSourceInfo() {
    }

    public FilterInputSourceInfo(String source, int index) {
        // The two-argument form leaves encrypt false.
        this(source, index, false);
    }

    public FilterInputSourceInfo(String source, int index, boolean encrypt) {
        this.mSource = source;
        this.mIndex = index;
        this.mEncrypt = encrypt;
    }

    /**
     * 返回输入源在渲染中的顺序
     *
     * @return 在渲染中的顺序
     */

    public int getIndex() {
        return mIndex;
    }

    /**
     * 返回输入源
     *
     * @return 输入源地址
     */
    public String getSource() {
        return mSource;
    }

    /**
     * 判断接口源是否加密
     *
     * @return true 加密, false 非加密
     */
    public boolean isEncrypt() {
        return mEncrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.mEncrypt = encrypt;
    }

    /**
     * 设置输入源在渲染顺序
     *
     * @param index 在渲染中的顺序
     */
    public void setIndex(int index) {
        this.mIndex = index;
    }

    /**
     * 设置输入源
     *
     * @param source 输入源地址
     */
    public void setSource(String source) {
        this.mSource = source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order source, index, encrypt must match the Parcel constructor, which reads the
        // fields back in that sequence.
        dest.writeString(this.mSource);
        dest.writeInt(this.mIndex);
        // Encrypt travels as the byte 1 or 0, and the reader turns any non-zero byte into true.
        dest.writeByte(this.mEncrypt ? (byte) 1 : (byte) 0);
    }

    protected FilterInputSourceInfo(Parcel in) {
        this.mSource = in.readString();
        this.mIndex = in.readInt();
        this.mEncrypt = in.readByte() != 0;
    }

    /**
     * FilterInfo passes this CREATOR to createTypedArrayList to rebuild its list of sources.
     */
    public static final Parcelable.Creator<FilterInputSourceInfo> CREATOR = new Parcelable.Creator<FilterInputSourceInfo>() {
        @Override
        public FilterInputSourceInfo createFromParcel(Parcel source) {
            return new FilterInputSourceInfo(source);
        }

        @Override
        public FilterInputSourceInfo[] newArray(int size) {
            return new FilterInputSourceInfo[size];
        }
    };
}
