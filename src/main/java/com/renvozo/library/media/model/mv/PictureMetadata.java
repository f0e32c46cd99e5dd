/*
 * Describes an image segment of an MV by its path, and parcels it after whatever its parent
 * writes.
 */
package com.renvozo.library.media.model.mv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * mv分镜中的图片元信息实体
 */
public class PictureMetadata extends AbsMVMetadata {

    private String mPath;

    public PictureMetadata() {

    }

    public PictureMetadata(String path) {
        this.mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent writes first and the path last; the Parcel constructor below must read in
        // that same order or every later value shifts.
        super.writeToParcel(dest, flags);
        dest.writeString(this.mPath);
    }

    protected PictureMetadata(Parcel in) {
        super(in);
        // A null path written by writeString comes back as null.
        this.mPath = in.readString();
    }

    public static final Parcelable.Creator<PictureMetadata> CREATOR = new Parcelable.Creator<PictureMetadata>() {
        @Override
        public PictureMetadata createFromParcel(Parcel source) {
            return new PictureMetadata(source);
        }

        @Override
        public PictureMetadata[] newArray(int size) {
            return new PictureMetadata[size];
        }
    };
}
