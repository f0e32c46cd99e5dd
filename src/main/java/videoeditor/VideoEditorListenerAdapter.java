/*
 * Player and save listener that logs each callback at level 1 under the class name and does
 * nothing else; the progress and scale callbacks are empty. Save progress is logged as a whole
 * percentage, and only when that percentage changes.
 */
package videoeditor;

import com.renvozo.pug.core.PugLog;
import eh.AudioSourceConfig;
import player.EffectSourceConfig;
import app.player.listener.OnPlayerPlayListener;

public class VideoEditorListenerAdapter  implements OnPlayerPlayListener, EffectSourceConfig,
        AudioSourceConfig {

    /**
     * Starts at -1, so the first save progress update is always logged.
     */
    private long lastProgress = -1;

    @Override
    public void onPlayerPrepared() {
        PugLog.recordLevel1("VideoEditorListenerAdapter", "onPlayerPrepared");
    }

    @Override
    public void onPlayPause() {
        PugLog.recordLevel1("VideoEditorListenerAdapter", "onPlayPause");
    }

    @Override
    public void onPlayerViewRenderReady() {
        PugLog.recordLevel1("VideoEditorListenerAdapter", "onPlayerViewRenderReady");
    }

    @Override
    public void onPlayerProgress(long curPos, long duration) {
    }

    @Override
    public void onPlayerSaveProgressUpdate(long curPos, long duration) {
        // Integer division truncates: curPos 2500 with duration 10000 gives 25, and 2599 also
        // gives 25, so the second is not logged again. duration must be nonzero, because long
        // division by zero throws.
        long progress = curPos * 100 / duration;
        if (lastProgress != progress) {
            lastProgress = progress;
            PugLog.recordLevel1("VideoEditorListenerAdapter", "onPlayerSaveProgressUpdate " + progress);
        }
    }

    @Override
    public void onPlayEnd() {
        PugLog.recordLevel1("VideoEditorListenerAdapter", "onPlayEnd");
    }

    @Override
    public void onPlayError(int errorCode) {
        PugLog.recordLevel1("VideoEditorListenerAdapter", "onPlayError");
    }

    @Override
    public void onPlayerSaveStart() {
        PugLog.recordLevel1("VideoEditorListenerAdapter", "onPlayerSaveStart");
    }

    @Override
    public void onPlayStart() {
        PugLog.recordLevel1("VideoEditorListenerAdapter", "onPlayStart");
    }

    @Override
    public void onPlayerScaleChanged(float scale, boolean activeChange) {

    }

    @Override
    public void onPlayerSaveFailed(int errorCode) {
        PugLog.recordLevel1("VideoEditorListenerAdapter", "onPlayerSaveFailed errorCode=" + errorCode);
    }

    @Override
    public void onPlayerSaveComplete() {
        PugLog.recordLevel1("VideoEditorListenerAdapter", "onPlayerSaveComplete");
    }
}
