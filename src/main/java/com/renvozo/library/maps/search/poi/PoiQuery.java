/*
 * Holds the search parameters for one point-of-interest query: a coordinate, a keyword, a radius,
 * a language and an address flag. Instances are created from a PoiQueryBuilder. newBuilder copies
 * every value back into a builder, so a changed copy can be made without touching the original.
 * The radius is normalised once at construction, so a query built from a builder always holds a
 * value from MIN_RADIUS to MAX_RADIUS. Queries move between components as Parcels, and
 * writeToParcel and the Parcel constructor must keep one field order. equals and hashCode use the
 * same five fields: latitude, longitude, radius, keyword and language.
 */
package com.renvozo.library.maps.search.poi;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Query parameters for a point-of-interest search around a coordinate.
 */
public final class PoiQuery implements Cloneable, Parcelable {
    /**
     * Minimum search radius
     */
    public static final int MIN_RADIUS = 1;
    /**
     * Maximum search radius
     */
    public static final int MAX_RADIUS = 50000;
    /**
     * Default search radius
     */
    public static final int DEFAULT_RADIUS = 1000;

    /**
     * All fields are final and are assigned only in the two private constructors, so a query never
     * changes after it is built.
     */
    private final double mLatitude;
    private final double mLongitude;
    private final String mKeyword;
    private final int mRadius;
    private final String mLanguage;
    private final boolean mWithAddress;

    /**
     * Android calls createFromParcel to rebuild a query from a Parcel and newArray only to
     * allocate an empty array of the given size.
     */
    public static final Creator<PoiQuery> CREATOR = new Creator<PoiQuery>() {
        @Override
        public PoiQuery[] newArray(int size) {
            return new PoiQuery[size];
        }

        @Override
        public PoiQuery createFromParcel(Parcel source) {
            return new PoiQuery(source);
        }
    };

    /**
     * Builds a query from the builder's values; a radius below the minimum falls back to the default,
     * one above the maximum is clamped.
     *
     * @param builder source of the query values
     */
    private PoiQuery(PoiQueryBuilder builder) {
        this.mLatitude = builder.latitude;
        this.mLongitude = builder.longitude;
        this.mKeyword = builder.keyword;
        // Worked example: a builder radius of 0 gives 1000, because values below MIN_RADIUS fall
        // back to DEFAULT_RADIUS rather than to 1. A radius of 60000 gives 50000, and 250 is kept
        // as it is.
        if (builder.radius < MIN_RADIUS) {
            this.mRadius = DEFAULT_RADIUS;
        } else if (builder.radius > MAX_RADIUS) {
            this.mRadius = MAX_RADIUS;
        } else {
            this.mRadius = builder.radius;
        }
        this.mLanguage = builder.language;
        this.mWithAddress = builder.withAddress;
    }

    /**
     * Reads latitude, longitude, radius, keyword, language and then the flag, the same order
     * writeToParcel uses. The radius is taken as written, without the clamping that the builder
     * constructor applies.
     */
    private PoiQuery(Parcel in) {
        this.mLatitude = in.readDouble();
        this.mLongitude = in.readDouble();
        this.mRadius = in.readInt();
        this.mKeyword = in.readString();
        this.mLanguage = in.readString();
        // withAddress is written as the character '1' or '0'
        this.mWithAddress = 49 == in.readByte();
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Returns search radius
     *
     * @return search radius
     */
    public int getRadius() {
        return mRadius;
    }

    /**
     * Acquiring search keywords
     *
     * @return Search keyword
     */
    public String getKeyword() {
        return mKeyword;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public boolean isWithAddress() {
        return mWithAddress;
    }

    @NonNull
    public PoiQueryBuilder newBuilder() {
        // The builder receives all six current values, and this query's radius is already inside
        // the range, so building from an unmodified copy gives an equal query.
        return new PoiQueryBuilder(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be made in the Parcel constructor as well, or the fields
        // will be read into the wrong places.
        dest.writeDouble(this.mLatitude);
        dest.writeDouble(this.mLongitude);
        dest.writeInt(this.mRadius);
        dest.writeString(this.mKeyword);
        dest.writeString(this.mLanguage);
        // On the read side only the byte 49 becomes true, so any other byte, including 0, reads
        // back as false.
        dest.writeByte((byte) (this.mWithAddress ? 49 : 48));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // PoiQuery is final, so this exact-class check rejects only null and objects of other
        // types.
        if (obj == null || obj.getClass() != PoiQuery.class) {
            return false;
        }
        PoiQuery other = (PoiQuery) obj;
        // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0. This
        // matches the doubleToLongBits values that hashCode uses.
        if (Double.compare(other.mLatitude, mLatitude) != 0) {
            return false;
        }
        if (Double.compare(other.mLongitude, mLongitude) != 0) {
            return false;
        }
        if (this.mRadius != other.mRadius) {
            return false;
        }
        // The comparison is null-safe: two null keywords count as equal, while null and a non-null
        // keyword do not.
        if (this.mKeyword != null ? !this.mKeyword.equals(other.mKeyword) : other.mKeyword != null) {
            return false;
        }
        if (this.mLanguage != null ? this.mLanguage.equals(other.mLanguage) : other.mLanguage == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64 bits of each coordinate into an int by XOR-ing the high and low halves.
        // This is the same scheme Double.hashCode uses.
        long temp = Double.doubleToLongBits(this.mLatitude);
        int result = (int) (temp ^ temp >>> 32);
        temp = Double.doubleToLongBits(this.mLongitude);
        result = 31 * result + (int) (temp ^ temp >>> 32);
        result = 31 * result + this.mRadius;
        result = 31 * result + (this.mKeyword != null ? this.mKeyword.hashCode() : 0);
        result = 31 * result + (this.mLanguage != null ? this.mLanguage.hashCode() : 0);
        return result;
    }

    public static final class PoiQueryBuilder {

        private double latitude;
        private double longitude;
        /**
         * A fresh builder starts with a radius of 1000 and withAddress set to true. Latitude and
         * longitude start at 0.0, and keyword and language start as null.
         */
        private int radius = DEFAULT_RADIUS;
        private String keyword;
        private String language;
        private boolean withAddress = true;

        /**
         * This constructor is private, so callers reach it only through newBuilder.
         */
        private PoiQueryBuilder(@NonNull PoiQuery query) {
            this.latitude = query.getLatitude();
            this.longitude = query.getLongitude();
            this.radius = query.getRadius();
            this.keyword = query.getKeyword();
            this.language = query.getLanguage();
            this.withAddress = query.isWithAddress();
        }


    }
}
