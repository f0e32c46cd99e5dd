/*
 * Builds, once when the class loads, the absolute path of the package's files folder on external
 * storage.
 */
package app.camera.settings;

import android.os.Environment;

import com.renvozo.library.application.BaseApplication;

public class AppFilesDir {
    public static final String APP_FILES_DIR = Environment.getExternalStorageDirectory() + "/Android/data/" + BaseApplication.getApplication().getPackageName() + "/files";
}
