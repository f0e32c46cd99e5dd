/*
 * Describes an MV template as an ordered list of segment metadata plus a deprecated output width
 * and height, and carries all of it across a Parcel. writeToParcel and the Parcel constructor
 * share one fixed order: width, height, then the list. A field added to one must be added to the
 * other at the same spot. The list is created once and handed out live by getMetadata, so changes
 * made by callers are seen here.
 */
package com.renvozo.library.media.model.mv;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * MV模板信息
 */
public class BaseMVInfo implements Parcelable {

    /**
     * Final and filled in place, even when read from a parcel; addMetaData keeps null entries out
     * of it.
     */
    private final List<AbsMVMetadata> mAbsMVMetadataList = new ArrayList<>();

    private int mMVOutputWidth;
    private int mMVOutputHeight;

    public BaseMVInfo() {

    }

    public void addMetaData(AbsMVMetadata absMVMetadata) {
        if (absMVMetadata == null) {
            return;
        }
        mAbsMVMetadataList.add(absMVMetadata);
    }

    /**
     * 获取MV输出视频的高度
     *
     * @return MV输出视频高度
     */
    @Deprecated
    public int getMVOutputHeight() {
        return mMVOutputHeight;
    }

    /**
     * 获取MV输出视频的宽度
     *
     * @return MV输出视频宽度
     */
    @Deprecated
    public int getMVOutputWidth() {
        return mMVOutputWidth;
    }

    /**
     * MV分镜信息
     *
     * @return 分镜列表
     */
    @NonNull
    public List<AbsMVMetadata> getMetadata() {
        return mAbsMVMetadataList;
    }

    /**
     * 设置MV输出视频的高度
     *
     * @param mvOutputHeight 输出高度
     */
    @Deprecated
    public void setMVOutputHeight(int mvOutputHeight) {
        mMVOutputHeight = mvOutputHeight;
    }

    /**
     * 设置MV输出视频的宽度
     *
     * @param mvOutputWidth 输出宽度
     */
    @Deprecated
    public void setMVOutputWidth(int mvOutputWidth) {
        mMVOutputWidth = mvOutputWidth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mMVOutputWidth);
        dest.writeInt(this.mMVOutputHeight);
        dest.writeList(this.mAbsMVMetadataList);
    }

    protected BaseMVInfo(Parcel in) {
        this.mMVOutputWidth = in.readInt();
        this.mMVOutputHeight = in.readInt();
        // Field initializers run before this body, so the list already exists and readList appends
        // into it.
        in.readList(this.mAbsMVMetadataList, AbsMVMetadata.class.getClassLoader());
    }

    public static final Parcelable.Creator<BaseMVInfo> CREATOR = new Parcelable.Creator<BaseMVInfo>() {
        @Override
        public BaseMVInfo createFromParcel(Parcel source) {
            return new BaseMVInfo(source);
        }

        @Override
        public BaseMVInfo[] newArray(int size) {
            return new BaseMVInfo[size];
        }
    };
}
