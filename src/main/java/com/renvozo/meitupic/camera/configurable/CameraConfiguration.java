/*
 * Holds camera settings in three string-keyed maps: on/off feature flags, typed Control values
 * keyed by CameraOption key, and Deliverable extras. Builder.createDefault seeds each feature with
 * its default and each option key with null, putControl and setFeature fill in values, and build
 * passes the same maps to the private constructor. Readers fall back to a default when a key has
 * no entry. As a Parcelable it writes each map as a count followed by key and value pairs, and the
 * Parcel constructor reads them back in that order.
 */
package com.renvozo.meitupic.camera.configurable;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.meitupic.camera.configurable.contract.CameraFeature;
import com.renvozo.meitupic.camera.configurable.type.Control;
import com.renvozo.meitupic.camera.configurable.type.Deliverable;

import java.util.HashMap;
import java.util.Map;

import camera.options.CameraOption;

public class CameraConfiguration implements Parcelable {

    private final static String TAG = "CameraConfiguration";

    /**
     * A missing key reads as off in both isFeatureOn and isFeatureOff.
     */
    @NonNull
    private HashMap<String, Boolean> features;

    /**
     * Values can be null: createDefault stores null for every option key, and the getters then
     * return the default.
     */
    @NonNull
    private HashMap<String, Control> controls;

    @NonNull
    private HashMap<String, Deliverable> extras;

    @Nullable
    public <T> T getControl(@NonNull CameraOption<T> key) {
        return getControl(key, null);
    }

    @Nullable
    public <T> T getControl(@NonNull CameraOption<T> key, @Nullable T defaultValue) {
        T value = defaultValue;
        Control control = controls.get(key.getKey());
        if (control != null) {
            // Unchecked cast; the type holds only because putControl checked the value against
            // option.getValueClass.
            value = (T) control.getValue();
        }
        return value;
    }

    @Nullable
    public <T> T getExtra(@NonNull String key, @NonNull Class<T> valueClass) {
        T value = null;
        Deliverable deliverable = extras.get(key);
        // checkTypeMatch throws Error on a mismatch, so null comes back only when the key is
        // absent; for example, an extra whose value type is Integer, read with String.class,
        // throws.
        if (deliverable != null && checkTypeMatch(deliverable.getValueType(), valueClass)) {
            value = valueClass.cast(deliverable.getValue());
        }
        return value;
    }

    @NonNull
    public <T> T getNonNullControl(@NonNull CameraOption.TypedOption<T> key) {
        // The fallback is the value the TypedOption itself carries.
        T defaultValue = key.getValue();
        return getNonNullControl(key, defaultValue);
    }

    @NonNull
    public <T> T getNonNullControl(@NonNull CameraOption.TypedOption<T> key, @NonNull T defaultValue) {
        T value = defaultValue;
        Control control = controls.get(key.getKey());
        // The default is used only when the key has no Control, including the null placeholders
        // from createDefault.
        if (control != null) {
            value = (T) control.getNonNullValue();
        }
        return value;
    }

    public boolean isFeatureOn(@NonNull CameraFeature feature) {
        Boolean enabled = features.get(feature.getName());
        return enabled != null && enabled;
    }

    public boolean isFeatureOff(@NonNull CameraFeature feature) {
        Boolean disable = features.get(feature.getName());
        // Exact negation of isFeatureOn, so a missing or false entry is off.
        return disable == null || !disable;
    }

    private boolean checkTypeMatch(@Nullable Class expectedClass, @Nullable Class inputClass) {
        // Compares Class identity, so a subclass does not match its superclass.
        if (expectedClass != inputClass) {
            if (expectedClass != null && inputClass != null) {
                throw new Error("Class type not match for " + expectedClass.getName() + " versus " + inputClass.getName());
            } else {
                throw new Error("One of comparison class is null");
            }
        }
        return true;
    }


    private CameraConfiguration(@NonNull HashMap<String, Boolean> features, @NonNull HashMap<String, Control> controls, @NonNull HashMap<String, Deliverable> extras) {
        this.features = features;
        this.controls = controls;
        this.extras = extras;
    }

    public static class Builder {
        @NonNull private HashMap<String, Boolean> features;
        @NonNull private HashMap<String, Control> controls;
        @NonNull private HashMap<String, Deliverable> extras;


        private Builder() {
            features = new HashMap<>();
            controls = new HashMap<>();
            extras = new HashMap<>();
        }

        public static Builder createDefault() {
            Builder builder = new Builder();
            // Replaces the maps made in the constructor; extras stays empty.
            builder.features = new HashMap<>();
            for (CameraFeature feature : CameraFeature.values()) {
                builder.features.put(feature.getName(), feature.isDefaultEnabled());
            }
            builder.controls = new HashMap<>();
            for (CameraOption option : CameraOption.getAll()) {
                builder.controls.put(option.getKey(), null);
            }
            return builder;
        }

        public CameraConfiguration build() {
            // Hands over the builder's own maps, so later putControl or setFeature calls on this
            // builder also change the built configuration.
            return new CameraConfiguration(features, controls, extras);
        }

        /** 尝试设置Control */
        @NonNull
        public <T> Builder putControl(@NonNull CameraOption<T> option, @NonNull T value, boolean enfoce) {
            Class<T> optionClass = option.getValueClass();
            // Rejects a wrong-typed value before the map is touched.
            if (!optionClass.isInstance(value)) {
                throw new ClassCastException("Can't cast param: " + value.toString() + " to input named value type " + optionClass.getName());
            }
            String key = option.getKey();
            Control<T> control = controls.get(key);
            // An existing Control is kept only if its current value is an instance of the new
            // value's class; a null placeholder makes isInstance false, so a new Control replaces
            // it.
            if (control == null || !value.getClass().isInstance(control.getValue())) {
                control = new Control<>(option, value, enfoce);
                controls.put(key, control);
            }
            // Runs on both the reused and the new Control, so the value and enfoce are applied to
            // either.
            control.setValue(value);
            control.setIgnoreOption(enfoce);
            return this;
        }

        @NonNull
        public Builder setFeature(@NonNull CameraFeature feature, boolean enable) {
            // Overwrites any earlier value for the same feature name.
            features.put(feature.getName(), enable);
            return this;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(features.size());
        for (Map.Entry<String, Boolean> entry : features.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeByte(entry.getValue() ? (byte) 1 : (byte) 0);
        }

        dest.writeInt(controls.size());
        for (Map.Entry<String, Control> entry : controls.entrySet()) {
            dest.writeString(entry.getKey());
            // Null Controls from createDefault are written as null and read back as null.
            dest.writeParcelable(entry.getValue(), flags);
        }

        dest.writeInt(extras.size());
        for (Map.Entry<String, Deliverable> entry : extras.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), flags);
        }
    }

    protected CameraConfiguration(Parcel in) {
        int featureCount = in.readInt();
        this.features = new HashMap<>(featureCount);
        int controlCount = 0;
        int extraCount = 0;
        for (int i = 0; i < featureCount; i++) {
            String key = in.readString();
            byte value = in.readByte();
            // Any byte other than 1 reads as false, matching the 1/0 written above.
            this.features.put(key, value == (byte) 1);
        }

        controlCount = in.readInt();
        this.controls = new HashMap<>(controlCount);
        for (int i = 0; i < controlCount; i++) {
            String key = in.readString();
            // Control's class loader lets the Parcel find the Parcelable class to rebuild.
            Control control = in.readParcelable(Control.class.getClassLoader());
            this.controls.put(key, control);
        }

        extraCount = in.readInt();
        this.extras = new HashMap<>(extraCount);
        for (int i = 0; i < extraCount; i++) {
            String key = in.readString();
            Deliverable delivery = in.readParcelable(Deliverable.class.getClassLoader());
            this.extras.put(key, delivery);
        }
    }

    public static final Creator<CameraConfiguration> CREATOR = new Creator<CameraConfiguration>() {
        @Override
        public CameraConfiguration createFromParcel(Parcel source) {
            return new CameraConfiguration(source);
        }

        @Override
        public CameraConfiguration[] newArray(int size) {
            return new CameraConfiguration[size];
        }
    };

}
