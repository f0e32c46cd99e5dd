/*
 * Defines the shared constants, int-coded enums and timeline input holder used by the cutout
 * engine. Most enums pair each constant with an int code and offer getEnum, a linear scan of
 * values() that returns the constant whose code matches, with a fixed default for codes that match
 * nothing. CutoutConfigType and CutoutColorType offer only getValue.
 */
package com.renvozo.core.cutoutengine;

/**
 * 功能：cutout相关定义 - internal only.
 */
public class MTCutoutEffectInterDefine {

    //cutout默认时长
    public static final long CUTOUT_DEFAULT_DURATION = 10000;

    /******************************************************************
     *                              特效输入部分                      *
     ******************************************************************/

    public enum CutoutLayerType {
        /**
         * Code 0 is also the getEnum fallback, so an unmatched code such as 9 comes back as
         * CutoutLayerType_All and cannot be told apart from 0.
         */
        CutoutLayerType_All (0),
        CutoutLayerType_BG (1),
        CutoutLayerType_BG2 (2),
        CutoutLayerType_BODY (3),
        CutoutLayerType_FG (4);

        private int val;
        CutoutLayerType (int val) {
            this.val = val;
        }

        public int getValue () {
            return this.val;
        }

        public static CutoutLayerType getEnum (int val) {

            for (CutoutLayerType e : CutoutLayerType.values()) {
                if (e.getValue() == val) {
                    return e;
                }
            }

            return CutoutLayerType_All;
        }
    };


    public enum CutoutLayerInputType {
        /**
         * As with the layer type, the fallback for unmatched codes is the constant for 0, so
         * getEnum(7) returns CutoutLayerInputType_Input.
         */
        CutoutLayerInputType_Input (0),           //输入层
        CutoutLayerInputType_ManualCopy (1),      //手动拷贝层
        CutoutLayerInputType_AutoCopy (2);        //自动拷贝层

        private int val;
        CutoutLayerInputType (int val) {
            this.val = val;
        }

        public int getValue () {
            return this.val;
        }

        public static CutoutLayerInputType getEnum (int val) {

            for (CutoutLayerInputType e : CutoutLayerInputType.values()) {
                if (e.getValue() == val) {
                    return e;
                }
            }

            return CutoutLayerInputType_Input;
        }
    };


    public enum CutoutLayerBaseType {
        /**
         * -1 is both a real code and the fallback: getEnum(-1) and getEnum(5) both return
         * CutoutLayer_UNKNOWN.
         */
        CutoutLayer_UNKNOWN (-1),
        CutoutLayer_ORIG (0),
        CutoutLayer_CUSTOM (1);

        private int val;
        CutoutLayerBaseType (int val) {
            this.val = val;
        }

        public int getValue () {
            return this.val;
        }

        public static CutoutLayerBaseType getEnum (int val) {

            for (CutoutLayerBaseType e : CutoutLayerBaseType.values()) {
                if (e.getValue() == val) {
                    return e;
                }
            }

            return CutoutLayer_UNKNOWN;
        }
    };


    public enum CutoutConfigInputType {
        /**
         * Unmatched codes, for example 4, map to this -1 entry.
         */
        CutoutConfigInputType_Unknown (-1),
        CutoutConfigInputType_Origin (0),
        CutoutConfigInputType_Color (1),
        CutoutConfigInputType_Materail (2),
        CutoutConfigInputType_Custom (3);

        private int val;
        CutoutConfigInputType (int val) {
            this.val = val;
        }

        public int getValue () {
            return this.val;
        }

        public static CutoutConfigInputType getEnum (int val) {

            for (CutoutConfigInputType e : CutoutConfigInputType.values()) {
                if (e.getValue() == val) {
                    return e;
                }
            }

            return CutoutConfigInputType_Unknown;
        }

    }


    public enum CutoutFillImageType {
        /**
         * Only -1, 0 and 1 are codes here; getEnum(2) yields this entry.
         */
        CutoutFillImageType_Unknown (-1),
        CutoutFillImageType_Local (0),
        CutoutFillImageType_Server (1);

        private int val;
        CutoutFillImageType (int val) {
            this.val = val;
        }

        public int getValue () {
            return this.val;
        }

        public static CutoutFillImageType getEnum (int val) {

            for (CutoutFillImageType e : CutoutFillImageType.values()) {
                if (e.getValue() == val) {
                    return e;
                }
            }

            return CutoutFillImageType_Unknown;
        }
    }

    public enum CutoutStrokeType {
        /**
         * Codes start at 2000, not 0, so getEnum(2003) gives CutoutStrokeType_Unilateral while
         * getEnum(3) falls back to CutoutStrokeType_Unknown, whose own code is 2000.
         */
        CutoutStrokeType_Unknown (2000),
        CutoutStrokeType_Entity (2001),
        CutoutStrokeType_Dotted (2002),
        CutoutStrokeType_Unilateral (2003),
        CutoutStrokeType_Round (2004),
        CutoutStrokeType_Tear (2005),
        CutoutStrokeType_Expansion (2006);

        private int value;
        CutoutStrokeType(int value){
            this.value = value;
        }

        public int getValue(){
            return this.value;
        }

        public static CutoutStrokeType getEnum(int value) {

            for (CutoutStrokeType mas: CutoutStrokeType.values()) {
                if(mas.getValue() == value){
                    return mas;
                }
            }

            return CutoutStrokeType_Unknown;
        }

    };

    public enum CutoutMovementType {
        /**
         * MTCutoutEdit's frame callback advances the frame index and reports progress only for
         * CutoutMovementType_Dynamic; Static and Unknown both leave the index in place.
         */
        CutoutMovementType_Unknown (-1),
        CutoutMovementType_Static (0),
        CutoutMovementType_Dynamic (1);

        private int value;

        CutoutMovementType (int val) {
            this.value = val;
        }

        public int getValue() {
            return this.value;
        }

        public static CutoutMovementType getEnum(int value) {

            for (CutoutMovementType mas: CutoutMovementType.values()) {
                if(mas.getValue() == value){
                    return mas;
                }
            }

            return CutoutMovementType_Unknown;
        }
    }



    /**
     * There is no getEnum here; CutoutConfigType_Num has code 6, equal to the number of entries
     * coded 0 to 5 before it.
     */
    public enum CutoutConfigType {
        CutoutConfigType_Unknow (-1),
        CutoutConfigType_Combo (0),
        CutoutConfigType_Filter (1),
        CutoutConfigType_BG (2),
        CutoutConfigType_BG2 (3),
        CutoutConfigType_FG (4),
        CutoutConfigType_Stroke (5),
        CutoutConfigType_Num (6);

        private int value;

        CutoutConfigType (int val) {
            this.value = val;
        }

        public int getValue() {
            return this.value;
        }
    }


    /**
     * Codes 0 to 3 follow red, green, blue, alpha order, and there is no getEnum for the reverse
     * lookup.
     */
    public static enum CutoutColorType {
        MT_RED (0),
        MT_GREEN (1),
        MT_BLUE (2),
        MT_ALPHA (3);

        private int value;

        CutoutColorType (int val) {
            this.value = val;
        }

        public int getValue () {
            return value;
        }
    };

    /**
     * As a non-static inner class, it needs an enclosing MTCutoutEffectInterDefine instance to be
     * created. createCutoutTimeline rejects it while mDurationMs is still its default 0 or when
     * mColor is null, so a caller must set a positive duration; the default 455 by 254 size passes
     * the size check.
     */
    public class  CutoutTimelineInfo {

        public int[] mColor = new int[]{255, 255, 255, 255};  //颜色
        public int mWidth = 455;                 //宽
        public int mHeight = 254;                 //高
        public long mDurationMs = 0;   //毫秒
        public String mPhotoPath = null;
    }

}
