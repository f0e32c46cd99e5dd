/*
 * Collects a filter id, a shader type and an ordered list of input sources, and can be sent as a
 * Parcel or serialized. Sources are appended in call order through the addFilterInputSource
 * overloads and read back through getFilterInputSource.
 */
package com.renvozo.library.media.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 特效滤镜信息
 */
public class FilterInfo implements Serializable, Parcelable {
    /**
     * The list is final and created here, so it is never null. This includes instances rebuilt
     * from a Parcel, which add into the list rather than replacing it.
     */
    private final ArrayList<FilterInputSourceInfo> mFilterInputSourceInfos = new ArrayList<>();
    /**
     * 无渲染效果滤镜（特效）
     */
    public static final int FILTER_ID_WITHOUT_EFFECT = -1;

    private int mFilterId;
    private int mShaderType;

    public FilterInfo() {
    }

    public FilterInfo(int filterId, int shaderType) {
        this.mFilterId = filterId;
        this.mShaderType = shaderType;
    }

    /**
     * 添加特效输入源信息
     */
    public void addFilterInputSource(FilterInputSourceInfo filterInputSourceInfo) {
        // A null source is ignored rather than stored.
        if (filterInputSourceInfo == null) {
            return;
        }
        this.mFilterInputSourceInfos.add(filterInputSourceInfo);
    }

    /**
     * 添加特效输入源信息
     */
    public void addFilterInputSource(String path, int type) {
        // The int passed as type becomes the new entry's index, and encryption defaults to false.
        addFilterInputSource(path, type, false);
    }

    /**
     * 添加特效输入源信息
     */
    public void addFilterInputSource(String path, int type, boolean encrypt) {
        // Unlike the overload that takes an entry, this one always adds an entry, even when the
        // path is null.
        this.mFilterInputSourceInfos.add(new FilterInputSourceInfo(path, type, encrypt));
    }

    /**
     * @return 获取特效id
     */
    public int getFilterId() {
        return mFilterId;
    }

    /**
     * @return 返回特效输入源列表
     */
    public List<FilterInputSourceInfo> getFilterInputSource() {
        // Returns the live list, not a copy. Changes made by a caller alter this FilterInfo and
        // what writeToParcel sends.
        return mFilterInputSourceInfos;
    }

    /**
     * @return 返回类型
     */
    public int getShaderType() {
        return mShaderType;
    }

    /**
     * 设置特效id
     *
     * @param filterId 特效id
     */
    public void setFilterId(int filterId) {
        this.mFilterId = filterId;
    }

    /**
     * 设置特效类型
     *
     * @param shaderType 特效类型
     */
    public void setShaderType(int shaderType) {
        this.mShaderType = shaderType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mFilterId);
        dest.writeInt(this.mShaderType);
        // writeTypedList writes each entry through FilterInputSourceInfo.writeToParcel. The Parcel
        // constructor reads the list back with the matching CREATOR after the two ints.
        dest.writeTypedList(this.mFilterInputSourceInfos);
    }

    protected FilterInfo(Parcel in) {
        this.mFilterId = in.readInt();
        this.mShaderType = in.readInt();
        this.mFilterInputSourceInfos.addAll(in.createTypedArrayList(FilterInputSourceInfo.CREATOR));
    }

    public static final Parcelable.Creator<FilterInfo> CREATOR = new Parcelable.Creator<FilterInfo>() {
        @Override
        public FilterInfo createFromParcel(Parcel source) {
            return new FilterInfo(source);
        }

        @Override
        public FilterInfo[] newArray(int size) {
            return new FilterInfo[size];
        }
    };
}
