package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the Weibo SDK's share objects (the Weibo SDK is not served; nothing is shared): a media item's id, title, description, link and thumbnail (JPEG bytes), written to and read
 * from a Parcel in that order.
 */
public abstract class BaseMediaObject implements Parcelable {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public byte[] thumbData;

    public BaseMediaObject() {
    }

    public BaseMediaObject(Parcel in) {
        identify = in.readString();
        title = in.readString();
        description = in.readString();
        actionUrl = in.readString();
        thumbData = in.createByteArray();
    }

    public void setThumbImage(Bitmap bitmap) {
        if (bitmap == null) {
            thumbData = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }

    /** Whether the item carries a link to open. */
    public boolean checkArgs() {
        return actionUrl != null && !actionUrl.isEmpty();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(identify);
        out.writeString(title);
        out.writeString(description);
        out.writeString(actionUrl);
        out.writeByteArray(thumbData);
    }

    public abstract int getObjType();

    protected abstract String toExtraMediaString();

    protected abstract BaseMediaObject toExtraMediaObject(String strType);
}
