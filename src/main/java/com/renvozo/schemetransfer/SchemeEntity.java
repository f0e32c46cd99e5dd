/*
 * Wraps a Uri. It keeps the Uri as received in mOriginUri, stores the result of
 * UriUtils.transformMTECScheme in mUri, and caches that result's scheme, host, port, path and
 * query as public fields. The object travels as a Parcelable, so writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.renvozo.schemetransfer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.schemetransfer.util.UriUtils;

/**
 * 对Uri对象的封住
 *
 */
public class SchemeEntity implements Parcelable {

    public Uri mUri;
    public Uri mOriginUri;

    public String mScheme;
    public String mHost;
    public int mPort;
    public String mPath;
    public String mQuery;

    //构造函数
    public SchemeEntity(Uri originUri) {
        mOriginUri = originUri;
        mUri = originUri;

        // With a null Uri, both Uri fields and all string parts stay null and mPort stays 0. With
        // a Uri that has no explicit port, android.net.Uri reports -1.
        if (originUri != null) {
            mUri = UriUtils.transformMTECScheme(originUri);
            mScheme = mUri.getScheme();
            mHost = mUri.getHost();
            mPort = mUri.getPort();
            mPath = mUri.getPath();
            mQuery = mUri.getQuery();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.mUri, flags);
        dest.writeParcelable(this.mOriginUri, flags);
        dest.writeString(this.mScheme);
        dest.writeString(this.mHost);
        dest.writeInt(this.mPort);
        dest.writeString(this.mPath);
        dest.writeString(this.mQuery);
    }

    /**
     * Reads back exactly what writeToParcel wrote and does not rerun the transform, so mUri is
     * restored as stored rather than recomputed from mOriginUri.
     */
    protected SchemeEntity(Parcel in) {
        this.mUri = in.readParcelable(Uri.class.getClassLoader());
        this.mOriginUri = in.readParcelable(Uri.class.getClassLoader());
        this.mScheme = in.readString();
        this.mHost = in.readString();
        this.mPort = in.readInt();
        this.mPath = in.readString();
        this.mQuery = in.readString();
    }

    public static final Creator<SchemeEntity> CREATOR = new Creator<SchemeEntity>() {
        @Override
        public SchemeEntity createFromParcel(Parcel source) {
            return new SchemeEntity(source);
        }

        @Override
        public SchemeEntity[] newArray(int size) {
            return new SchemeEntity[size];
        }
    };
}
