/*
 * Holds the text and link of a detail video's link line and carries them across a Parcel. Either
 * string may be null.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The link line under a detail video (feed type 37), as the server sends it in "details_info":
 * its text and the link it opens.
 */
public class DetailInfo implements Parcelable {
    private String text;
    private String link;

    public static final Creator<DetailInfo> CREATOR = new Creator<DetailInfo>() {
        @Override
        public DetailInfo createFromParcel(Parcel in) {
            return new DetailInfo(in);
        }

        @Override
        public DetailInfo[] newArray(int size) {
            return new DetailInfo[size];
        }
    };

    public DetailInfo() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them. A null string reads back as null,
     * so a missing link survives the round trip.
     */
    protected DetailInfo(Parcel in) {
        text = in.readString();
        link = in.readString();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must stay text, then link, matching the Parcel constructor. Swapping either
        // side would put the link into text.
        dest.writeString(text);
        dest.writeString(link);
    }
}
