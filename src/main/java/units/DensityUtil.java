/*
 * Multiplies by 0.12f, adds 0.5 and truncates: 10 gives about 1.7, so 1.
 */
package units;

public class DensityUtil {

    // 按 0.12 的比例换算并四舍五入
    public static int toPixels(int d) {
        return (int) (d * 0.12f + 0.5f);
    }
}
