/*
 * Serializable color holder with red, green and blue channels in a float array, each truncated to
 * int and used as a 0–255 value. It converts them to an opaque packed ARGB int, an "ff"-prefixed
 * hex string and a "#RRGGBB" string. It also carries an extra outer-circle color int and thumbnail
 * hooks that supply none in this class.
 */
package com.renvozo.library.uxkit.widget.color;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.io.Serializable;

@Keep
public class AbsColorBean implements Serializable {

    /**
     * Index 0 is red, 1 is green and 2 is blue; casts truncate, so 12.9 becomes 12.
     */
    public float[] color;

    public AbsColorBean(float[] color) {
        this.color = color;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        AbsColorBean other = (AbsColorBean) obj;
        // Compares the three channels as exact floats; hashCode truncates, so equal beans hash
        // equally.
        return other.color[0] == color[0] && other.color[1] == color[1] && other.color[2] == color[2];
    }

    @Override
    public int hashCode() {
        // For channels (1, 2, 3): (1*31+2)*31+3 = 1026.
        return ((int) color[0] * 31 + (int) color[1]) * 31 + (int) color[2];
    }

    /**
     * Computed on first use and not refreshed if the array changes later.
     */
    private Integer xyzColor;

    @ColorInt
    public int getColor() {
        if (xyzColor == null) {
            xyzColor = Color.rgb((int) color[0], (int) color[1], (int) color[2]);
        }
        return xyzColor;
    }

    /**
     * @return 16进制 "aarrggbb"
     */
    public String getColorHex() {
        String colorA = "ff";
        String colorR = Integer.toHexString((int) color[0]);
        if (colorR.length() == 1) {
            // Pads one hex digit to two, so 10 gives "a" and then "0a".
            colorR = "0" + colorR;
        }
        String colorG = Integer.toHexString((int) color[1]);
        if (colorG.length() == 1) {
            colorG = "0" + colorG;
        }
        String colorB = Integer.toHexString((int) color[2]);
        if (colorB.length() == 1) {
            colorB = "0" + colorB;
        }
        return colorA + colorR + colorG + colorB;
    }

    public String getColorString() {
        if (color != null && color.length >= 3) {
            int color = Color.rgb((int) this.color[0], (int) this.color[1], (int) this.color[2]);
            // Masks off the alpha so the output is six digits, for example (255, 0, 16) gives
            // "#FF0010".
            return String.format("#%06X", (0xFFFFFF & color));
        }
        // Returned when the array is null or has fewer than three entries.
        return "";
    }

    /**
     * Defaults to 0; ColorPickerView's same-named setter treats 0 as meaning no outer ring.
     */
    private int mDefaultOutCircleColor;



    public int getDefaultOutCircleColor() {
        return mDefaultOutCircleColor;
    }

    public void setAddDefaultOutCircleColor(int defaultOutCircleColor) {
        this.mDefaultOutCircleColor = defaultOutCircleColor;
    }

    @Nullable
    public String getThumbPath() {
        // The base class has no thumbnail, and isSupportThumb matches this by returning false.
        return null;
    }

    /**
     * 是否支持纹理(预览图)
     */
    public boolean isSupportThumb() {
        return false;
    }


}
