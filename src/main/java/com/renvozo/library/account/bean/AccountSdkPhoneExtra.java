/*
 * Immutable pair of Strings that moves between screens as a Parcelable: setExtra stores it in a
 * Bundle under a fixed key and the getPhoneExtra overloads read it back, returning null when the
 * Bundle, the Intent's extras or the stored value is missing or of another type.
 */
package com.renvozo.library.account.bean;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * A phone number with its calling code, handed from one login screen to the next in a Bundle
 * under the key "PhoneExtra".
 */
public class AccountSdkPhoneExtra implements Parcelable {

    private static final String KEY = "PhoneExtra";

    private final String areaCode;
    private final String phoneNumber;

    public AccountSdkPhoneExtra(String areaCode, String phoneNumber) {
        this.areaCode = areaCode;
        this.phoneNumber = phoneNumber;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public static void setExtra(Bundle bundle, @Nullable AccountSdkPhoneExtra extra) {
        // A null bundle or extra is ignored, so the Bundle keeps any earlier value under the key.
        if (bundle != null && extra != null) {
            bundle.putParcelable(KEY, extra);
        }
    }

    @Nullable
    public static AccountSdkPhoneExtra getPhoneExtra(@Nullable Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // Unparcelling needs this class's loader; without it the Bundle may not find the class
        // when it rebuilds the object.
        bundle.setClassLoader(AccountSdkPhoneExtra.class.getClassLoader());
        Object extra = bundle.getParcelable(KEY);
        return extra instanceof AccountSdkPhoneExtra ? (AccountSdkPhoneExtra) extra : null;
    }

    @Nullable
    public static AccountSdkPhoneExtra getPhoneExtra(@Nullable Intent intent) {
        return intent == null ? null : getPhoneExtra(intent.getExtras());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match createFromParcel: area code first, then number.
        dest.writeString(areaCode);
        dest.writeString(phoneNumber);
    }

    public static final Creator<AccountSdkPhoneExtra> CREATOR = new Creator<AccountSdkPhoneExtra>() {
        @Override
        public AccountSdkPhoneExtra createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString fills areaCode,
            // matching writeToParcel.
            return new AccountSdkPhoneExtra(in.readString(), in.readString());
        }

        @Override
        public AccountSdkPhoneExtra[] newArray(int size) {
            return new AccountSdkPhoneExtra[size];
        }
    };

    @Override
    public String toString() {
        return "AccountSdkPhoneExtra{areaCode=" + areaCode + ", phoneNumber=" + phoneNumber + "}";
    }
}
