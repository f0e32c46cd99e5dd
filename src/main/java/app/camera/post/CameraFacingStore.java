/*
 * Keeps a saved value in the "setting" preferences under sp_key_user_selected_camera_facing, where
 * -1 means nothing is saved. setFacing stores the current value of
 * CameraSettings.shutterModeSetting before overwriting it. restoreSavedFacing puts that stored
 * value back once and then clears it.
 */
package app.camera.post;

import app.camera.settings.CameraSettings;
import app.material.observer.PrefOption;

import prefs.PrefsHelper;

public class CameraFacingStore {
    private int getSavedFacing() {
        return PrefsHelper.getInt("setting","sp_key_user_selected_camera_facing",-1);
    }

    public void clearSavedFacing() {
        PrefsHelper.putInt("setting","sp_key_user_selected_camera_facing",-1);
    }

    public void setFacing(int facing) {
        PrefOption orgShutterSetting = CameraSettings.shutterModeSetting;
        // Stores the value held before the change, so a later restoreSavedFacing returns the
        // setting to it.
        PrefsHelper.putInt("setting","sp_key_user_selected_camera_facing",orgShutterSetting.getInt());
        orgShutterSetting.set(facing);
    }

    public boolean restoreSavedFacing() {
        final int savedFacing = getSavedFacing();
        boolean result = false;
        if (savedFacing != -1) {
            CameraSettings.shutterModeSetting.set(savedFacing);
            result = true;
            // Clearing makes the restore one-shot; a second call finds -1 and returns false.
            clearSavedFacing();
        }
        return result;
    }

}
