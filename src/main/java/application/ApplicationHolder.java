package application;

import android.content.Context;

import com.renvozo.library.application.BaseApplication;

/**
 * The application context for library code that has no context of its own.
 */
public class ApplicationHolder {

    public static Context getContext() {
        return BaseApplication.getApplication();
    }
}
