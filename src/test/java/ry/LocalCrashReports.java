package ry;

import com.tencent.bugly.crashreport.CrashReport;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Before each test: the crash reporter that the app's start sets up (Bugly, with the app's
 * placeholder app id) sends its reports to this machine, where nothing listens, instead of the
 * reporting service's own server: no test reaches an outside server.
 */
public class LocalCrashReports implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        CrashReport.setServerUrl("http://localhost:9/rqd/async");
    }
}
