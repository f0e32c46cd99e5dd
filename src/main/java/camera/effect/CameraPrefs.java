/*
 * Wraps a private SharedPreferences file of camera settings behind one lazily built instance that
 * uses the application context. Reads go straight to the preferences. Writes reuse the single
 * Editor made in the constructor and commit with apply, which updates memory at once and writes to
 * disk in the background.
 */
package camera.effect;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvozo.library.application.BaseApplication;

public class CameraPrefs {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Double-checked locking: volatile makes the fully built instance visible to threads that skip
     * the lock.
     */
    private static volatile CameraPrefs instance;

    public static CameraPrefs getInstance() {
        if (instance == null) {
            synchronized (CameraPrefs.class) {
                if (instance == null) {
                    instance = new CameraPrefs(BaseApplication.getApplication());
                }
            }
        }
        return instance;
    }

    public CameraPrefs(Context context) {
        prefs = context.getSharedPreferences("ModularCameraPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public boolean hasCameraPermission() {
        // Returns true when the key was never stored.
        return prefs.getBoolean("sp_key_permission_camera", true);
    }

    public String getSavePathExternal() {
        return prefs.getString("sp_key_save_path_external", "");
    }

    public void setSavePathExternal(String value) {
        editor.putString("sp_key_save_path_external", value);
        editor.apply();
    }
}
