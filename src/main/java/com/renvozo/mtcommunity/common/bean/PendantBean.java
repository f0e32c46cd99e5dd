/*
 * Holds a badge's picture url, width, height and link, and carries them across a Parcel in the
 * order url, width, height, link. CREATOR builds the copy through the protected constructor, which
 * reads that same order. No setters exist, so within this class only that constructor assigns the
 * fields.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

/**
 * A badge shown beside a user's name: its picture, size and the link it opens.
 */
public class PendantBean extends BaseBean implements Parcelable {
    private String url;
    private int width;
    private int height;
    private String link;

    public static final Creator<PendantBean> CREATOR = new Creator<PendantBean>() {
        @Override
        public PendantBean createFromParcel(Parcel in) {
            return new PendantBean(in);
        }

        @Override
        public PendantBean[] newArray(int size) {
            return new PendantBean[size];
        }
    };

    public PendantBean() {
    }

    /**
     * The mixed types make the order strict. Reading an int where a string was written shifts
     * every later field, so any new field must be added at the same place here and in
     * writeToParcel.
     */
    protected PendantBean(Parcel in) {
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
        link = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(link);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getLink() {
        return link;
    }
}
