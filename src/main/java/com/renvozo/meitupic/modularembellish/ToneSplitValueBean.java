/*
 * Holds split-toning strengths for the highlight and shadow categories, one value per colour type,
 * plus the category being edited and the colour type being edited within each category. The
 * active-value methods read and write through activeCategory and activeColorTypes, while the
 * explicit getters and setters take a category and a colour type. Stored values are clamped to
 * 0..200, and the whole state round-trips through a Parcel.
 */
package com.renvozo.meitupic.modularembellish;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * 色调分离保存数据
 */
public class ToneSplitValueBean implements Parcelable {

    /**
     * Setters clamp into MIN_VALUE..MAX_VALUE; for example, 250 stores 200 and -5 stores 0.
     */
    private static final int MIN_VALUE = 0;
    public static final int MAX_VALUE = 200;

    public static final int DEFAULT_VALUE = 0;

    /**
     * 色调分离类别
     */
    public enum ToneCategories {
        /**
         * 高光
         */
        HIGHLIGHT("色调分离高光"),
        /**
         * 阴影
         */
        SHADOW("色调分离阴影");

        private String nameForStatistics;

        ToneCategories(String name) {
            nameForStatistics = name;
        }

        public String getNameForStatistics() {
            return nameForStatistics;
        }
    }

    /**
     * Indexed by category ordinal, then colour type ordinal. Each row is one shorter than the
     * ColorType count because DULL_RED has no slot, so DULL_RED must be the last ColorType
     * constant.
     */
    private int[][] cateTones;

    private ToneCategories activeCategory;//当前调整类别

    private boolean[] isCategoryChanged;//每个类别是否赋予过值

    private ColorType[] activeColorTypes;//每个类别下的颜色,数组的index代表类别

    public ToneSplitValueBean() {
        int categories = ToneCategories.values().length;
        //排除DULL_RED的颜色数量
        int hues = ColorType.values().length - 1;//保存色调数据

        // Zero-filled, so every tone starts at DEFAULT_VALUE.
        cateTones = (int[][]) Array.newInstance(int.class, categories, hues);
        activeCategory = ToneCategories.HIGHLIGHT;
        isCategoryChanged = new boolean[ToneCategories.values().length];

        // Both categories start on RED.
        activeColorTypes = new ColorType[]{ColorType.RED, ColorType.RED};
    }

    public ToneCategories getActiveCategory() {
        return activeCategory;
    }

    public int getActiveValue() {
        // There is no DULL_RED check here, so the active colour type must not be DULL_RED, or the
        // index runs past the row.
        return cateTones[activeCategory.ordinal()][activeColorTypes[activeCategory.ordinal()].ordinal()];
    }

    public int getActiveValueUnder(ToneCategories category, ColorType colorType) {
        // DULL_RED has no stored value and always reads as DEFAULT_VALUE.
        if (colorType == ColorType.DULL_RED) {
            return DEFAULT_VALUE;
        }
        return cateTones[category.ordinal()][colorType.ordinal()];
    }

    /**
     * 获取对应类别下对应色调的分离强度
     */
    public int getToneValue(ToneCategories category, ColorType colorType) {
        if (colorType == ColorType.DULL_RED) {
            return DEFAULT_VALUE;
        }
        return cateTones[category.ordinal()][colorType.ordinal()];
    }

    /**
     * 该类别最近一次赋予的值是否不同于默认值
     */
    public boolean isCategoryChanged(ToneCategories category) {
        // Reflects only the latest write to the category; setting one colour to 50 and then
        // another to 0 gives false, although the first still holds 50.
        return isCategoryChanged[category.ordinal()];
    }

    /* ------------------- 设置值 ------------------- */

    public void setActiveCategory(ToneCategories category) {
        activeCategory = category;
    }

    /**
     * 设置对应类别下的当前色调
     */
    public void setActiveColorType(ColorType colorType) {
        activeColorTypes[activeCategory.ordinal()] = colorType;
    }

    /**
     * 设置对应调整类别下当前色调得分离强度
     */
    public void setActiveValue(int value) {
        if (value < MIN_VALUE) {
            value = MIN_VALUE;
        } else if (value > MAX_VALUE) {
            value = MAX_VALUE;
        }
        cateTones[activeCategory.ordinal()][activeColorTypes[activeCategory.ordinal()].ordinal()] = value;
        isCategoryChanged[activeCategory.ordinal()] = (value != DEFAULT_VALUE);
    }

    /**
     * 设置对应类别下对应色调的分离值
     */
    public void setToneValue(ToneCategories category, ColorType colorType, int value) {
        if (colorType == ColorType.DULL_RED) {
            // Writes to DULL_RED are ignored.
            return;
        }
        if (value < MIN_VALUE) {
            value = MIN_VALUE;
        } else if (value > MAX_VALUE) {
            value = MAX_VALUE;
        }
        cateTones[category.ordinal()][colorType.ordinal()] = value;
        isCategoryChanged[category.ordinal()] = (value != DEFAULT_VALUE);
    }

    /**
     * 获取当前类别下保存的色调
     */
    public ColorType getActiveColorType() {
        return activeColorTypes[activeCategory.ordinal()];
    }

    public ColorType getActiveColorTypeUnder(ToneCategories category) {
        return activeColorTypes[category.ordinal()];
    }

    /* ------------------- Parcelable ------------------- */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor: highlight row, shadow row, active
        // category, the two active colour types, then the changed flags.
        dest.writeIntArray(cateTones[ToneCategories.HIGHLIGHT.ordinal()]);
        dest.writeIntArray(cateTones[ToneCategories.SHADOW.ordinal()]);
        dest.writeInt(activeCategory.ordinal());
        dest.writeInt(activeColorTypes[ToneCategories.HIGHLIGHT.ordinal()].ordinal());
        dest.writeInt(activeColorTypes[ToneCategories.SHADOW.ordinal()].ordinal());
        dest.writeBooleanArray(isCategoryChanged);
    }

    public static final Creator<ToneSplitValueBean> CREATOR = new Creator<ToneSplitValueBean>() {
        @Override
        public ToneSplitValueBean createFromParcel(Parcel source) {
            return new ToneSplitValueBean(source);
        }

        @Override
        public ToneSplitValueBean[] newArray(int size) {
            return new ToneSplitValueBean[size];
        }
    };

    protected ToneSplitValueBean(Parcel in) {
        // this() allocates the arrays first; the rows and flags are then replaced by those read
        // from the Parcel.
        this();
        cateTones[ToneCategories.HIGHLIGHT.ordinal()] = in.createIntArray();
        cateTones[ToneCategories.SHADOW.ordinal()] = in.createIntArray();

        // Ordinals are mapped back through values(), so reordering either enum changes what a
        // stored parcel means.
        activeCategory = ToneCategories.values()[in.readInt()];
        activeColorTypes[ToneCategories.HIGHLIGHT.ordinal()] = ColorType.values()[in.readInt()];
        activeColorTypes[ToneCategories.SHADOW.ordinal()] = ColorType.values()[in.readInt()];
        isCategoryChanged = in.createBooleanArray();
    }
}
