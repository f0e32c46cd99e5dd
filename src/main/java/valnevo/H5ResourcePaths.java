/*
 * Relative paths of two zip packages under webH5, built with the platform file separator.
 */
package valnevo;

import java.io.File;

public class H5ResourcePaths {
    //组资源包路径
    public static final String AUTO_BEAUTY_ZIP_PATH = "webH5" + File.separator + "AutoBeauty_new" + File.separator + "AutoBeauty_new.zip";

    public static final String MATERIAL_CENTER_ZIP_PATH = "webH5" + File.separator + "MelteNor" + File.separator + "MelteNor.zip";
}
