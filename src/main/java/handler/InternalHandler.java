package handler;

import android.os.Handler;

/** The handler of the render thread, which the share-context controller is handed. */
public class InternalHandler extends Handler {
}
