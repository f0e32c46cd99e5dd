/*
 * Tracks whether the player's edit state has changed since the last saved video. The constructor
 * and saveVideo both store a snapshot string from the player model. hasUnsavedChanges compares a
 * fresh confirm string with that snapshot and also counts a missing or deleted last video as
 * unsaved. generateVideoPath returns a timestamped path in the save folder, creating the folder
 * first.
 */
package videoeditor2;

import android.text.TextUtils;

import com.renvozo.video.editor.player.MTMVPlayerModel;

import app.effect.MediaUtils2;
import app.camera.settings.PhotoSizeConfig;
import files.FileUtils;
import app.media.DirUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExportSession {
    private MTMVPlayerModel player;
    private String savedState;

    public ExportSession(MTMVPlayerModel player, String stateJson) {
        this.player = player;
        savedState = player.getOldModeJson("", stateJson);
    }

    public static String generateVideoPath() {
        String folder = PhotoSizeConfig.getSavePath();
        DirUtils.ensureDir(folder);
        // The name has one-second resolution, so two calls within the same second return the same
        // path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        return folder + "MV_" + timeStamp + ".mp4";
    }

    public void saveVideo(String videoPath, boolean needAddToGallery, String stateJson) {
        if (needAddToGallery) {
            MediaUtils2.scanMedia(videoPath);
        }
        player.setLastVideoSavePath(videoPath);
        savedState = player.setOldModeJson("", stateJson);
    }

    public boolean isModified() {
        return hasUnsavedChanges(null);
    }

    public boolean hasUnsavedChanges(String stateJson) {
        String newState = player.toConfirmString("", stateJson);
        // Any one condition counts as modified: no recorded save path, that file deleted, no
        // stored snapshot, or a snapshot that differs from the new one.
        return TextUtils.isEmpty(player.getLastVideoSavePath())
                || !FileUtils.isFileExist(player.getLastVideoSavePath())
                || TextUtils.isEmpty(savedState)
                || !TextUtils.equals(savedState, newState);
    }
}
