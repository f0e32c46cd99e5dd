/*
 * Stores per-color HSL adjustments, one HslValueBean for each ColorType constant indexed by its
 * ordinal, along with the selected color and the selected adjustment category, and can be passed
 * in a Parcel. The three change checks scan every color for a field that no longer equals
 * HslValueBean.INITIAL_VALUE.
 */
package com.renvozo.meitupic.modularembellish;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * HSL方式调色
 *
 */
public class HslColorBean implements Parcelable {
    /**
     * Length always equals ColorType.values().length, and slot i belongs to the constant with
     * ordinal i, which getBy depends on.
     */
    private HslValueBean[] colorValues;
    private ColorType currentColor;
    /**
     * Category code passed to HslValueBean.getProgress and setProgress; the default 18 selects
     * color_temperature there.
     */
    private int currentCategoryType;

    public HslColorBean() {
        colorValues = new HslValueBean[ColorType.values().length];
        currentColor = ColorType.RED;
        currentCategoryType = 18;
        for (int i = 0; i < ColorType.values().length; i++) {
            colorValues[i] = new HslValueBean();
        }
    }

    public HslValueBean getBy(ColorType colorType){
        return colorValues[colorType.ordinal()];
    }

    public ColorType getCurrentColor() {
        return currentColor;
    }

    public int getCurrentCategoryType() {
        return currentCategoryType;
    }

    public void setCurrentColor(ColorType colorType) {
        currentColor = colorType;
    }

    public void setCurrentCategoryType(int categoryType) {
        currentCategoryType = categoryType;
    }

    /**
     * Checks color_temperature and returns true at the first color whose value is not 100; it
     * returns false only if every color is still 100.
     */
    public boolean isHueChanged() {
        for (int i = 0; i < ColorType.values().length; i++) {
            if (colorValues[i].color_temperature!= HslValueBean.INITIAL_VALUE) {
                return true;
            }
        }
        return false;
    }

    public boolean isSaturationChanged() {
        for (int i = 0; i < ColorType.values().length; i++) {
            if (colorValues[i].saturation != HslValueBean.INITIAL_VALUE) {
                return true;
            }
        }
        return false;
    }

    public boolean isLightnessChanged() {
        for (int i = 0; i < ColorType.values().length; i++) {
            if (colorValues[i].lightness != HslValueBean.INITIAL_VALUE) {
                return true;
            }
        }
        return false;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes one serialized value per ColorType, then the color's ordinal, then the category. The
     * Parcel constructor reads them back in this same order, so the two must change together, and
     * reordering ColorType constants changes which color a stored ordinal maps to.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        for (int i = 0; i < ColorType.values().length; i++) {
            dest.writeSerializable(this.colorValues[i]);
        }
        dest.writeInt(this.currentColor.ordinal());
        dest.writeInt(this.currentCategoryType);
    }

    protected HslColorBean(Parcel in) {
        this.colorValues = new HslValueBean[ColorType.values().length];
        for (int i = 0; i < ColorType.values().length; i++) {
            colorValues[i] = (HslValueBean) in.readSerializable();
        }
        this.currentColor = ColorType.values()[in.readInt()];
        this.currentCategoryType = in.readInt();
    }

    public static final Parcelable.Creator<HslColorBean> CREATOR = new Parcelable.Creator<HslColorBean>() {
        @Override
        public HslColorBean createFromParcel(Parcel source) {
            return new HslColorBean(source);
        }

        @Override
        public HslColorBean[] newArray(int size) {
            return new HslColorBean[size];
        }
    };

}
