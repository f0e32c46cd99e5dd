/*
 * Posts runnables, normally or at the front, and exposes its Handler and attached state.
 */
package app.hosting;

import android.os.Handler;

public interface Dispatcher {

    void post(Runnable r);

    void postAtFront(Runnable r);

    Handler getHandler();

    boolean isAttached();

}
