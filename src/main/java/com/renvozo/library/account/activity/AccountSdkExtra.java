/*
 * Carries one account web page's settings inside an Intent. AccountSdkWebViewActivity fills an
 * instance, stores it as an extra keyed by this class's simple name, and reads it back in onCreate
 * through CREATOR. A parcel holds values in order with no field names, so writeToParcel and the
 * Parcel constructor must handle the same fields in the same sequence.
 */
package com.renvozo.library.account.activity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What an account web page opens with: its URL, whether the URL is a page of the local account
 * module, the client it runs for, and how the page behaves.
 */
public class AccountSdkExtra implements Parcelable {

    public String url;
    public String userAgent;
    public String mCurClientId;
    public boolean mIsLocalUrl;
    public boolean mIsInitMTAppClientInfo;
    public boolean mIsInvisibleActivity;
    public boolean mIsNoticeLogout;
    public String mLocalModular;
    public String mLocalModularAssetsPath;

    /**
     * Only the client id is set here; url and the other strings stay null and every flag stays
     * false until the caller assigns them.
     */
    public AccountSdkExtra(String clientId) {
        this.mCurClientId = clientId;
    }

    protected AccountSdkExtra(Parcel in) {
        url = in.readString();
        userAgent = in.readString();
        mCurClientId = in.readString();
        // Each flag is one byte, 1 or 0; any nonzero byte reads back as true.
        mIsLocalUrl = in.readByte() != 0;
        mIsInitMTAppClientInfo = in.readByte() != 0;
        mIsInvisibleActivity = in.readByte() != 0;
        mIsNoticeLogout = in.readByte() != 0;
        // These two strings come after the four flag bytes, matching writeToParcel; a new field
        // must go at the same place in both methods.
        mLocalModular = in.readString();
        mLocalModularAssetsPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(userAgent);
        dest.writeString(mCurClientId);
        dest.writeByte((byte) (mIsLocalUrl ? 1 : 0));
        dest.writeByte((byte) (mIsInitMTAppClientInfo ? 1 : 0));
        dest.writeByte((byte) (mIsInvisibleActivity ? 1 : 0));
        dest.writeByte((byte) (mIsNoticeLogout ? 1 : 0));
        dest.writeString(mLocalModular);
        dest.writeString(mLocalModularAssetsPath);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    public static final Creator<AccountSdkExtra> CREATOR = new Creator<AccountSdkExtra>() {
        @Override
        public AccountSdkExtra createFromParcel(Parcel in) {
            return new AccountSdkExtra(in);
        }

        @Override
        public AccountSdkExtra[] newArray(int size) {
            return new AccountSdkExtra[size];
        }
    };
}
