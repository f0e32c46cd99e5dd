/*
 * Sends start and stop commands over a Messenger wrapped around the given IBinder. The callback's
 * Messenger rides along as replyTo, so events come back to DownloadCallback. A failed send is
 * swallowed, so callers get no signal that a command was lost.
 */
package app.download;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloadClient {
    IBinder binder;
    Messenger messenger;
    DownloadCallback callback;

    public DownloadClient(IBinder binder, DownloadCallback downloadCallback) {
        this.binder = binder;
        this.messenger = new Messenger(binder);
        this.callback = downloadCallback;

    }


    public void sendStart() {
        Message msg = null;
        try {
            // what 1 is the start command.
            msg = Message.obtain(null, 1);
            msg.replyTo = callback.getMessenger();
            messenger.send(msg);
        }
        catch (RemoteException e)
        {
            // Remote end unavailable; nothing to report
        }

    }

    public void sendStop() {
        Message msg = null;
        try {
            // what 2 is the stop command and uses the same reply path as sendStart.
            msg = Message.obtain(null, 2);
            msg.replyTo = callback.getMessenger();
            messenger.send(msg);
        }
        catch (RemoteException e)
        {
            // Remote end unavailable; nothing to report
        }
    }
}
