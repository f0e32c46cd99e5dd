/*
 * Static hooks into ABTestingManager for the app context: refreshExperiments clears its stored
 * codes, and resetExperiments requests codes again with the flag false.
 */
package app.abtest;

import com.renvozo.library.application.BaseApplication;

import java.util.HashSet;
import java.util.Set;

import abtest.ABTestingManager;

public final class AbTestManager {
    private static Set<Object> pendingExperiments = new HashSet<>();

    public static String abTestGroup = null;

    public static void refreshExperiments() {
        ABTestingManager.clearCodes(BaseApplication.getApplication());
    }

    public static void resetExperiments() {
        ABTestingManager.requestABTestingCode(BaseApplication.getApplication(), false);
    }
}
