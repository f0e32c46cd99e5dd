/*
 * Checks whether any activity in the application's own package handles an action. It queries the
 * package manager with an intent limited to that package, and an empty result gives false.
 */
package app.utils;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.renvozo.library.application.BaseApplication;

import java.util.List;

public class IntentResolver {

    public static boolean canResolve(String action) {
        PackageManager packageManager = BaseApplication.getApplication().getPackageManager();
        Intent testIntent = new Intent(action);
        testIntent.setPackage(BaseApplication.getApplication().getPackageName());
        List list = packageManager.queryIntentActivities(testIntent, 0);
        return list.size() != 0;
    }

}
