/*
 * Receives download events from another component through an Android Messenger and turns each
 * message into a call on one of the abstract handler methods. DownloadClient attaches this
 * object's Messenger as replyTo, so the remote side posts its events here. Each message's data
 * Bundle is decoded into a DownloadInfo and passed on with arg1 as the notification id.
 */
package app.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

/**
 * Callback that allows to receive download related events.
 */
public abstract class DownloadCallback {
    private Messenger messenger;
    public DownloadCallback() {
        // A Handler built without a Looper argument binds to the calling thread's Looper, so
        // callbacks run on the thread that constructed this object, and that thread needs a
        // Looper.
        messenger = new Messenger(new CallbackHandler());
    }

    Messenger getMessenger() {
        return messenger;
    }

    public abstract void onDownloadAdded(int notificationId, DownloadInfo downloadInfo);
    public abstract void onDownloadUpdated(int notificationId, DownloadInfo downloadInfo);
    public abstract void onDownloadPaused(int notificationId, DownloadInfo downloadInfo);
    public abstract void onDownloadFailed(int notificationId, DownloadInfo downloadInfo);
    public abstract void onDownloadCompleted(int notificationId, DownloadInfo downloadInfo);
    public abstract void onDownloadCancelled(int notificationId, DownloadInfo downloadInfo);

    private class CallbackHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            DownloadInfo downloadInfo = null;
            if(bundle != null) {
                downloadInfo = new DownloadInfo();
                downloadInfo.readFromBundle(bundle);
            }
            // The what code selects the handler method. 30006 and any other unknown code fall to
            // the default, which the base Handler ignores.
            switch (msg.what) {
                case 30001:
                    onDownloadAdded(msg.arg1, downloadInfo);
                    break;
                case 30002:
                    onDownloadUpdated(msg.arg1, downloadInfo);
                    break;
                case 30003:
                    onDownloadPaused(msg.arg1, downloadInfo);
                    break;
                case 30004:
                    onDownloadFailed(msg.arg1, downloadInfo);
                    break;
                case 30005:
                    onDownloadCompleted(msg.arg1, downloadInfo);
                    break;
                case 30007:
                    onDownloadCancelled(msg.arg1, downloadInfo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
