/*
 * Holds a static, reassignable tag string that names the core module.
 */
package app.config3;

public class MtmvConstants {
    /**
     * 模块的标识
     */
    public static String MODULE_TAG = "MTMVCore";

}
