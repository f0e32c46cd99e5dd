package com.renvozo.library.application;

import android.app.Application;
import android.content.Context;

/**
 * The application base: keeps the running application so that code without a Context can reach
 * it. The instance is set as soon as the application gets its base context, before any
 * ContentProvider or onCreate runs; setApplication hands in another one.
 */
public class BaseApplication extends Application {

    private static Application application;

    public static Application getApplication() {
        return application;
    }

    public static Application getBaseApplication() {
        return application;
    }

    public static void setApplication(Application app) {
        application = app;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        application = this;
    }
}
