package constants;

import android.content.Context;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;

import java.io.File;

/**
 * The folders of the image editors' working files (each editor's process cache lies in the one
 * process folder of the app's cache), the switches of the editors' previews, and the shared
 * working folder that a procedure with a cached backup points at while it runs.
 */
public final class FileConstants {

    /** The app's cache folder. */
    public static final String BASE_DIR = baseDir();
    public static final String CACHE_DIR = BASE_DIR + File.separator + "cache";
    public static final String DIR_PATH = BASE_DIR + File.separator + "user";
    /** The working folder of the image editors. */
    public static final String PROCESS_DIR = BASE_DIR + File.separator + "process";
    public static final String PROCESS_PATH = PROCESS_DIR;
    public static final String PROCESS_CACHE_DIR = PROCESS_DIR;
    public static final String PROCESS_TEMP_DIR = PROCESS_DIR;
    public static final String PROCESS_TYPE = PROCESS_DIR;
    public static final String PROCEDURE_DIR = PROCESS_DIR;
    public static final String RECOVERY_CACHE_DIR = PROCESS_DIR;
    public static final String PUZZLE_CACHE_DIR = PROCESS_DIR;
    public static final String CUTOUT_PATH = PROCESS_DIR;
    public static final String CROP_PROCEDURE_TYPE = PROCESS_DIR;
    public static final String TEXT_PIC_CROP = PROCESS_DIR;
    public static final String EDIT = PROCESS_DIR;
    public static final String FILTER_MODULE = PROCESS_DIR;
    public static final String IMAGE_JSON_NAME = PROCESS_DIR;
    public static final String IMAGE_SIZE_LIMIT = PROCESS_DIR;
    public static final String MODEL_BLUR_RING_GLSL_CACHE_DIR = PROCESS_DIR;
    public static final String SOURCE_KEY = PROCESS_DIR;
    public static final String currentPath = PROCESS_DIR;
    public static final String defaultDir = PROCESS_DIR;
    public static final String imageKey = PROCESS_DIR;
    public static final String imagePath = PROCESS_DIR;
    public static final String path = PROCESS_DIR;
    public static final String previewImage = PROCESS_DIR;
    public static final String processCachePath = PROCESS_DIR;
    public static final String rootPath = PROCESS_DIR;
    public static final String subPhotoPath = PROCESS_DIR;

    /**
     * Whether the editors render their previews with the preview pipeline; with it the bokeh editor
     * blurs the fitted preview, which it generates itself (useGeneratedPreview).
     */
    public static final boolean enabled = true;
    public static final boolean previewProcessEnabled = true;
    public static final boolean useGeneratedPreview = true;

    /** The working folder in use; a procedure with a cached backup sets it to its own. */
    public static final WorkingDir playRecorder = new WorkingDir(PROCESS_DIR);

    private FileConstants() {
    }

    private static String baseDir() {
        Context context = BaseApplication.getApplication();
        File dir = context == null ? new File(System.getProperty("java.io.tmpdir")) : context.getCacheDir();
        return dir.getAbsolutePath();
    }

    /** True for a folder that exists or can be made. */
    public static boolean isValidPath(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return false;
        }
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }

    public static boolean isAvailable(String dir) {
        return isValidPath(dir);
    }

    public static boolean isGpuSupport(String dir) {
        return isValidPath(dir);
    }

    public static boolean isSpecialPath(String dir) {
        return isValidPath(dir);
    }

    public static boolean isExperimental(String dir) {
        return isValidPath(dir);
    }

    public static boolean isGif(String dir) {
        return isValidPath(dir);
    }

    /** A folder setting that falls back to its default. */
    public static final class WorkingDir {
        private final String defaultValue;
        private volatile String value;

        WorkingDir(String defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public void set(String dir) {
            value = TextUtils.isEmpty(dir) ? defaultValue : dir;
        }

        public String get() {
            return value;
        }

        public String getString() {
            return value;
        }

        public void resetToDefault() {
            value = defaultValue;
        }
    }
}
