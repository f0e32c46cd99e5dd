/*
 * Picture quality levels, each with a numeric value and a display name, and two mappings between
 * device levels 1 to 3 and the non-deprecated levels.
 */
package com.renvozo.mtxx.setting;

public enum PicQualityEnum {
    /**
     * 0,一般
     * 1,普通
     * 2,高清
     * 3,全高清
     */
    @Deprecated
    Small(0, "一般"),
    Normal(1, "普通"),
    HD(2, "高清"),
    FHD(3, "全高清");


    private int qualityInt;
    private String qualityName ;

    PicQualityEnum(int value, String qualityName) {
        qualityInt = value;
        this.qualityName = qualityName;
    }

    public int getInt(){
        return qualityInt;
    }


    public String getQualityName() {
        return qualityName;
    }

    /**
     * Levels 1, 2 and 3 map to Normal, HD and FHD; any other level, such as 0 or 5, falls back to
     * HD.
     */
    public static PicQualityEnum convertDeviceLevelToPicQuality(int deviceLevel) {
        switch (deviceLevel) {
            case 1:
                return PicQualityEnum.Normal;
            case 2:
                return PicQualityEnum.HD;
            case 3:
                return PicQualityEnum.FHD;
            default:
                return PicQualityEnum.HD;
        }
    }

    /**
     * Normal gives 1, FHD gives 3, and HD or Small give 2, so Small comes back as HD; a null
     * argument throws NullPointerException.
     */
    public static int convertPicQualityToDeviceLevel(PicQualityEnum pqe) {
        int returnlevel;

        switch (pqe) {
            case Normal:
                returnlevel = 1;
                break;
            case FHD:
                returnlevel = 3;
                break;
            case HD:
            default:
                returnlevel = 2;

        }
        return returnlevel;
    }
}
