package com.renvozo.business.ads.core.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.renvozo.business.ads.core.utils.AppInstallFilter;
import com.renvozo.library.application.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

/** The installed-package broadcasts keep the ad SDK's match of installed against expected apps. */
@RunWith(RobolectricTestRunner.class)
public class PackageReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        BaseApplication.setApplication(app);
        // Today's expected list from the server: ids 1 and 3.
        AppInstallFilter.INSTANCE.saveTodayList("{\"appfilterlist\":["
                + "{\"id\":1,\"package_name\":\"com.example.one\"},"
                + "{\"id\":3,\"package_name\":\"com.example.three\"}]}");
    }

    @Test
    public void installAndRemoveBroadcastsChangeTheMatchedCode() throws Exception {
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.three");
        // Id 3 installed: bit 2 set.
        assertEquals("4", awaitCode("4"));

        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.one");
        assertEquals("5", awaitCode("5"));

        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.three");
        assertEquals("1", awaitCode("1"));
    }

    private void broadcast(String action, String packageName) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        ShadowLooper.idleMainLooper();
    }

    /** The receiver hands each change to the SDK's pool: the code is read again until it settles. */
    private String awaitCode(String expected) throws InterruptedException {
        String code = recompute();
        for (int i = 0; i < 100 && !expected.equals(code); i++) {
            Thread.sleep(20);
            code = recompute();
        }
        return code;
    }

    private String recompute() {
        AtomicReference<String> code = new AtomicReference<>();
        AppInstallFilter.InstallCallback callback = new AppInstallFilter.InstallCallback() {
            @Override
            public void onFailure() {
                code.set("failure");
            }

            @Override
            public void onSuccess(String value) {
                code.set(value);
            }
        };
        AppInstallFilter.INSTANCE.setExpectedPackages(null, callback);
        return code.get();
    }
}
