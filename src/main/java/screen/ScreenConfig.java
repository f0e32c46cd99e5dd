package screen;

import android.content.Context;
import android.net.Uri;

import com.renvozo.library.application.BaseApplication;

/**
 * The screen's measures (set from the display metrics at start), the sizes that images are edited
 * and saved at, the image that the editors share, and the key of the chosen save folder in the
 * "set" preferences.
 */
public final class ScreenConfig {

    /** The key of the save folder in the "set" preferences. */
    public static final String savePathKey = "save_path";

    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    /** The tag that the editors' size caches are kept under. */
    public static String screenDensity = "screen";
    public static int displayWidth;
    public static int displayHeight;
    public static int outputWidth = 1920;
    public static int outputHeight = 1920;
    public static int width = 1920;
    public static int height = 1920;
    public static int saveWidth = 1920;
    public static int saveHeight = 1920;
    public static int saveImageWidth = 1920;
    public static int saveImageHeight = 1920;
    public static int inputMaxWidth = 1920;
    public static int inputMaxHeight = 1920;

    /** The image being edited, its path and uri. */
    public static volatile Object image;
    public static volatile Object cachedInstance;
    public static volatile String imagePath;
    public static volatile Uri imageUri;

    private ScreenConfig() {
    }

    /** Keeps the chosen save folder, where the temporary-file sweep looks for it. */
    public static void updateSavePath(String path) {
        Context context = BaseApplication.getApplication();
        if (context != null) {
            context.getSharedPreferences("set", Context.MODE_PRIVATE).edit().putString(savePathKey, path).apply();
        }
    }
}
