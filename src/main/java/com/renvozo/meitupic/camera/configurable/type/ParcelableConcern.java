/*
 * Base for Parcelable types that carry a fixed name. The name is the first string written to a
 * Parcel and the first one read back, so subclasses must call super before writing or reading
 * their own fields.
 */
package com.renvozo.meitupic.camera.configurable.type;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * 带名称的 Parcelable 基类
 */
public abstract class ParcelableConcern implements Parcelable {
    @NonNull
    private final String name;

    public ParcelableConcern(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
    }

    protected ParcelableConcern(Parcel in) {
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
