/*
 * Sends a built statistics event to the analytics client under the event name "pic_cloud". The
 * client is created once per process on the first upload, configured with the app's version code,
 * and reused afterwards.
 */
package stats;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONObject;

import common.ApiUrls;
import logging.Logger2;

import apm.ApmInfo;
import analytics.ClientConfig;

public class StatisticsUploader {
    private static volatile ApmInfo client;

    /**
     * Double-checked locking on the volatile field, so concurrent first uploads build only one
     * client.
     */
    private static ApmInfo getClient(Application application) {
        if (client == null) {
            synchronized (StatisticsUploader.class) {
                if (client == null) {
                    client = createClient(application);
                }
            }
        }
        return client;
    }

    private static ApmInfo createClient(Application application) {
        ClientConfig config = new ClientConfig("YOUR_APP_KEY", "YOUR_RSA_PUBLIC_KEY", "YOUR_APP_PASSWORD");
        config.setMode(1);
        try {
            // If the package lookup fails, the version is left unset and the client is still
            // built.
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            if (info != null) {
                config.setAppVersion(info.versionCode);
            }
        } catch (Exception e) {

        }

        ApmInfo info = new ApmInfo.StatisticsClientBuilder(application)
                .setConfig(config)
                .build();
        return info;
    }

    public static void upload(Context context, JSONObject data) {
        if (data == null || context == null) {
            return;
        }
        if (Logger2.isEnabled()) {
            Logger2.log("statistic: " + data);
        }
        ApmInfo client = getClient((Application) context.getApplicationContext());
        // Only ever switches the test flag on; nothing here switches it off outside a test
        // environment.
        if (ApiUrls.isTestEnvironment()) {
            client.getConfig().setTestEnvironment(true);
        }
        client.trackEvent("pic_cloud", data, null, null);
    }
}
