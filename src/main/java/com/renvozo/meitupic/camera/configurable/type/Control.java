/*
 * Wraps a camera option as a named, typed value that can travel in a Parcel. The constructor takes
 * the key and value class from the option. The parcel constructor and writeToParcel pass straight
 * to Deliverable, so the field order is the same as Deliverable's.
 */
package com.renvozo.meitupic.camera.configurable.type;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import camera.options.CameraOption;

/**
 * 相机功能控制器
 */
public class Control<T> extends Deliverable<T> {

    public Control(@NonNull CameraOption option, @Nullable T value, boolean ignoreOption) {
        super(option.getKey(), option.getValueClass(), value, ignoreOption);
    }

    /**
     * CREATOR rebuilds a Control rather than a plain Deliverable, so the subclass type survives a
     * round trip through a Parcel.
     */
    public static final Creator<Control> CREATOR = new Creator<Control>() {
        @Override
        public Control createFromParcel(Parcel in) {
            return new Control(in);
        }

        @Override
        public Control[] newArray(int size) {
            return new Control[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected Control(Parcel in) {
        super(in);
    }

}
