/*
 * Receives the frame captured before a save and shows it through the player's render callback when
 * both are non-null. It then schedules SaveRetryRunnable to call doSave 64 ms later.
 */
package app.player.dispatch;

import android.graphics.Bitmap;

import app.player.listener.OnGetFrameListener;
import app.player.util.MTMVLog;
import app.player.util.MainThreadUtil;

/**
 *  保存前获取当前帧的回调
 */
class FrameCaptureCallback implements OnGetFrameListener {
    final MVPlayer mvPlayer;
    final String savePath;

    FrameCaptureCallback(MVPlayer mvPlayer, String savePath) {
        this.mvPlayer = mvPlayer;
        this.savePath = savePath;
    }

    @Override
    public void onGetFrame(Bitmap bitmap) {
        MTMVLog.logDebug("MVPlayer", "onGetFrame return in save() with bitmap=" + bitmap);
        // A null bitmap, as sent when no host is set, skips the display step, but the delayed save
        // is still scheduled.
        if (mvPlayer.renderCallback != null && bitmap != null) {
            mvPlayer.renderCallback.showFrame(bitmap);
        }

        //延迟64毫秒
        MainThreadUtil.postDelayed(new SaveRetryRunnable(this), 64L);
    }

}
