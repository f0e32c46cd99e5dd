/*
 * Calls doSave on the stored player with the stored path, once FrameCaptureCallback posts it with
 * a 64 ms delay.
 */
package app.player.dispatch;

/**
 *  延迟执行保存
 */
class SaveRetryRunnable implements Runnable {
    final FrameCaptureCallback callback;

    SaveRetryRunnable(FrameCaptureCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        MVPlayer mvPlayer = this.callback.mvPlayer;
        final String savePath = this.callback.savePath;
        mvPlayer.doSave(savePath);
    }
}
