/*
 * Applies a watermark image, background music and mute state to the video editor behind an
 * EditorController session. setWatermark records the watermark on the player model, then adds,
 * moves or removes one MTSubtitle spanning the whole video. applyBackgroundMusic stops playback,
 * swaps the music and volumes, and starts again. Placing a new watermark, changing music and
 * muting all need a session with an editor, so setSession has to come before them.
 * getMediaDuration reads a file's length from its metadata.
 */
package videoeditor2;

import android.media.MediaMetadataRetriever;

import com.renvozo.library.media.model.BgMusicInfo;
import com.renvozo.media.mtmvcore.MTSubtitle;
import com.renvozo.meitupic.camera.VideoWatermarkModel;
import com.renvozo.video.editor.player.MTMVPlayerModel;

import com.renvozo.debug.Logger;
import ui.BitmapUtils;
import files.FileUtils;
import editor.EditorController;
import app.media.timeline2.BaseTimeLineEditor;
import app.media.timeline2.MVEditor;

/**
 * 图片边框、水印处理
 */

public class PlayerWatermarkController {
    private static final String TAG = "c";
    private MTMVPlayerModel player;//视频播放器的数据 包含数据MODEL
    private EditorController playerSession;
    /**
     * The single watermark subtitle in use: reused on later updates and set to null after removal.
     */
    private MTSubtitle watermarkSubtitle;

    public PlayerWatermarkController(MTMVPlayerModel mvPlayerModel) {
        this.player = mvPlayerModel;
    }


    /**
     * 添加水印
     *
     * @param watermark 水印信息
     */
    private void applyWatermark(VideoWatermarkModel watermark) {
        // A null watermark recycles the placed subtitle; a null watermark with nothing placed
        // changes nothing.
        if (watermark == null && watermarkSubtitle != null) {
            watermarkSubtitle.recycle();
            watermarkSubtitle = null;
            Logger.debug(TAG, "remove community watermark");
            return;
        }

        if (player != null && watermark != null && FileUtils.isFileExist(watermark.getImagePath())) {
            int[] size = BitmapUtils.getImageSize(watermark.getImagePath());
            float centerWidthX = 0f;
            // Odd image sizes shift the center by half a pixel. Example: a 101 by 40 image adds
            // 0.5 to the x center and nothing to y.
            if (size[0] % 2 != 0) {
                centerWidthX = 0.5f;
            }

            float centerHeightY = 0f;
            if (size[1] % 2 != 0) {
                centerHeightY = 0.5f;
            }
            float newCenterX = watermark.getCenterX() + centerWidthX;
            float newCenterY = watermark.getCenterY() + centerHeightY;
            // A new subtitle is added to the timeline only when session, editor and timeline all
            // exist; otherwise it is created but not added, and later calls take the update
            // branch.
            if (watermarkSubtitle == null) {
                watermarkSubtitle = new MTSubtitle(watermark.getImagePath(), "", 0, player.getVideoDuration());
                watermarkSubtitle.setCenter(newCenterX, newCenterY);
                if (playerSession != null && playerSession.getEditor() != null
                        && playerSession.getEditor().getTimeLineEditor() != null) {
                    playerSession.getEditor().getTimeLineEditor().addSubtitle(watermarkSubtitle);
                }
            } else {
                // Reuses the subtitle: position, image, span and size are refreshed, and it is
                // made visible again.
                watermarkSubtitle.setCenter(newCenterX, newCenterY);
                watermarkSubtitle.updateText(watermark.getImagePath());
                watermarkSubtitle.setStartPos(0);
                watermarkSubtitle.setDuration(player.getVideoDuration());
                watermarkSubtitle.setTextWidthAndHeight(size[0], size[1]);
                watermarkSubtitle.setVisible(true);
            }
        }

    }


    /**
     * 获取媒体文件的时长，失败时返回 -1
     */
    public static int getMediaDuration(String mediaPath) {
        // Duration in milliseconds as stored in the metadata; -1 for a missing file, an unreadable
        // source, or an absent or non-numeric value.
        int duration = -1;
        if (FileUtils.isFileExist(mediaPath)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(mediaPath);
                String durationMeta = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = Integer.parseInt(durationMeta);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Release has its own guard, so a failure there cannot escape the method or hide
                // the result.
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return duration;
    }

    /**
     * 添加背景音乐
     *
     * @param inputMVModel 背景音乐信息
     * @param seekTime     seek time
     */
    public void applyBackgroundMusic(MTMVPlayerModel inputMVModel, long seekTime) {
        if (playerSession != null && playerSession.getEditor() != null) {
            String musicPath = inputMVModel.getMusicPath();
            BgMusicInfo musicInfo = null;

            // A missing music file clears the music: the path becomes empty and null info is
            // passed to the editor.
            if (FileUtils.isFileExist(musicPath)) {
                musicInfo = new BgMusicInfo();
                musicInfo.setMusicPath(musicPath);
                // Music loops and starts at seekTime within the track; a failed duration read is
                // stored as -1.
                musicInfo.setRepeat(true);
                int duration = getMediaDuration(musicPath);
                musicInfo.setDuration(duration);
                musicInfo.setSourceStartTime(seekTime);
            } else {
                musicPath = "";
            }

            MVEditor mvEditor = playerSession.getEditor();
            // Playback is stopped synchronously before the music changes and started again at the
            // end.
            mvEditor.getPlayerControl().stopPlayerSync();
            player.setMusicPath(musicPath);
            mvEditor.setBgMusic(musicInfo);
            BaseTimeLineEditor editor = playerSession.getEditor().getTimeLineEditor();
            if (editor != null) {
                // Model volumes are divided by 100 for the timeline; for example, 80 becomes 0.8f.
                editor.setVolume(player.getVoiceVolume() / 100.0f);
                editor.setBgMusicVolume(player.getMusicVolume() / 100.0f, 0);
            }
            mvEditor.start();
        }
    }


    /**
     * 设置静音
     *
     * @param isMuted true为静音，false还原音量
     */
    public void setMuted(boolean isMuted) {
        BaseTimeLineEditor track = getEditorTrack();
        if (track != null) {
            // Unmuting sets volume 1, not the model's voice volume; with no editor, nothing
            // changes.
            track.setVolume(isMuted ? 0 : 1);
        }
    }

    /**
     * 设置边框文件
     *
     * @param watermark 水印Model，传null清除边框
     */
    public void setWatermark(VideoWatermarkModel watermark) {
        if (player != null) {
            // The model records the watermark even without a session; applyWatermark then handles
            // the subtitle.
            player.setPresentedByWatermark(watermark);
        }
        applyWatermark(watermark);
    }

    /**
     * 获取时间轴，用于在编辑过程中修改时间轴信息
     */
    public BaseTimeLineEditor getEditorTrack() {
        // Returns null when no session or no editor is set.
        return playerSession != null && playerSession.getEditor() != null
                ? playerSession.getEditor().getTimeLineEditor() : null;
    }

    public void setSession(EditorController session) {
        this.playerSession = session;
    }
}
