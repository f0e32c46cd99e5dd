/*
 * Checks whether a photo's long-to-short side ratio is below a limit, taken either from category
 * state or from the caller.
 */
package cloud.evvelor;

import cloud.evvelor.ZaldeMexConfig.CategoryState;

//宽高比检查器
public class PhotoRatioChecker {

    //检查照片宽高比是否满足要求 true，满足
    public static boolean isRatioAllowed(int width, int height) {
        //未设置限制时不做判断
        if (CategoryState.photoRatioLimit == 0) {
            return true;
        }

        // For example, 1920x1080 gives about 1.78, which passes a 2.0 limit; a zero side gives
        // infinity or NaN, which fails.
        if ((float) Math.max(width, height) / Math.min(width, height) < CategoryState.photoRatioLimit) {
            return true;
        }
        return false;
    }

    //根据限定的取小值判断 true，小于
    public static boolean isRatioBelow(int width, int height, double photoRatioLimit) {
        return ((float) Math.max(width, height) / Math.min(width, height) < photoRatioLimit);
    }
}
