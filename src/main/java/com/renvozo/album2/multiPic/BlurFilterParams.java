/*
 * Carries the numeric settings of one blur filter and flattens them into an Android Parcel so they
 * can move between components. The settings are a type code, a center point, an angle, inner and
 * outer radii, and a width and height. writeToParcel and the Parcel constructor must list the
 * fields in the same order. CREATOR is the entry point Parcel uses to rebuild an instance.
 */
package com.renvozo.album2.multiPic;

import android.os.Parcel;
import android.os.Parcelable;

public class BlurFilterParams implements Parcelable {
    public int type;
    public float centerX;
    public float centerY;
    public float angle;
    public float innerRadius;
    public float outerRadius;

    public int width;
    public int height;

    /**
     * Sets every field to zero, which matches Java's defaults for int and float fields.
     */
    public BlurFilterParams() {
        this.type = 0;
        this.centerX = 0;
        this.centerY = 0;
        this.angle = 0;
        this.innerRadius = 0;
        this.outerRadius = 0;
        this.width = 0;
        this.height = 0;
    }

    @Override
    public String toString() {
        return "blurFilterParams: " + "type: " + type + " ;centerX: " + centerX
                + " ;centerY: " + centerY
                + " ;angle: " + angle + " ;innerRadius: " + innerRadius
                + " ;outerRadius: " + outerRadius
                + " ;width: " + width + " ;height: " + height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is one int, five floats, then two ints, and the Parcel constructor reads in
        // exactly this order. Adding or moving a field means changing both places in step.
        dest.writeInt(this.type);
        dest.writeFloat(this.centerX);
        dest.writeFloat(this.centerY);
        dest.writeFloat(this.angle);
        dest.writeFloat(this.innerRadius);
        dest.writeFloat(this.outerRadius);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    BlurFilterParams(Parcel in) {
        this.type = in.readInt();
        this.centerX = in.readFloat();
        this.centerY = in.readFloat();
        this.angle = in.readFloat();
        this.innerRadius = in.readFloat();
        this.outerRadius = in.readFloat();
        this.width = in.readInt();
        this.height = in.readInt();
    }

    public static final Parcelable.Creator<BlurFilterParams> CREATOR = new Parcelable.Creator<BlurFilterParams>() {
        @Override
        public BlurFilterParams createFromParcel(Parcel source) {
            return new BlurFilterParams(source);
        }

        @Override
        public BlurFilterParams[] newArray(int size) {
            return new BlurFilterParams[size];
        }
    };
}
