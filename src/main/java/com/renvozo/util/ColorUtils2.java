/*
 * Formats colour ints as uppercase hex strings and adds a missing '#' to colour text.
 */
package com.renvozo.util;

import android.graphics.Color;
import android.text.TextUtils;

public class ColorUtils2 {

    /**
     * 颜色字符串没有 '#' 前缀时给它补上。
     */
    public static String ensureHashPrefix(String colorString) {
        // Null or empty input comes back unchanged, without a '#'.
        if (TextUtils.isEmpty(colorString)) {
            return colorString;
        }

        if (colorString.startsWith("#")) {
            return colorString;
        }

        return "#" + colorString;
    }

    /**
     * 转为带透明度的 #AARRGGBB 大写十六进制字符串
     *
     * @param color 颜色值
     */
    public static String toArgbHex(int color) {

        StringBuffer sb = new StringBuffer();
        String aHex = Integer.toHexString(Color.alpha(color));
        String rHex = Integer.toHexString(Color.red(color));
        String gHex = Integer.toHexString(Color.green(color));
        String bHex = Integer.toHexString(Color.blue(color));

        // toHexString drops leading zeros, so single-digit channels are padded to two digits. For
        // example, 0x80FF0A05 gives 80, ff, 0a and 05, which become #80FF0A05.
        aHex = (aHex.length() == 1) ? "0" + aHex : aHex;
        rHex = (rHex.length() == 1) ? "0" + rHex : rHex;
        gHex = (gHex.length() == 1) ? "0" + gHex : gHex;
        bHex = (bHex.length() == 1) ? "0" + bHex : bHex;

        sb.append("#").append(aHex).append(rHex).append(gHex).append(bHex);

        return sb.toString().toUpperCase();
    }

    /**
     * 转为不带透明度的 #RRGGBB 大写十六进制字符串
     *
     * @param color 颜色值
     */
    public static String toRgbHex(int color) {

        StringBuffer sb = new StringBuffer();
        // Alpha is not read here, so 0x80FF0A05 becomes #FF0A05.
        String rHex = Integer.toHexString(Color.red(color));
        String gHex = Integer.toHexString(Color.green(color));
        String bHex = Integer.toHexString(Color.blue(color));

        // Same two-digit padding as toArgbHex; without it 0xFF000005 would give #005 instead of
        // #000005.
        rHex = (rHex.length() == 1) ? "0" + rHex : rHex;
        gHex = (gHex.length() == 1) ? "0" + gHex : gHex;
        bHex = (bHex.length() == 1) ? "0" + bHex : bHex;

        sb.append("#").append(rHex).append(gHex).append(bHex);

        return sb.toString().toUpperCase();
    }

}
