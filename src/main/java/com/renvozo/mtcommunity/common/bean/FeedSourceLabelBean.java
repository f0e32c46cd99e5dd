/*
 * Holds the four strings of a feed's source label and carries them across a Parcel. writeToParcel
 * writes name, icon, desc and link in that order, and the protected constructor, which CREATOR
 * calls, reads them back in the same order. No setters exist, so within this class only that
 * constructor assigns the fields.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The source label of a feed ("source_info"): the name and icon of where it was made, a short
 * description, and the link the label opens.
 */
public class FeedSourceLabelBean implements Parcelable {
    private String name;
    private String icon;
    private String desc;
    private String link;

    public static final Creator<FeedSourceLabelBean> CREATOR = new Creator<FeedSourceLabelBean>() {
        @Override
        public FeedSourceLabelBean createFromParcel(Parcel in) {
            return new FeedSourceLabelBean(in);
        }

        @Override
        public FeedSourceLabelBean[] newArray(int size) {
            return new FeedSourceLabelBean[size];
        }
    };

    public FeedSourceLabelBean() {
    }

    protected FeedSourceLabelBean(Parcel in) {
        name = in.readString();
        icon = in.readString();
        desc = in.readString();
        link = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getDesc() {
        return desc;
    }

    public String getLink() {
        return link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must stay exactly the one the Parcel constructor reads. All four fields are
     * plain strings, so swapping two writes would not fail; it would quietly put one field's text
     * into another.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeString(desc);
        dest.writeString(link);
    }
}
