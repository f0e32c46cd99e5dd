/*
 * Queues an empty task on BackgroundExecutor, so calling postNoop has no other effect.
 */
package app.ui.util2;

import android.app.Activity;

import app.async.BackgroundExecutor;

public class ActivityTasks {

    public static void postNoop(Activity activity, String s) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }
}
