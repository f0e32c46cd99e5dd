/*
 * A web-page share item of type 5 with no extra media text; CREATOR reads the five fields in the
 * order BaseMediaObject writes them.
 */
package com.sina.weibo.sdk.api;

import android.os.Parcel;

/**
 * Stand-in for the Weibo SDK's share objects (the Weibo SDK is not served; nothing is shared): a web page.
 */
public class WebpageObject extends BaseMediaObject {

    public WebpageObject() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getObjType() {
        return 5;
    }

    @Override
    protected String toExtraMediaString() {
        return null;
    }

    @Override
    protected BaseMediaObject toExtraMediaObject(String strType) {
        return this;
    }

    public static final Creator<WebpageObject> CREATOR = new Creator<WebpageObject>() {
        @Override
        public WebpageObject createFromParcel(Parcel in) {
            WebpageObject object = new WebpageObject();
            object.identify = in.readString();
            object.title = in.readString();
            object.description = in.readString();
            object.actionUrl = in.readString();
            object.thumbData = in.createByteArray();
            return object;
        }

        @Override
        public WebpageObject[] newArray(int size) {
            return new WebpageObject[size];
        }
    };
}
