/*
 * Restarts the app. scheduleRestart hands the work to a background executor, which waits 200 ms,
 * sets an AlarmManager alarm to open the package's launch activity 100 ms later, and then ends the
 * process with exit code 2 so that the alarm starts it again.
 */
package com.renvozo.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.async.BackgroundExecutor;

public class AppRestarter {
    private static void restartApp(Context c) {
        try {
            // The pause runs on the executor's thread, not the caller's. An interrupt only prints
            // its trace, and the restart goes on.
            Thread.sleep(200);
        } catch (InterruptedException ignored) {
            ignored.printStackTrace();
        }

        Intent intent = c.getPackageManager()
                .getLaunchIntentForPackage(c.getPackageName());
        // If the package has no launch activity, nothing is scheduled and the process keeps
        // running.
        if (intent != null) {
            intent.setPackage(null);
            PendingIntent mPendingIntent;
            // From Android 12 (S), a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
            // is passed there; older releases get no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mPendingIntent = PendingIntent.getActivity(c, 0,
                        intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                mPendingIntent = PendingIntent.getActivity(c, 0,
                        intent, 0);
            }
            AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (mgr != null) {
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                        mPendingIntent);
                // The process exits only after the alarm is set. Without an AlarmManager there is
                // no exit.
                System.exit(2);
            }
        }
    }

    public static void scheduleRestart(final Context c) {
        BackgroundExecutor.execute(() -> restartApp(c));
    }
}
