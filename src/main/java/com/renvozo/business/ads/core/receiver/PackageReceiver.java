/*
 * Forwards package install and uninstall broadcasts to the shared AppInstallFilter, which queues
 * each change and applies it on a background executor. Only ACTION_PACKAGE_ADDED and
 * ACTION_PACKAGE_REMOVED are handled. Any other action, or an intent with no data URI, changes
 * nothing.
 */
package com.renvozo.business.ads.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renvozo.business.ads.core.utils.AppInstallFilter;

import logging.Logger2;

/**
 * 监听应用安装与卸载的广播
 */
public class PackageReceiver extends BroadcastReceiver {

    private static final Boolean DEBUG = Logger2.DEBUG;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            if (DEBUG) {
                Logger2.log("PackageReceiver", "onReceive Intent.ACTION_PACKAGE_ADDED");
            }
            Uri data = intent.getData();
            if (data != null) {
                // A package broadcast carries a URI such as package:com.example.app, so the
                // scheme-specific part is the bare package name.
                String packageName = data.getSchemeSpecificPart();
                // Returns at once because the filter only queues the update, and the filter drops
                // an empty name.
                AppInstallFilter.INSTANCE.addPackage(packageName);
                if (DEBUG) {
                    Logger2.log("PackageReceiver", "onReceive ACTION_PACKAGE_ADDED data != null packageName " + packageName);
                }
            } else {
                if (DEBUG) {
                    Logger2.log("PackageReceiver", "onReceive ACTION_PACKAGE_ADDED data == null");
                }
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            if (DEBUG) {
                Logger2.log("PackageReceiver", "onReceive Intent.ACTION_PACKAGE_REMOVED");
            }
            Uri data = intent.getData();
            if (data != null) {
                String packageName = data.getSchemeSpecificPart();
                // Removal is matched by package name alone, since InstallAppItem equality ignores
                // id and type.
                AppInstallFilter.INSTANCE.removePackage(packageName);
                if (DEBUG) {
                    Logger2.log("PackageReceiver", "onReceive ACTION_PACKAGE_REMOVED data != null packageName " + packageName);
                }
            } else {
                if (DEBUG) {
                    Logger2.log("PackageReceiver", "onReceive ACTION_PACKAGE_REMOVED data == null");
                }
            }
        }
    }
}
