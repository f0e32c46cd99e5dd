/*
 * Maps an aspect-ratio code to a float: "1v1" gives 1, "9v16" and "full" give 16/9, and null or
 * any other code gives 4/3.
 */
package camera.effect;

public class AspectRatioUtil {
    public static float ratioOf(String aspectRatio) {
        if (aspectRatio == null) {
            return 4f / 3f;
        }

        if ("1v1".equals(aspectRatio)) {
            return 1f;
        } else if ("9v16".equals(aspectRatio)) {
            return 16f / 9f;
        }else if ("full".equals(aspectRatio)) {
           return 1.7777778f;//16:9
        } else {
            return 4f / 3f;
        }
    }
}
