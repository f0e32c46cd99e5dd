package com.renvozo.library.account.bean;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * A phone number with its calling code, handed from one login screen to the next in a Bundle
 * under the key "phone_extra".
 */
public class AccountSdkPhoneExtra implements Serializable {

    private static final String KEY = "phone_extra";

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
        if (bundle != null && extra != null) {
            bundle.putSerializable(KEY, extra);
        }
    }

    @Nullable
    public static AccountSdkPhoneExtra getPhoneExtra(@Nullable Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Object extra = bundle.getSerializable(KEY);
        return extra instanceof AccountSdkPhoneExtra ? (AccountSdkPhoneExtra) extra : null;
    }

    @Nullable
    public static AccountSdkPhoneExtra getPhoneExtra(@Nullable Intent intent) {
        return intent == null ? null : getPhoneExtra(intent.getExtras());
    }

    @Override
    public String toString() {
        return "AccountSdkPhoneExtra{areaCode=" + areaCode + ", phoneNumber=" + phoneNumber + "}";
    }
}
