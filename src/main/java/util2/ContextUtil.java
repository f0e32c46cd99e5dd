/*
 * Obtains the application Context by reflectively calling ActivityThread.currentApplication, so no
 * Application reference has to be passed in. getContext catches any exception, including a null
 * application, prints it and returns null. currentApplication rethrows reflection failures
 * unchecked through sneakyThrow.
 */
package util2;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;

/**
 * GetContext without initApplication
 */

public final class ContextUtil {

    public static Context getContext() {

        try {
            Application application = currentApplication();
            return application.getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static Application currentApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            final Method currentMethod = activityThread.getMethod("currentApplication");

            // currentApplication is static, so the receiver is null and the method is invoked
            // without arguments.
            return (Application) currentMethod.invoke(null, null);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // 不声明地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // After erasure the cast never fails. The RuntimeException return type only lets callers
        // write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
