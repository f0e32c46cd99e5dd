/*
 * Static shortcuts to the external save path kept in CameraPrefs, plus a label string looked up by
 * resource name at runtime.
 */
package camera.effect;

import android.content.Context;
import android.content.res.Resources;

import com.renvozo.library.application.BaseApplication;

public class SavePathHelper {
    public static String getSavePath() {
        return CameraPrefs.getInstance().getSavePathExternal();
    }
    public static String getSaveActionLabel() {
        Context context = BaseApplication.getApplication();
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no string of that name exists in the app package, and
        // getString then throws Resources.NotFoundException.
        int id = resources.getIdentifier("jump_2_save_action", "string", context.getPackageName());
        return resources.getString(id);
    }

    public static void setSavePath(String path) {
        CameraPrefs.getInstance().setSavePathExternal(path);
    }
}
