/*
 * Holds the static tables of point ids, as strings, that the point-adjustment layer works with,
 * grouped by face region. allPoints is the default set the layer copies out of incoming point
 * maps, and allPointsWithExtra is the same list with the four extra ids appended. The region
 * groups decide which region a selected point is reported as.
 */
package com.renvozo.meitupic.modularbeautify.makeup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MakeupPointConfig {
    /**
     * 可微调的点位
     */
    public static String allPoints[] = {
            "51", "52", "53", "54", "55", "57", "33", "35", "38", "40",  //左眼
            "61", "62", "63", "64", "65", "67", "50", "44", "46", "48",  //右眼
            "86", "87", "88", "89", "90", "91", "92", "93", "94", "95",  //唇部
            "96", "97", "99", "100", "101", "103", "104", "105", "8", "16", "24"};

    /**
     * allPoints 加上 extraPoints
     */
    public static String allPointsWithExtra[] = {
            "51", "52", "53", "54", "55", "57", "33", "35", "38", "40",  //左眼
            "61", "62", "63", "64", "65", "67", "50", "44", "46", "48",  //右眼
            "86", "87", "88", "89", "90", "91", "92", "93", "94", "95",  //唇部
            "96", "97", "99", "100", "101", "103", "104", "105", "8", "16", "24",
            "59", "69", "115", "117"};
    /**
    * 左眼点位
    * */
    public static String leftEyePoints[] = {
            "51", "52", "53", "54", "55", "57", "33", "35", "38", "40",//左眼
    };
    public static String rightEyePoints[] = {
            "61", "62", "63", "64", "65", "67", "50", "44", "46", "48",//右眼
    };
    /**
     * Every id from 33 to 50 is here, so the last four ids of each eye group are also brow ids.
     */
    public static String browPoints[] = {
            "33", "34", "35", "36", "37", "38", "39", "40", "41", "42", "43", "44", "45", "46", "47", "48", "49", "50",//眉毛
    };
    public static String lipPoints[] = {
            "86", "87", "88", "89", "90", "91", "92", "93", "94", "95", "96", "97", "99", "100", "101", "103", "104", "105",//唇部
    };

    /**
     * 需要特殊处理的额外点位.
     */
    public static String extraPoints[] = {
            "59", "115", "69", "117"
    };

    /**
     * 需要特殊处理的额外点位.
     */
    public static List<String> extraPointsList = new ArrayList<>(Arrays.asList(extraPoints));

    /**
     * extraPointsList中的点分成两组, 两组中对应的点连线显示, 移动第一组的点时第二组对应的点跟随移动;
     */
    public static List<String> extraPointsFirst = new ArrayList<>(Arrays.asList("59", "69"));
    /**
     * Pairs by index with extraPointsFirst: 59 goes with 115 and 69 with 117. The point layer
     * relies on this order when one point of a pair is dragged.
     */
    public static List<String> extraPointsSecond = new ArrayList<>(Arrays.asList("115", "117"));
    public static String tailPoints[] = {
            "8", "16", "24"
    };
}
