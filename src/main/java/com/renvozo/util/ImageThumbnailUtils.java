/*
 * Rewrites image URLs to ask the image host for thumbnails, by appending suffixes such as
 * "!thumb540", "!thumbw540" or "!thumb300x300". The suffix is added only when the address contains
 * meitudata.com or clouddn.com. Sizes come from screen metrics read once when the class loads:
 * baseSize and mediumSize from the screen width, a density factor, and a screen-width bucket. URLs
 * ending in "gif" (any case) come back unchanged, and so do most non-http sources. Empty input
 * gives "", null or the input itself, depending on the method.
 */
package com.renvozo.util;

import android.content.res.Resources;
import android.text.TextUtils;

/**
 * 图片缩略图地址工具类
 */
public class ImageThumbnailUtils {
    /**
     * Read once from the system resources when the class loads, so later display changes are not
     * reflected.
     */
    private static final float density = Resources.getSystem().getDisplayMetrics().density;
    private static final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

    /**
     * Public and not final. It is first set by the static block below.
     */
    public static int baseSize;
    private static final int mediumSize, largeSize;

    private static int[] sizeLimits = {Math.min(screenWidth, 1080), 100};

    static {
        // Example: a screen 1080 pixels wide falls in the middle branch, so baseSize is 540 and
        // mediumSize 360.
        if (screenWidth > 1100) {
            baseSize = 720;
        } else if (screenWidth > 1000) {
            baseSize = 540;
        } else {
            baseSize = 360;
        }
        largeSize = (int) (baseSize * 1.0f);
        // Two thirds of baseSize, truncated: 720 gives 480, 540 gives 360, 360 gives 240.
        mediumSize = (int) (baseSize * 2.0f / 3.0f);
    }

    /**
     * Unlike appendThumbSuffix, there is no http check and the suffix gives both width and height.
     */
    public static String getThumbnailUrl(String source, int targetSize) {
        if(TextUtils.isEmpty(source)){
            return "";
        }
        if(source.toLowerCase().endsWith("gif")) {
            return source;
        }
        // The compound assignment multiplies by a float and truncates back to int. At density 2.75
        // the factor is 3, so 100 becomes 300 and the result ends in "!thumb300x300".
        targetSize *= getDensityFactor();
        StringBuilder builder = new StringBuilder(source);
        // Matches anywhere in the string, scheme and path included, whereas appendThumbSuffix
        // checks only the part after "://".
        if(source.contains("meitudata.com") || source.contains("clouddn.com") ){
            builder.append("!thumb");
            builder.append(targetSize);
            builder.append("x");
            builder.append(targetSize);
        }
        return builder.toString();
    }


    /**
     * 列表缩略图
     * @param imgUrl
     * @return
     */
    public static String getBaseThumbnailUrl(final String imgUrl) {
        if (TextUtils.isEmpty(imgUrl)) return null;
        if(!imgUrl.startsWith("http")) { // 非云端图片
            return imgUrl;
        }
        if(imgUrl.toLowerCase().endsWith("gif")) {  //gif 使用原图
            return imgUrl;
        }else {
            return appendThumbSuffix(imgUrl, baseSize);
        }
    }

    private static float getDensityFactor(){
        // Densities map to factors: 1.0 and 1.5 give 1.5, 2.0 gives 2, 2.75 gives 3, and 3.5 or
        // more gives 4.
        if(density < 1.7f) { //1
            return 1.5f;
        } else if(density < 2.5f){ //2
            return  2f;
        } else if(density < 3.5f){ //3
            return 3f;
        } else { //4
            return 4f;
        }
    }

    /**
     * Widths are rounded up to common screen classes: 1080 gives 1080 and 1200 gives 1440.
     */
    private static int getScreenWidthBucket() {
        if (screenWidth < 500) {
            return 480;
        } else if (screenWidth < 800) {
            return 720;
        } else if (screenWidth < 1100) {
            return 1080;
        } else {
            return 1440;
        }
    }

    /*
    * 按屏幕宽度档位取缩略图
    * */
    public static String getScreenThumbnailUrl(final String imgUrl){
        if(TextUtils.isEmpty(imgUrl)){
            return imgUrl;
        }
        if(imgUrl.toLowerCase().endsWith("gif")){
            return imgUrl;
        }
        // This http check ignores case, while appendThumbSuffix compares "http" case-sensitively.
        if(!imgUrl.toLowerCase().startsWith("http")){
            return imgUrl;
        }
        int size = getScreenWidthBucket();
        return appendThumbSuffix(imgUrl, size);
    }


    public static String appendThumbSuffix(final String source, final int size){
        if(TextUtils.isEmpty(source)){
            return null;
        }
        if(!source.startsWith("http")) { // 非云端图片
            return source;
        }
        if(source.toLowerCase().endsWith("gif")) {
            return source;
        }


        // 去掉协议头
        int index = source.indexOf("://");
        String withoutScheme = null;
        // An index of at least 4 requires a scheme such as "http" before "://". Otherwise
        // withoutScheme stays null and the source is returned unchanged.
        if(index >= 4){
            withoutScheme = source.substring(index+3);
        }
        if(withoutScheme != null && (withoutScheme.contains("meitudata.com") || withoutScheme.contains("clouddn.com"))) {
            if(withoutScheme.startsWith("mea") || withoutScheme.startsWith("biz-bms-pmp") || withoutScheme.startsWith("ad-surplus")){
                return source + "!thumbw" + size;
            }else {
                return source + "!thumb" + size;
            }
        }
        return source;

    }

    /**
     * There is no http check here. Hosts starting with mea or biz-bms-pmp are left unchanged
     * (ad-surplus is not in that list), and other matching hosts get "!thumb{size}x{size}".
     */
    public static String appendSquareThumbSuffix(final String source, final int size) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        if(source.toLowerCase().endsWith("gif")) {
            return source;
        }
        int index = source.indexOf("://");
        String withoutScheme = null;
        if(index >= 4){
            withoutScheme = source.substring(index+3);
        }

        if(withoutScheme != null && (withoutScheme.contains("meitudata.com") || withoutScheme.contains("clouddn.com"))) {
            if(withoutScheme.startsWith("mea") || withoutScheme.startsWith("biz-bms-pmp")){
                return source;
            }else {
                StringBuilder builder = new StringBuilder(source);
                builder.append("!thumb");
                builder.append(size);
                builder.append("x");
                builder.append(size);
                return builder.toString();
            }
        }

        return source;
    }


    /**
     * gif 图片不加尾参数
     *
     * @param imageUrl 网络图片地址
     * @return 中等尺寸缩略图尺寸的网络图片地址
     */
    public static String getMediumThumbnailUrl(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) return null;
        if(imageUrl.toLowerCase().endsWith("gif")) {  //gif 使用原图
            return imageUrl;
        }
        // Passes mediumSize, for example 360 on a 1080-pixel-wide screen.
        return appendThumbSuffix(imageUrl, mediumSize);
    }

    /**
     * @param width 原始图片宽度
     * @return      取整后的宽度档位
     */
    public static int roundToBucket(int width)
    {
        // Each step picks a fixed bucket: 150 gives 160, 250 gives 320, 365 gives 360, anything
        // 370 or above gives 480, and zero or negative widths give 60.
        if(width < 70)
            return 60;
        if(width < 100)
            return 80;
        if(width < 130)
            return 120;
        if(width < 170)
            return 160;
        if(width < 200)
            return 180;
        if(width < 250)
            return 240;
        if(width < 330)
            return 320;
        if(width < 370)
            return 360;
        return 480;
    }





}
