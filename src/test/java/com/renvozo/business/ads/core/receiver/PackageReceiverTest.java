/*
 * Feeds install and removal broadcasts for a listed package to the receiver, then reads the code
 * the install filter reports against a two-entry server list. The receiver finishes its work
 * later, so the helper asks the filter again every 20 ms until the code matches what the action
 * should produce.
 */
package com.renvozo.business.ads.core.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.renvozo.business.ads.core.utils.AppInstallFilter;
import com.renvozo.library.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PackageReceiverTest {

    /**
     * The entries have ids 1 and 3; the tests only install and remove the id 3 package.
     */
    private static final String SERVER_LIST =
            "{\"appfilterlist\":[{\"id\":1,\"package_name\":\"com.example.one\"},{\"id\":3,\"package_name\":\"com.example.three\"}]}";

    /** The code that the filter reports against the server's list once the broadcasts are handled. */
    private String codeAfter(String action, String packageName) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        new PackageReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + packageName)));
        AtomicReference<String> code = new AtomicReference<>();
        AppInstallFilter.InstallCallback callback = new AppInstallFilter.InstallCallback() {
            @Override
            public void onFailure() {
                code.set("failure");
            }

            @Override
            public void onSuccess(String installedPackages) {
                code.set(installedPackages);
            }
        };
        // The expected value ends the polling early: 4 after the id 3 package is installed, 0
        // after it is removed.
        String expected = Intent.ACTION_PACKAGE_ADDED.equals(action) ? "4" : "0";
        // the receiver hands the change to a background executor
        for (int i = 0; i < 100 && !expected.equals(code.get()); i++) {
            Thread.sleep(20);
            AppInstallFilter.INSTANCE.setExpectedPackages(AppInstallFilter.InstallAppsList.fromJson(SERVER_LIST), callback);
        }
        return code.get();
    }

    @Test
    public void installAndRemovalOfAListedAppChangeTheFilterCode() throws InterruptedException {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        // The list is saved before any broadcast, and the removal runs after the install, so the
        // code goes from 4 back to 0.
        AppInstallFilter.INSTANCE.saveTodayList(SERVER_LIST);

        // id 3 installed: bit 2 set
        assertEquals("4", codeAfter(Intent.ACTION_PACKAGE_ADDED, "com.example.three"));
        assertEquals("0", codeAfter(Intent.ACTION_PACKAGE_REMOVED, "com.example.three"));
    }
}
