/*
 * Keeps a one-slot backup of the user's preview ratio in the "setting" preferences while another
 * ratio is forced, and later hands it back to the top menu. A stored -1 marks the slot as empty,
 * and all three public methods share that single key.
 */
package app.camera.post;

import com.renvozo.app.meitucamera.TopMenuFragment;

import app.camera.settings.CameraSettings;
import app.material.observer.PrefOption;
import prefs.PrefsHelper;

public class ArRatioStash {

    private float readStashedRatio() {
        return PrefsHelper.getFloat("setting",
                "sp_key_stashed_user_selected_preview_ratio_for_ar_sticker", -1.0f);
    }

    public void clearStashedRatio() {
        PrefsHelper.putFloat("setting",
                "sp_key_stashed_user_selected_preview_ratio_for_ar_sticker", -1.0f);
    }

    public void stashRatio(float ratio) {
        PrefOption preferences = CameraSettings.ratioConfig;
        // 保存当前用户选择的原始比例
        PrefsHelper.putFloat("setting",
                "sp_key_stashed_user_selected_preview_ratio_for_ar_sticker",
                preferences.getFloat());
        // Calling this twice before a restore overwrites the backup with the ratio set by the
        // first call.
        preferences.set(ratio);
    }

    public boolean restoreStashedRatio(TopMenuFragment menu) {
        float userSelectedPreviewRatioForAR = readStashedRatio();
        if (userSelectedPreviewRatioForAR != -1) {
            menu.onRatioSelected(userSelectedPreviewRatioForAR);
            // Clearing after a restore makes a second restore return false without touching the
            // menu.
            clearStashedRatio();
            return true;
        }
        return false;
    }
}
