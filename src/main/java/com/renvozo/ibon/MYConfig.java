/*
 * Holds process-wide static settings that callers set once and read anywhere: an application, an
 * app id, a soft id and a tester flag. setApplication also passes the same application to
 * BaseApplication, so both places hold the same object.
 */
package com.renvozo.ibon;

import android.app.Application;

import com.renvozo.ibon.utils.ApplicationConfigure;
import com.renvozo.library.application.BaseApplication;

public class MYConfig {
    private static Application application;
    private static String APP_ID;
    private static boolean isTest;
   private static int SOFT_ID;
    /** The application set by setApplication, else the app's own (nothing else sets it). */
    public static Application getApplication() {
        return application != null ? application : BaseApplication.getApplication();
    }

    /**
     * Null until setAppId is called; in the same way, getSoftId returns 0 until setSoftId runs.
     */
    public static String getAppId() {
        return APP_ID;
    }


    public static int getSoftId() {
        return SOFT_ID;
    }


    public static void setApplication(Application application) {
        BaseApplication.setApplication(application);
        MYConfig.application = application;
    }

    public static void setAppId(String app_id) {
        APP_ID = app_id;
    }


    public static void setSoftId(int softId) { SOFT_ID = softId; }

    public static void setIsTest(boolean isTest){
        // Writes the flag straight to ApplicationConfigure.isForTester rather than to a field of
        // this class.
        ApplicationConfigure.isForTester = isTest;
    }

}
