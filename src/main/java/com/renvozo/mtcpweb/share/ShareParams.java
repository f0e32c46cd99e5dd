/*
 * Carries the link, title, text and image URL for a share action, and can be passed between
 * Android components as a Parcelable.
 */
package com.renvozo.mtcpweb.share;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ShareParams implements Parcelable {

    public final String shareUrl;
    public final String shareTitle;
    public final String shareContent;
    public final String shareImageUrl;

    /**
     * Short form for link-only shares: content and image URL become empty strings, never null.
     */
    public ShareParams(String shareUrl, String shareTitle) {
        this.shareUrl = shareUrl;
        this.shareTitle = shareTitle;
        this.shareContent = "";
        this.shareImageUrl = "";
    }

    /**
     * Null or empty content and image URL are turned into "", while url and title are stored as
     * given and may stay null.
     */
    public ShareParams(String shareUrl, String shareTitle, String shareContent, String shareImageUrl) {
        if (TextUtils.isEmpty(shareContent)) {
            shareContent = "";
        }
        if (TextUtils.isEmpty(shareImageUrl)) {
            shareImageUrl = "";
        }
        this.shareUrl = shareUrl;
        this.shareTitle = shareTitle;
        this.shareContent = shareContent;
        this.shareImageUrl = shareImageUrl;
    }

    @Override
    public String toString() {
        return "ShareParams{" +
                "shareUrl='" + shareUrl + '\'' +
                ", shareTitle='" + shareTitle + '\'' +
                ", shareContent='" + shareContent + '\'' +
                ", shareImageUrl='" + shareImageUrl + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order here must match the read order in the Parcel constructor; changing one side
        // alone would put, say, the title into shareUrl.
        parcel.writeString(shareUrl);
        parcel.writeString(shareTitle);
        parcel.writeString(shareContent);
        parcel.writeString(shareImageUrl);
    }


    protected ShareParams(Parcel in) {
        shareUrl = in.readString();
        shareTitle = in.readString();
        shareContent = in.readString();
        shareImageUrl = in.readString();
    }


    /**
     * Android uses this to rebuild instances from a Parcel; newArray supplies typed arrays when
     * lists of them are unparceled.
     */
    public static final Creator<ShareParams> CREATOR = new Creator<ShareParams>() {
        @Override
        public ShareParams createFromParcel(Parcel in) {
            return new ShareParams(in);
        }

        @Override
        public ShareParams[] newArray(int size) {
            return new ShareParams[size];
        }
    };
}
