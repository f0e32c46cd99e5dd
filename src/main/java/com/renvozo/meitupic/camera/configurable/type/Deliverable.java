/*
 * Holds a named value of a restricted type plus an ignoreOption flag, and writes them to a Parcel
 * in a fixed order: the name from ParcelableConcern, then the value type's class name and the
 * value, then the flag as one byte. The parcel constructor reads them back in that same order, so
 * both sides must change together. The typed constructor rejects a value class that is neither in
 * SUPPORT_TYPES nor able to hold a Bundle, and rejects a value that is not an instance of that
 * class.
 */
package com.renvozo.meitupic.camera.configurable.type;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

/**
 * 相机输出物抽象
 */
public class Deliverable<T> extends ParcelableConcern {
    /**
     * Support value types
     */
    public static final List<Class> SUPPORT_TYPES = Arrays.asList(
            String.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Boolean.class,
            String[].class, boolean[].class, byte[].class, int[].class, long[].class, Object[].class,
            Parcelable.class                //special object
    );

    @Nullable
    private Class valueType;
    private T value;
    private boolean ignoreOption;

    /**
     * The type comes from value.getClass(), so value must not be null. SUPPORT_TYPES.contains
     * compares exact classes, so a concrete Parcelable implementation other than Bundle is
     * rejected with UnsupportedOperationException.
     */
    public Deliverable(@NonNull String name, @NonNull T value, boolean ignoreOption) {
        this(name, value.getClass(), value, ignoreOption);
    }

    @NonNull
    public T getNonNullValue() {
        return value;
    }

    @Nullable
    public T getValue() {
        return value;
    }

    @Nullable
    public Class getValueType() {
        return valueType;
    }

    public boolean ignoreOption() {
        return ignoreOption;
    }

    public void setIgnoreOption(boolean ignoreOption) {
        this.ignoreOption = ignoreOption;
    }

    public Deliverable setValue(@Nullable T value) {
        this.value = value;
        return this;
    }

    public static final Creator<Deliverable> CREATOR = new Creator<Deliverable>() {

        @Override
        public Deliverable createFromParcel(Parcel source) {
            return new Deliverable(source);
        }

        @Override
        public Deliverable[] newArray(int size) {
            return new Deliverable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        if (valueType != null) {
            dest.writeString(valueType.getName());
            dest.writeValue(value);
        }
        // The flag is written last and is read last by the parcel constructor.
        dest.writeByte(ignoreOption ? (byte) 1 : 0);
    }

    @SuppressWarnings("unchecked")
    Deliverable(@NonNull String name, @NonNull Class valueType, @Nullable T value, boolean ignoreOption) {
        super(name);

        // Integer.class passes the list check. Bundle.class and Object.class pass the second check
        // because a Bundle can be assigned to either.
        if (SUPPORT_TYPES.contains(valueType) || valueType.isAssignableFrom(Bundle.class)) {
            // A null value is accepted for any supported type. A non-null value must be an
            // instance of the type, so a Long value with Integer.class throws.
            if (value != null && !valueType.isInstance(value)) {
                throw new Error("Can't match valueClass to type of value");
            }
            this.valueType = valueType;
            this.value = value;
        } else {
            throw new UnsupportedOperationException("Can't support value type of " + valueType.getName());
        }

        this.ignoreOption = ignoreOption;
    }

    protected Deliverable(Parcel in) {
        super(in);
        try {
            valueType = Class.forName(in.readString());
            // The value class's loader is passed so that readValue can rebuild Parcelable values
            // of that class.
            value = (T) in.readValue(valueType.getClassLoader());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        ignoreOption = in.readByte() != 0;
    }
}
