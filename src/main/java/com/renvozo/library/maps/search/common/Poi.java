/*
 * Holds one place result, filled by Gson from JSON fields or rebuilt from a Parcel, plus its
 * nested AddressComponent entries. The raw component list is the source for derived views: address
 * components trimmed at the last political or country entry, the country, the cities and the
 * political span. These views are computed on first call and cached in volatile fields. The caches
 * are not parcelled, so an unparcelled Poi recomputes them. Identity, used by equals and hashCode,
 * is the pair of id and provider only.
 */
package com.renvozo.library.maps.search.common;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Poi implements Parcelable {
    public static final String PROVIDER_AMAP = "AMAP";
    public static final String PROVIDER_BAIDU = "BAIDU";
    public static final String PROVIDER_GOOGLE = "GOOGLE";
    public static final String PROVIDER_UNKNOWN = "UNKNOWN";

    @SerializedName("id")
    private String mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("lat")
    private double mLatitude;
    @SerializedName("lng")
    private double mLongitude;
    @SerializedName("address_components")
    private List<AddressComponent> mAddressComponents;
    /**
     * Lazily filled caches derived from mAddressComponents. They are volatile so that a value
     * computed on one thread is seen by others; if two threads race, each computes an equal result
     * from the same source list.
     */
    @Expose
    private volatile List<AddressComponent> mCities;
    @Expose
    private volatile List<AddressComponent> mRealAddressComponents;
    @Expose
    private volatile List<AddressComponent> mPoliticalAddressComponents;
    @Expose
    private volatile AddressComponent mCountry;
    @SerializedName("distance")
    private int mDistance = -1;

    @SerializedName("provider")
    @NonNull
    private String mProvider;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either method alone
     * corrupts every field read after the change.
     */
    protected Poi(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        List<AddressComponent> components = in.createTypedArrayList(AddressComponent.CREATOR);
        // The list is wrapped as read-only, so the subList views returned by the getters cannot be
        // used to alter it.
        mAddressComponents = components == null ? null : Collections.unmodifiableList(components);
        mDistance = in.readInt();
        mProvider = in.readString();
    }

    public static final Creator<Poi> CREATOR = new Creator<Poi>() {
        @Override
        public Poi createFromParcel(Parcel in) {
            return new Poi(in);
        }

        @Override
        public Poi[] newArray(int size) {
            return new Poi[size];
        }
    };

    protected Poi() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Poi poi = (Poi) o;

        // Raw fields are compared, so a null id and an empty id are unequal even though getId
        // returns "" for both.
        if (mId != null ? !mId.equals(poi.mId) : poi.mId != null) {
            return false;
        }
        return mProvider != null ? mProvider.equals(poi.mProvider) : poi.mProvider == null;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal Pois always hash alike; name, coordinates
        // and components play no part.
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mProvider != null ? mProvider.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        // Component types go through AddressComponent.writeToParcel; a null list is written so
        // that createTypedArrayList reads it back as null.
        dest.writeTypedList(mAddressComponents);
        dest.writeInt(mDistance);
        dest.writeString(mProvider);
    }

    @NonNull
    public String getId() {
        return mId == null ? "" : mId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * 返回截止到最后一个 {@link AddressComponent#TYPE_POLITICAL} 或 {@link AddressComponent#TYPE_COUNTRY}
     * 类型组件的地址组件列表.
     *
     * @return The list of {@link AddressComponent} tags to which this Poi object corresponds
     */
    @NonNull
    public List<AddressComponent> getAddressComponents() {
        // Worked case: types [street_number, route, locality+political, country+political,
        // postal_code]. Scanning from the end, index 3 is the first match, so the first four
        // entries are kept and postal_code is dropped.
        if (mRealAddressComponents == null) {
            List<AddressComponent> components = mAddressComponents;
            if (components == null || components.isEmpty()) {
                mRealAddressComponents = Collections.emptyList();
            } else {
                // Drop the components after the last political or country component.
                int maxIndex = components.size() - 1;
                for (int i = maxIndex; i >= 0; i--) {
                    AddressComponent component = components.get(i);
                    if (component.isAnyType("political", "country")) {
                        mRealAddressComponents =
                                Collections.unmodifiableList(components.subList(0, i + 1));
                        break;
                    }
                }
                // With no political or country entry the raw list is returned uncached, so every
                // later call repeats the scan.
                if (mRealAddressComponents == null) {
                    return components;
                }
            }
        }
        return mRealAddressComponents;
    }

    @NonNull
    public String getName() {
        return mName == null ? "" : mName;
    }

    @IntRange(from = -1)
    public int getDistance() {
        return mDistance;
    }

    @Nullable
    public AddressComponent getCountry() {
        List<AddressComponent> addressComponents = mAddressComponents;
        // Scans from the end and keeps the last country-typed entry; when none exists mCountry
        // stays null and each call scans again.
        if (mCountry == null && addressComponents != null && !addressComponents.isEmpty()) {
            for (int i = addressComponents.size() - 1; i >= 0; i--) {
                AddressComponent component = addressComponents.get(i);
                if (component.isType("country")) {
                    mCountry = component;
                    break;
                }
            }
        }
        return mCountry;
    }

    @NonNull
    public List<AddressComponent> getCities() {
        if (mCities == null) {
            List<AddressComponent> addressComponents = mAddressComponents;
            if (addressComponents == null || addressComponents.isEmpty()) {
                mCities = Collections.emptyList();
            } else {
                int count = addressComponents.size();
                // Keeps the original order and takes every locality or level-3 administrative
                // entry, so several entries can appear. For example [route, locality,
                // admin_level_3, country] yields [locality, admin_level_3].
                List<AddressComponent> cities = new ArrayList<>(3);
                AddressComponent component;
                for (int i = 0; i < count; i++) {
                    component = addressComponents.get(i);
                    if (component.isAnyType(AddressComponent.TYPE_LOCALITY,
                            AddressComponent.TYPE_ADMIN_AREA_LEVEL_3)) {
                        cities.add(component);
                    }
                }
                mCities = Collections.unmodifiableList(cities);
            }
        }
        return mCities;
    }

    @NonNull
    public List<AddressComponent> getPoliticalAddressComponents() {
        if (mPoliticalAddressComponents == null) {
            List<AddressComponent> addressComponents = mAddressComponents;
            int firstPoliticalIndex = -1;
            int lastPoliticalIndex = -1;
            // Walking backwards, firstPoliticalIndex ends as the highest political index and
            // lastPoliticalIndex as the lowest. A null list starts the loop at -1, so it never
            // runs.
            for (int i = addressComponents == null ? -1 : addressComponents.size() - 1; i >= 0; i--) {
                if (addressComponents.get(i).isType(AddressComponent.TYPE_POLITICAL)) {
                    if (firstPoliticalIndex == -1) {
                        firstPoliticalIndex = i;
                    }
                    lastPoliticalIndex = i;
                }
            }
            if (firstPoliticalIndex != -1) {
                // The span is contiguous, so non-political entries between the two ends are
                // included. For types [route, political, postal_code, political], indices 1 to 3
                // are returned. The result is a view backed by mAddressComponents rather than a
                // copy.
                mPoliticalAddressComponents =
                        addressComponents.subList(lastPoliticalIndex, firstPoliticalIndex + 1);
            } else {
                mPoliticalAddressComponents = Collections.emptyList();
            }
        }
        return mPoliticalAddressComponents;
    }

    /**
     * 获取当前 Poi 的来源
     * <br>
     * 参考 {@link #PROVIDER_AMAP}
     *
     * @return Poi 的来源信息
     */
    @NonNull
    public String getProvider() {
        return mProvider == null ? PROVIDER_UNKNOWN : mProvider;
    }

    @Override
    public String toString() {
        // Returns the raw name, which may be null, unlike getName.
        return mName;
    }

    /**
     * Normalises null to "" so that getId and getName never need to substitute a default later.
     */
    void setId(String id) {
        if (id == null) {
            mId = "";
        } else {
            mId = id;
        }
    }

    void setName(String name) {
        if (name == null) {
            mName = "";
        } else {
            mName = name;
        }
    }

    /**
     * One named part of an address with its type tags, such as a locality or a postal code. A
     * component may carry several types, and the type queries test list membership.
     */
    public static class AddressComponent implements Parcelable {
        /** 地址类型 */
        public static final String TYPE_POLITICAL = "political";
        public static final String TYPE_FLOOR = "floor"; // 楼层
        public static final String TYPE_ROOM = "room"; // 房间
        public static final String TYPE_ADMIN_AREA_LEVEL_1 = "administrative_area_level_1";
        public static final String TYPE_ADMIN_AREA_LEVEL_2 = "administrative_area_level_2";
        public static final String TYPE_ADMIN_AREA_LEVEL_3 = "administrative_area_level_3";
        public static final String TYPE_ADMIN_AREA_LEVEL_4 = "administrative_area_level_4";
        public static final String TYPE_ADMIN_AREA_LEVEL_5 = "administrative_area_level_5";
        public static final String TYPE_LOCALITY = "locality";
        public static final String TYPE_SUBLOCALITY = "sublocality";
        public static final String TYPE_SUBLOCALITY_LEVEL_1 = "sublocality_level_1";
        public static final String TYPE_SUBLOCALITY_LEVEL_2 = "sublocality_level_2";
        public static final String TYPE_SUBLOCALITY_LEVEL_3 = "sublocality_level_3";
        public static final String TYPE_SUBLOCALITY_LEVEL_4 = "sublocality_level_4";
        public static final String TYPE_SUBLOCALITY_LEVEL_5 = "sublocality_level_5";
        public static final String TYPE_POSTAL_CODE = "postal_code";
        public static final String TYPE_STREET_ADDRESS = "street_address";
        public static final String TYPE_STREET_NUMBER = "street_number";
        public static final String TYPE_ROUTE = "route";
        public static final String TYPE_COUNTRY = "country";
        @SerializedName("long_name")
        private String mLongName;
        @SerializedName("short_name")
        private String mShortName;
        @SerializedName("types")
        private volatile List<String> mTypes;

        protected AddressComponent(Parcel in) {
            mLongName = in.readString();
            mShortName = in.readString();
            // Rebuilding from a Parcel turns a null array into an empty list, so a component
            // written with null types comes back with empty ones.
            String[] types = in.createStringArray();
            if (types != null) {
                mTypes = Arrays.asList(types);
            } else {
                mTypes = Collections.emptyList();
            }
        }

        public AddressComponent(String name, @Nullable String... types) {
            this(name, name, types);
        }

        /**
         * Either missing name falls back to the other; only when both are null do both stay null.
         * The varargs array is wrapped by Arrays.asList, so the type list is fixed-size and shares
         * the caller's array.
         */
        public AddressComponent(String longName, String shortName, @Nullable String... types) {
            mLongName = longName;
            mShortName = shortName;
            if (longName == null) {
                mLongName = shortName;
            } else if (shortName == null) {
                mShortName = longName;
            }
            if (types != null) {
                mTypes = Arrays.asList(types);
            } else {
                mTypes = Collections.emptyList();
            }
        }

        public static final Creator<AddressComponent> CREATOR =
                new Creator<AddressComponent>() {
                    @Override
                    public AddressComponent createFromParcel(Parcel in) {
                        return new AddressComponent(in);
                    }

                    @Override
                    public AddressComponent[] newArray(int size) {
                        return new AddressComponent[size];
                    }
                };

        @Nullable
        public String getLongName() {
            return mLongName;
        }

        @Nullable
        public String getShortName() {
            return mShortName;
        }

        @NonNull
        public List<String> getTypes() {
            // Covers instances built by Gson from JSON without "types", whose field is left null.
            if (mTypes == null) {
                mTypes = Collections.emptyList();
            }
            return mTypes;
        }

        @Override
        public String toString() {
            return mLongName;
        }

        public boolean isType(@NonNull String type) {
            List<String> types = getTypes();
            if (types != null && !types.isEmpty()) {
                return types.contains(type);
            }
            return false;
        }

        public boolean isAnyType(@NonNull String... types) {
            List<String> thisTypes = getTypes();
            // Returns true on the first requested type found; an empty or null argument list gives
            // false.
            if (types != null && types.length > 0 && thisTypes != null && !thisTypes.isEmpty()) {
                for (String type : types) {
                    if (thisTypes.contains(type)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mLongName);
            dest.writeString(mShortName);
            if (mTypes != null) {
                dest.writeStringArray(mTypes.toArray(new String[mTypes.size()]));
            } else {
                dest.writeStringArray(null);
            }
        }
    }
}
